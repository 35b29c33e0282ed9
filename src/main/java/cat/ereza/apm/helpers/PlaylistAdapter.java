/*
 * Adapter for the reorderable playlist. Rows are read directly from Sounds' current playlist.
 * onDrop and onRemove apply drag moves and drag-outs to that same list and store it after each
 * change.
 */
package cat.ereza.apm.helpers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cat.ereza.apm.R;
import cat.ereza.apm.Sounds;
import cat.ereza.apm.activities.SoundsActivity;

import java.util.List;

/**
 * Rows of the current playlist, with a drag handle. The playlist is read anew on each call,
 * because saving it replaces the list.
 */
public class PlaylistAdapter extends BaseAdapter {
	private SoundsActivity activity;

	public PlaylistAdapter(SoundsActivity activity) {
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return Sounds.getInstance().getCurrentPlaylist().size();
	}

	@Override
	public Sound getItem(int position) {
		return Sounds.getInstance().getCurrentPlaylist().get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they follow the row index, not the sound.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(this.activity).inflate(R.layout.playlist_item, parent, false);
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.sound_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Uses the same tag scheme as the sound grid, so the click listener can find the tapped
		// sound from holder.id.
		holder.id = this.getItem(position).getNameString();
		holder.text.setText(holder.id);
		return convertView;
	}

	/**
	 * Moves the entry at from to to, and stores the playlist.
	 */
	public void onDrop(int from, int to) {
		List<Sound> playlist = Sounds.getInstance().getCurrentPlaylist();
		// Removing first and then inserting at to shifts the later items. For example, [A,B,C,D]
		// with from 0 and to 2 becomes [B,C,A,D].
		playlist.add(to, playlist.remove(from));
		Sounds.getInstance().saveCurrentPlaylist();
	}

	/**
	 * Removes the entry at which (dragged out of the list), and stores the playlist.
	 */
	public void onRemove(int which) {
		// which must be a valid index. This method does not call notifyDataSetChanged.
		Sounds.getInstance().getCurrentPlaylist().remove(which);
		Sounds.getInstance().saveCurrentPlaylist();
	}
}
