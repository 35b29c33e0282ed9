/*
 * Handles a sound URL: it takes the sound name from the URI path, finds it in SoundsEnum.sounds,
 * plays it once and shows it with an icon that replays it on tap. If the lookup fails, it shows an
 * error with a button that reopens the same URI in the stock browser. hasPlayed is saved in the
 * instance state, so recreating the activity, for example on rotation, does not play the sound
 * again. When the "set_sound_to_max" preference is on and the launch action is MAIN, music volume
 * is raised to its maximum first.
 */
package cat.ereza.apm.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cat.ereza.apm.R;
import cat.ereza.apm.Sounds;
import cat.ereza.apm.globals.SoundsEnum;
import cat.ereza.apm.helpers.Sound;
import cat.ereza.apm.util.Tracker;

import java.util.List;

public class SoundUrlActivity extends Activity {

	// Class variables
	protected Sound currentSound = null;
	/**
	 * True once the sound has played in this activity, across recreations.
	 */
	protected boolean hasPlayed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sound_url);
		// Makes the hardware volume keys adjust the music stream, which is the one the sound plays
		// on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("set_sound_to_max", false)) {
			// Only a MAIN launch raises the volume; a URL view intent leaves it unchanged.
			if (this.getIntent() != null && this.getIntent().getAction() != null && this.getIntent().getAction().equals(Intent.ACTION_MAIN)) {
				AudioManager audioManager = ((AudioManager) this.getSystemService(Context.AUDIO_SERVICE));
				// Flags 0 means no volume UI is shown while the level changes.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
			}
		}

		// Check which sound the URL is about
		boolean error = false;
		int soundsPosition;
		if (this.getIntent() != null && this.getIntent().getData() != null) {
			List<String> pathSegments = this.getIntent().getData().getPathSegments();
			// With one segment, such as "/name", that segment is the sound name. With two or more,
			// such as "/x/name/y", the second is used and any later ones are ignored.
			if (pathSegments.size() == 1) {
				// The lookup depends on Sound's equals to match the Sound built from the segment
				// against the listed one; -1 means no match.
				soundsPosition = SoundsEnum.sounds.indexOf(new Sound(pathSegments.get(0)));
				if (soundsPosition == -1) {
					error = true;
				} else {
					currentSound = SoundsEnum.sounds.get(soundsPosition);
				}
			} else if (pathSegments.size() > 1) {
				soundsPosition = SoundsEnum.sounds.indexOf(new Sound(pathSegments.get(1)));
				if (soundsPosition == -1) {
					error = true;
				} else {
					currentSound = SoundsEnum.sounds.get(soundsPosition);
				}
			} else {
				// A URI with no path segments is an error.
				error = true;
			}
		} else {
			// A missing intent or a missing data URI is an error.
			error = true;
		}

		if (error) {
			this.showError();
		} else {
			// Play sound?
			if (savedInstanceState != null) {
				hasPlayed = savedInstanceState.getBoolean("hasPlayed", false);
			} else {
				hasPlayed = false;
			}
			// Playback starts only on a fresh creation or when the saved state says it has not
			// played yet.
			if (!hasPlayed) {
				Sounds.getInstance().playSong(currentSound.getSoundResource());
				hasPlayed = true;
			}

			// Button
			View icon = findViewById(R.id.sound_url_image);
			icon.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					Sounds.getInstance().playSong(currentSound.getSoundResource());
				}
			});
			((ImageView) icon).setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);

			// Set sound name
			View sound = findViewById(R.id.sound_url_sound);
			((TextView) sound).setText(currentSound.getNameString());
		}

		// Back button
		View backButton = findViewById(R.id.close);
		// The close and open-app buttons are wired on both the error path and the success path.
		backButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				SoundUrlActivity.this.finish();
			}
		});

		// Open in app button
		View openApp = findViewById(R.id.open_app);
		openApp.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// Finishing first means that going back from MainActivity does not return to this
				// screen.
				SoundUrlActivity.this.finish();
				Intent intent = new Intent(SoundUrlActivity.this, MainActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the flag that onCreate reads on recreation to avoid playing the sound twice.
		outState.putBoolean("hasPlayed", hasPlayed);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// This runs after onCreate, so the playback decision has already been made; it only
		// re-reads the same value.
		hasPlayed = savedInstanceState.getBoolean("hasPlayed", false);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Tracker.trackView("Sound URL received screen");
	}

	private void showError() {
		((TextView) findViewById(R.id.sound_url_text)).setText(R.string.sound_url_error);
		findViewById(R.id.sound_url_image).setVisibility(View.GONE);
		findViewById(R.id.sound_url_sound).setVisibility(View.GONE);
		findViewById(R.id.sound_url_open_in_browser).setVisibility(View.VISIBLE);
		findViewById(R.id.sound_url_open_in_browser).setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				SoundUrlActivity.this.finish();
				Intent i = new Intent(Intent.ACTION_VIEW);
				// An explicit component sends the URI to the stock browser package rather than
				// back to whatever app handles this URL.
				i.setComponent(new ComponentName("com.android.browser", "com.android.browser.BrowserActivity"));
				i.setData(SoundUrlActivity.this.getIntent().getData());
				startActivity(i);
			}
		});
	}

	public Sound getCurrentSound() {
		return currentSound;
	}

	public void setCurrentSound(Sound currentSound) {
		this.currentSound = currentSound;
	}
}
