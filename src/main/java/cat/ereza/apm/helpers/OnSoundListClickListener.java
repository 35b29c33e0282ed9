/*
 * Item-click handler for sound grids and lists. It maps the tapped cell to a Sound, logs the play,
 * warns when the music stream is at volume 0, and then asks Sounds to play the sound's raw
 * resource.
 */
package cat.ereza.apm.helpers;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import cat.ereza.apm.R;
import cat.ereza.apm.Sounds;
import cat.ereza.apm.fragments.SoundsFragment;
import cat.ereza.apm.util.Tracker;

/**
 * Plays the tapped sound of a grid, list or playlist. The sound is found through the cell's
 * ViewHolder tag, so it does not depend on which list is shown.
 */
public class OnSoundListClickListener implements AdapterView.OnItemClickListener {
	private SoundsFragment fragment;

	public OnSoundListClickListener(SoundsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The position and id are ignored. The tag's string id is the lookup key, so the cell must
		// come from an adapter that sets a ViewHolder.
		Sound sound = Sounds.getInstance().findSoundById(((ViewHolder) v.getTag()).getId());
		Tracker.trackEvent("Play sound", "Normal sound", sound.getName());
		// The sound still plays when muted; the toast tells why nothing is heard.
		AudioManager audioManager = (AudioManager) this.fragment.getActivity().getSystemService(Context.AUDIO_SERVICE);
		// Only volume 0 is checked; any other level plays without a notice.
		if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
			Toast.makeText(this.fragment.getActivity(), R.string.sound_muted, Toast.LENGTH_SHORT).show();
		}
		Sounds.getInstance().playSong(sound.getSoundResource());
	}
}
