/*
 * Robolectric tests of the playlist tab, the load/save playlist screen and the playlist storage
 * rules of Sounds. The state lives in the default preferences: current_playlist holds sound names
 * joined by ';', and stored_playlists holds name:sounds entries joined by '='. Tests seed these
 * keys, drive the UI through clicks, touch events and dialogs, and compare the stored strings with
 * the expected ones. After each action the helpers call TestSupport.idle() before anything is
 * checked.
 */
package cat.ereza.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cat.ereza.apm.activities.LoadSavePlaylistActivity;
import cat.ereza.apm.activities.MainActivity;
import cat.ereza.apm.helpers.Sound;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	@Before
	public void setUp() {
		TestSupport.device();
	}

	private static SharedPreferences prefs() {
		// Default preferences of the running application, fetched again on every call.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static String stored(String key) {
		return prefs().getString(key, null);
	}

	/** Name of the i-th sound. */
	private static String n(int i) {
		return Sounds.getInstance().getSoundsEnum().get(i).getName();
	}

	/**
	 * Joins the names with ';' and no leading separator, the same format as current_playlist; an
	 * empty list gives an empty string.
	 */
	private static String names(List<Sound> sounds) {
		StringBuilder b = new StringBuilder();
		for (Sound s : sounds) b.append(b.length() == 0 ? "" : ";").append(s.getName());
		return b.toString();
	}

	private static MainActivity playlistTab(MainActivity a) {
		a.getSupportActionBar().selectTab(a.getSupportActionBar().getTabAt(2));
		TestSupport.idle();
		return a;
	}

	private static View view(int id) {
		return MainActivity.fragPlaylist.getView().findViewById(id);
	}

	/** Height of the middle of a row. */
	private static int rowY(ListView list, int row) {
		// Vertical centre of a laid-out child row in list coordinates; getChildAt only covers rows
		// that are currently attached.
		View v = list.getChildAt(row);
		return v.getTop() + v.getHeight() / 2;
	}

	private static void touch(ListView list, int action, int x, int y) {
		// Event times and meta state are 0; every touch uses x = 10.
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		list.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Presses the handle of row from and releases at height y. */
	private static void drag(ListView list, int from, int y) {
		// Down, move and up at the same x make a drag. Releasing below the last row removes the
		// item instead of moving it.
		touch(list, MotionEvent.ACTION_DOWN, 10, rowY(list, from));
		touch(list, MotionEvent.ACTION_MOVE, 10, y);
		touch(list, MotionEvent.ACTION_UP, 10, y);
		TestSupport.idle();
	}

	/** The empty-playlist notice shows and play, share, clear and save are disabled. */
	private static void assertEmptyNotice(Activity a) {
		TextView notice = (TextView) view(R.id.text_notice);
		assertEquals(View.VISIBLE, notice.getVisibility());
		assertEquals(a.getString(R.string.no_playlist), notice.getText().toString());
		// All four buttons must be disabled together whenever the notice is shown.
		for (int id : new int[] {R.id.button_play_stop, R.id.button_share, R.id.button_clear, R.id.button_save}) {
			assertFalse(view(id).isEnabled());
		}
	}

	private static String dialogMessage() {
		// Message of the AlertDialog shown most recently.
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	private static void yes() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
	}

	private static ActivityController<LoadSavePlaylistActivity> open(Intent intent) {
		ActivityController<LoadSavePlaylistActivity> s = Robolectric.buildActivity(LoadSavePlaylistActivity.class, intent).setup();
		TestSupport.idle();
		return s;
	}

	/** Rotates the screen: the activity is recreated with its dialog. */
	private static LoadSavePlaylistActivity rotate(ActivityController<LoadSavePlaylistActivity> s) {
		// The dialog reappears on the new instance, so callers must keep using the returned
		// activity, not the old one.
		LoadSavePlaylistActivity recreated = s.recreate().get();
		TestSupport.idle();
		return recreated;
	}

	private static void saveAs(Activity s, String name) {
		((EditText) s.findViewById(R.id.new_playlist)).setText(name);
		s.findViewById(R.id.save).performClick();
		TestSupport.idle();
	}

	private static long rawSize(int res) throws Exception {
		InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(res);
		long size = 0;
		// Counts bytes in 8192-byte reads and stops as soon as read returns 0 or -1.
		for (int r; (r = in.read(new byte[8192])) > 0; ) size += r;
		in.close();
		return size;
	}

	/** Job 4: add from the grid, play in order and stop, drag to reorder and out (below the list) to remove, share, clear; removing the last row shows the notice. */
	@Test
	public void playlistTab() throws Exception {
		MainActivity a = TestSupport.launch();
		GridView grid = (GridView) MainActivity.fragAllSounds.getView().findViewById(R.id.grid);
		String before = stored("current_playlist");
		TestSupport.contextMenu(grid, 0, R.string.menu_add_to_playlist);
		// Adding grid item 0 appends ';' and its name to the stored playlist, so the playlist must
		// be non-empty before this step.
		assertEquals(before + ";" + ((Sound) grid.getAdapter().getItem(0)).getName(), stored("current_playlist"));

		playlistTab(a);
		// This copy is the expected model; later steps change it in step with the UI.
		List<Sound> list = new ArrayList<Sound>(Sounds.getInstance().getCurrentPlaylist());
		view(R.id.button_play_stop).performClick();
		assertEquals(list.get(0).getSoundResource(), TestSupport.playingSound());
		// Advancing the main looper by 1000 ms moves playback on to the second entry. A second
		// click on play/stop then stops it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(list.get(1).getSoundResource(), TestSupport.playingSound());
		view(R.id.button_play_stop).performClick();
		assertFalse(Sounds.getInstance().isSoundBeingPlayed());

		ListView rows = (ListView) view(R.id.playlist);
		// Dragging row 0 onto row 2 moves that entry to index 2, so [a, b, c] becomes [b, c, a].
		drag(rows, 0, rowY(rows, 2));
		list.add(2, list.remove(0));
		assertEquals(names(list), stored("current_playlist"));
		// Releasing 10 pixels below the list removes row 1.
		drag(rows, 1, rows.getHeight() + 10);
		list.remove(1);
		assertEquals(names(list), stored("current_playlist"));

		view(R.id.button_share).performClick();
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		long size = 0;
		// Expected size of the shared file: each entry adds its raw size minus 1280.
		for (Sound s : list) size += rawSize(s.getSoundResource()) - 1280;
		assertEquals(size, new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length());

		// Clear only asks for confirmation; the playlist stays unchanged until the dialog is
		// confirmed.
		view(R.id.button_clear).performClick();
		TestSupport.idle();
		assertEquals(names(list), stored("current_playlist"));
		yes();
		assertEquals("", stored("current_playlist"));
		assertEmptyNotice(a);

		TestSupport.contextMenu(grid, 0, R.string.menu_add_to_playlist);
		assertTrue(view(R.id.button_play_stop).isEnabled());
		// Dragging the only row out empties the playlist and brings the notice back.
		drag(rows, 0, rows.getHeight() + 10);
		assertEquals("", stored("current_playlist"));
		assertEmptyNotice(a);
	}

	/** Job 5: load mode removes after a confirm and loads a row; save mode asks for a name, replaces, saves over a row, saves new; the remove and replace dialogs survive a rotation. */
	@Test
	public void loadSavePlaylists() {
		// Seeds one current sound and four stored playlists, One to Four, holding sounds 1 to 4.
		prefs().edit().putString("current_playlist", n(0))
				.putString("stored_playlists", "One:" + n(1) + "=Two:" + n(2) + "=Three:" + n(3) + "=Four:" + n(4)).commit();
		MainActivity a = playlistTab(TestSupport.launch());

		view(R.id.button_open).performClick();
		ActivityController<LoadSavePlaylistActivity> load = open(shadowOf(a).getNextStartedActivity());
		((ListView) load.get().findViewById(android.R.id.list)).getChildAt(2).findViewById(R.id.remove_playlist).performClick();
		TestSupport.idle();
		assertTrue(stored("stored_playlists").contains("Three:"));
		// The confirmation must survive the rotation: accepting it on the recreated activity
		// removes only Three.
		LoadSavePlaylistActivity l = rotate(load);
		yes();
		assertEquals("One:" + n(1) + "=Two:" + n(2) + "=Four:" + n(4), stored("stored_playlists"));
		ListView rows = (ListView) l.findViewById(android.R.id.list);
		assertEquals(3, rows.getAdapter().getCount());
		// Row 1 is now Two, so loading it sets the current playlist to sound 2 and finishes the
		// screen.
		shadowOf(rows).performItemClick(1);
		assertEquals(n(2), stored("current_playlist"));
		assertTrue(l.isFinishing());

		view(R.id.button_save).performClick();
		Intent save = shadowOf(a).getNextStartedActivity();
		// The save flow uses the same activity with the boolean extra save set.
		assertTrue(save.getBooleanExtra("save", false));
		ActivityController<LoadSavePlaylistActivity> saving = open(save);
		LoadSavePlaylistActivity s = saving.get();
		// An empty name shows the name-needed dialog. Four asks to replace, and after a rotation,
		// accepting stores sound 2 in Four's place while the order is kept.
		saveAs(s, "");
		assertEquals(a.getString(R.string.playlist_name_needed), dialogMessage());
		saveAs(s, "Four");
		assertEquals(a.getString(R.string.replace_playlist), dialogMessage());
		s = rotate(saving);
		yes();
		assertEquals("One:" + n(1) + "=Two:" + n(2) + "=Four:" + n(2), stored("stored_playlists"));
		assertTrue(s.isFinishing());

		s = open(save).get();
		// Tapping row 0 in save mode overwrites One with the current playlist, without a prompt.
		shadowOf((ListView) s.findViewById(android.R.id.list)).performItemClick(0);
		assertEquals("One:" + n(2) + "=Two:" + n(2) + "=Four:" + n(2), stored("stored_playlists"));
		assertTrue(s.isFinishing());

		s = open(save).get();
		// Toasts are reset so the saved toast checked below is the latest one.
		ShadowToast.reset();
		saveAs(s, "New");
		// A new name is appended at the end of the stored string.
		assertEquals("One:" + n(2) + "=Two:" + n(2) + "=Four:" + n(2) + "=New:" + n(2), stored("stored_playlists"));
		assertEquals(a.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
		assertTrue(s.isFinishing());
	}

	/** Rule: stored playlists: none, replace in place keeping the others, remove only one, change to one, save onto none. */
	@Test
	public void storedPlaylists() {
		Sounds app = Sounds.getInstance();
		prefs().edit().putString("current_playlist", n(0))
				.putString("stored_playlists", "A:" + n(1) + "=B:" + n(2) + ";" + n(3) + "=C:" + n(4)).commit();
		// Names come back in stored order. B holds two sounds, so the next step shows a
		// multi-sound entry being overwritten in place.
		assertEquals(Arrays.asList("A", "B", "C"), app.getPlaylists());
		app.savePlaylist("B", false);
		assertEquals("A:" + n(1) + "=B:" + n(0) + "=C:" + n(4), stored("stored_playlists"));
		// With true, savePlaylist removes B and keeps the other entries in order.
		app.savePlaylist("B", true);
		assertEquals("A:" + n(1) + "=C:" + n(4), stored("stored_playlists"));
		// The index refers to the remaining list, so 1 selects C, and its sound becomes the
		// current playlist.
		app.changeToPlaylist(1);
		assertEquals(n(4), stored("current_playlist"));
		assertEquals(n(4), names(app.getCurrentPlaylist()));

		// An empty stored string gives no playlists; saving then writes a single entry with no '='
		// separator.
		prefs().edit().putString("stored_playlists", "").commit();
		assertTrue(app.getPlaylists().isEmpty());
		app.savePlaylist("D", false);
		assertEquals("D:" + n(4), stored("stored_playlists"));
	}

	/** Rule: save names: blank is refused, ':' and '=' become '_', and a name equal to an existing one after that asks to replace. */
	@Test
	public void saveNameRules() {
		prefs().edit().putString("current_playlist", n(0)).putString("stored_playlists", "a_b:" + n(1)).commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoadSavePlaylistActivity.class).putExtra("save", true);
		LoadSavePlaylistActivity s = open(intent).get();
		// A name of only spaces counts as blank.
		saveAs(s, "  ");
		assertEquals(s.getString(R.string.playlist_name_needed), dialogMessage());
		// a:b turns into a_b, which already exists, so a replace prompt appears and nothing is
		// stored yet.
		saveAs(s, "a:b");
		assertEquals(s.getString(R.string.replace_playlist), dialogMessage());
		assertEquals("a_b:" + n(1), stored("stored_playlists"));
		assertFalse(s.isFinishing());
		// x:y=z turns into x_y_z, a new name, so it is appended without a prompt.
		saveAs(s, "x:y=z");
		assertEquals("a_b:" + n(1) + "=x_y_z:" + n(0), stored("stored_playlists"));
	}
}
