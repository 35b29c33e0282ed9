/*
 * Base activity for the sound screens. It restores the sound that a context menu targets, sets up
 * the volume bar, the ad banner and the billing helper, and carries out the context-menu actions
 * on currentSound. A subclass either takes the default main layout, or sets defaultOnCreate before
 * calling super.onCreate to keep only the state restore and the volume-key routing. Every action
 * reads currentSound, so setCurrentSound must run before any action is invoked. The ringtone
 * actions go through storeRingtone, which inserts a media-store entry and fills it through
 * copySound. Sharing copies the same bytes to a file on external storage.
 */
package cat.ereza.apm.activities;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import cat.ereza.apm.R;
import cat.ereza.apm.Sounds;
import cat.ereza.apm.helpers.Sound;
import cat.ereza.apm.util.Tracker;
import cat.ereza.apm.util.iab.IabHelper;
import cat.ereza.apm.util.iab.IabResult;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the screens that show sounds: main layout with volume bar and ad banner, billing, and
 * the context-menu actions on the current sound.
 */
public class SoundsActivity extends SherlockFragmentActivity {
	/** Request code of the contact picker (MainActivity uses 42 and 10001). */
	private static final int PICK_CONTACT = 43;

	/**
	 * Set to true around super.onCreate by the screens that build their own layout, to skip the
	 * set-up below.
	 */
	protected boolean defaultOnCreate = false;
	protected IabHelper mHelper;
	/** The sound the context menu acts on. */
	protected Sound currentSound;
	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// This runs before the defaultOnCreate check, so every subclass keeps the targeted
			// sound across recreation, whether or not it builds its own layout. The key is the one
			// onSaveInstanceState writes.
			this.currentSound = (Sound) savedInstanceState.getSerializable("current_sound");
		}
		// Makes the hardware volume keys change the music stream, which is the same stream the
		// volume bar and the mute check use.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		if (this.defaultOnCreate) {
			return;
		}
		setContentView(R.layout.main);

		final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Only a launch from the home screen forces the maximum volume, not a recreation.
		if (savedInstanceState == null && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("set_sound_to_max", false)
				&& Intent.ACTION_MAIN.equals(getIntent().getAction())) {
			// Flag 0 sets the volume without showing the system volume panel.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		}
		SeekBar volumeBar = (SeekBar) findViewById(R.id.volume_bar);
		// The bar's range equals the stream's number of steps, so a progress value maps one to one
		// onto a volume index. For example, with a maximum of 15, dragging to 7 sets index 7.
		volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Ignores changes made by setProgress in code, so only the user's drags change the
				// system volume.
				if (fromUser) {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
		});

		createAdView();

		// The helper is disposed in onDestroy. The setup result is not kept here.
		this.mHelper = new IabHelper(this);
		this.mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				// Nothing to do: the buy menu checks mHelper.isSetupDone()
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Sound is Serializable, so the whole object goes into the bundle, not only its name.
		outState.putSerializable("current_sound", this.currentSound);
	}

	@Override
	protected void onDestroy() {
		// Null when a subclass set defaultOnCreate and never created the helper, or after an
		// earlier dispose.
		if (this.mHelper != null) {
			this.mHelper.dispose();
			this.mHelper = null;
		}
		// The banner is torn down before super.onDestroy, while the ad layout can still be found.
		destroyAdView();
		super.onDestroy();
	}

	/**
	 * Adds the ad banner to ad_layout, unless the user is premium.
	 */
	protected void createAdView() {
		// Premium state is read only here, so a later purchase shows no change until this method
		// or destroyAdView runs again.
		if (!Sounds.getInstance().isPremium()) {
			this.adView = new AdView(this, AdSize.BANNER, "a15000000000000");
			((ViewGroup) findViewById(R.id.ad_layout)).addView(this.adView);
			this.adView.loadAd(new AdRequest());
		}
	}

	/**
	 * Destroys the ad banner and takes it off the layout.
	 */
	protected void destroyAdView() {
		// Null when no banner was made (premium user) or it was already destroyed, so a second
		// call does nothing.
		if (this.adView != null) {
			this.adView.destroy();
			((ViewGroup) findViewById(R.id.ad_layout)).removeView(this.adView);
			this.adView = null;
		}
	}

	public Sound getCurrentSound() {
		return this.currentSound;
	}

	public void setCurrentSound(Sound currentSound) {
		this.currentSound = currentSound;
	}

	public void addToFavorites() {
		// Like every action below, this assumes currentSound is non-null. The event label is the
		// sound's key name.
		Tracker.trackEvent("Add to favorites", null, this.currentSound.getName());
		Sounds.getInstance().addToFavorites(this.currentSound);
	}

	public void removeFromFavorites() {
		Tracker.trackEvent("Remove from favorites", null, this.currentSound.getName());
		Sounds.getInstance().removeFromFavorites(this.currentSound);
	}

	public void addToPlaylist() {
		Tracker.trackEvent("Add to playlist", null, this.currentSound.getName());
		// The shared list is changed in place, and then saveCurrentPlaylist is called, as every
		// playlist change in this code does.
		Sounds.getInstance().getCurrentPlaylist().add(this.currentSound);
		Sounds.getInstance().saveCurrentPlaylist();
	}

	public void playEternallyOption() {
		Tracker.trackEvent("Repeated play", null, this.currentSound.getName());
		Sounds.getInstance().playEternally(this.currentSound.getSoundResource());
	}

	public void showVideo() {
		Tracker.trackEvent("Show video", null, this.currentSound.getName());
		// Hands the video URL to whichever app handles ACTION_VIEW for it.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.currentSound.getVideoResource())));
	}

	public void setPhoneRingtone() {
		// The type passed here also decides which one of IS_RINGTONE, IS_NOTIFICATION or IS_ALARM
		// storeRingtone sets to true.
		this.setDefaultRingtone(RingtoneManager.TYPE_RINGTONE, "Set phone ringtone");
	}

	public void setNotificationRingtone() {
		this.setDefaultRingtone(RingtoneManager.TYPE_NOTIFICATION, "Set notification ringtone");
	}

	public void setAlarmRingtone() {
		this.setDefaultRingtone(RingtoneManager.TYPE_ALARM, "Set alarm ringtone");
	}

	/**
	 * Makes the current sound the default ringtone of that RingtoneManager type.
	 */
	private void setDefaultRingtone(int type, String event) {
		Tracker.trackEvent(event, null, this.currentSound.getName());
		// A null uri means storing failed. The default is then left unchanged and the error toast
		// is shown.
		Uri uri = this.storeRingtone(type);
		if (uri != null) {
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		}
		Toast.makeText(this, uri != null ? R.string.ringtone_set : R.string.ringtone_error, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Picks a contact; onActivityResult then sets the current sound as its ringtone.
	 */
	public void setContactRingtone() {
		Tracker.trackEvent("Set contact ringtone", null, this.currentSound.getName());
		// The contact is chosen in another activity, and the result returns to onActivityResult
		// under PICK_CONTACT. currentSound must still be set at that point; the saved bundle keeps
		// it across recreation.
		startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), PICK_CONTACT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PICK_CONTACT) {
			if (resultCode == RESULT_OK) {
				// The sound is always stored as a phone ringtone here. The contact then gets the
				// media-store uri as its custom ringtone.
				Uri uri = this.storeRingtone(RingtoneManager.TYPE_RINGTONE);
				boolean set = false;
				if (uri != null) {
					ContentValues values = new ContentValues();
					values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, uri.toString());
					// data.getData() is the picked contact's uri. An update count of 0 means no
					// row changed, and that counts as failure.
					set = getContentResolver().update(data.getData(), values, null, null) > 0;
				}
				Toast.makeText(this, set ? R.string.ringtone_set : R.string.ringtone_error, Toast.LENGTH_SHORT).show();
			}
		} else {
			// Other request codes go to the superclass, so that fragments and other callers still
			// receive their results.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Adds the current sound to the media store as a ringtone of that type, copying its audio into
	 * the new entry. Returns the entry's uri, or null on failure.
	 */
	private Uri storeRingtone(int type) {
		ContentValues values = new ContentValues();
		// The display name is the key name plus .mp3, while the title is the sound's localized
		// name string.
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, this.currentSound.getName() + ".mp3");
		values.put(MediaStore.MediaColumns.TITLE, getString(this.currentSound.getNameString()));
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
		// For each of the three RingtoneManager types, exactly one of these three flags is true.
		// IS_MUSIC is always false.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		try {
			// Every call inserts a new entry, so setting the same sound twice leaves two
			// media-store rows.
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			this.copySound(getContentResolver().openOutputStream(uri));
			return uri;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Copies the current sound's raw resource to out, and closes both.
	 */
	private void copySound(OutputStream out) throws IOException {
		InputStream in = getResources().openRawResource(this.currentSound.getSoundResource());
		// Copies in 8192-byte chunks. A read that returns 0 or -1 ends the loop.
		byte[] buffer = new byte[8192];
		int read;
		try {
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
		} finally {
			// Both streams are closed even when a read or a write throws.
			in.close();
			out.close();
		}
	}

	public void shareSoundOption() {
		Tracker.trackEvent("Share sound", null, this.currentSound.getName());
		// The file goes into the app's folder under the external storage root, and other apps
		// receive it through a file uri.
		File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/cat.ereza.apm/");
		// The return value is ignored. If the folder already exists or cannot be made, the
		// FileOutputStream below decides the outcome.
		dir.mkdirs();
		// The name is the same every time, so sharing a sound again overwrites its earlier copy.
		File file = new File(dir, this.currentSound.getName() + ".mp3");
		try {
			this.copySound(new FileOutputStream(file));
		} catch (IOException e) {
			// Nothing is shared when the copy fails.
			Toast.makeText(this, R.string.error_sharing, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("audio/mp3");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		startActivity(Intent.createChooser(intent, getString(R.string.share_sound)));
	}

	/**
	 * Shares the sound's link, which SoundUrlActivity opens.
	 */
	public void shareSoundLinkOption() {
		Tracker.trackEvent("Share sound link", null, this.currentSound.getName());
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// The link ends in the sound's key name, not its translated name.
		intent.putExtra(Intent.EXTRA_TEXT, "http://apm.example/" + this.currentSound.getName());
		startActivity(Intent.createChooser(intent, getString(R.string.share_sound_link)));
	}

	public void prankMode() {
		Tracker.trackEvent("Prank mode", null, this.currentSound.getName());
		Intent intent = new Intent(this, MotionDetectInfoActivity.class);
		// The whole Sound travels as a Serializable extra.
		intent.putExtra("sound", this.currentSound);
		startActivity(intent);
	}
}
