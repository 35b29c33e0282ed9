/*
 * Shared helpers for the Robolectric tests: device() gives every sound media info and sets a music
 * volume, launcher() opens MainActivity from a launcher intent and idles the main looper, and
 * contextMenu taps a long-press menu item by its title.
 */
package cat.ereza.apm;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cat.ereza.apm.activities.MainActivity;
import cat.ereza.apm.activities.SearchActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Host set-up a device would give, and the user's gestures, shared by the tests.
 */
public final class TestSupport {

	/** Media info for every sound file and an audible music stream, as on a device. */
	public static void device() {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
				// Every source, whatever its resource, reports a 1000 ms duration and no
				// preparation delay, so a sound ends after one second of looper time.
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
		// Sets a music volume that is not zero.
		setVolume(5);
	}

	public static void setVolume(int volume) {
		((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
				.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}

	public static void idle() {
		// Runs only the tasks already due on the main looper; the clock does not advance.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts MainActivity as the launcher does, in a new process: no screen of an earlier test is left. */
	public static MainActivity launch() {
		return launcher().get();
	}

	/** launch(), keeping the controller that can recreate the screen. */
	public static ActivityController<MainActivity> launcher() {
		// This static field would otherwise keep the value from an earlier launch in the same run.
		SearchActivity.fragResults = null;
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		idle();
		return controller;
	}

	/** The raw resource of the sound now loaded in the app's player. */
	public static int playingSound() {
		return shadowOf(Sounds.getInstance().mediaPlayer).getSourceResId();
	}

	/** Long-presses the cell at position and taps the context-menu item with that title. */
	public static void contextMenu(AdapterView<?> list, int position, int title) {
		// Child views are indexed from the first visible position, so the cell must be on screen.
		View cell = list.getChildAt(position - list.getFirstVisiblePosition());
		list.showContextMenuForChild(cell);
		idle();
		// The context menu appears as an AlertDialog, the latest one shown.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		String wanted = list.getContext().getString(title);
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (items.getAdapter().getItem(i).toString().equals(wanted)) {
				// Taps the first item with a matching title and stops.
				shadowOf(items).performItemClick(i);
				idle();
				return;
			}
		}
		throw new AssertionError("No context-menu item " + wanted);
	}
}
