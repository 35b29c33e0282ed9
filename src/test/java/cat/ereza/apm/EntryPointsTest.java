/*
 * Robolectric tests that drive the app's outside entry points with real intents: search intents
 * into both search screens, view intents into SoundUrlActivity, a content pick into
 * SelectActivity, and configure and click broadcasts for the home-screen widget. Expected results
 * are computed from Sounds' own data through matching and name, so the checks follow the sound
 * catalogue rather than fixed names. The helpers build each activity with
 * Robolectric.buildActivity(...).setup() and call idle, so posted work and fragments finish before
 * any assertion.
 */
package cat.ereza.apm;

import static cat.ereza.apm.TestSupport.idle;
import static cat.ereza.apm.TestSupport.playingSound;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cat.ereza.apm.activities.MainActivity;
import cat.ereza.apm.activities.SearchActivity;
import cat.ereza.apm.activities.SelectActivity;
import cat.ereza.apm.activities.SelectSearchActivity;
import cat.ereza.apm.activities.SoundUrlActivity;
import cat.ereza.apm.helpers.Sound;
import cat.ereza.apm.widget.SoundsAppWidgetConfigure;
import cat.ereza.apm.widget.SoundsAppWidgetProvider;

import com.google.analytics.tracking.android.Tracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/** Entry points other apps and the system use: search, sound links, the WhatsApp picker and the widget. */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {

	@Before
	public void setUp() {
		TestSupport.device();
	}

	/** Job 7: a search from the Playlist tab lists the sounds holding every word, each can be added to the playlist; no match shows the notice; Up goes to main. */
	@Test
	public void searchListsMatchingSounds() {
		MainActivity main = TestSupport.launch();
		// Drops the activities started during launch, so later getNextStartedActivity calls see
		// only those this test causes.
		shadowOf(main).clearNextStartedActivities();
		main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(2));
		idle();
		// The query is mixed case while matching uses lower-case words, so an equal result shows
		// that case is ignored.
		SearchActivity activity = search(SearchActivity.class, "Ay QUE");
		GridView grid = (GridView) SearchActivity.fragResults.getView().findViewById(R.id.grid);
		List<Sound> expected = matching("ay", "que");
		// Requires more than one match but fewer than all sounds, so the equality below actually
		// tests the filtering.
		assertTrue(expected.size() > 1 && expected.size() < sounds().size());
		assertEquals(expected, shown(grid));
		// The first cell shows the translated name, not the key name.
		assertEquals(name(expected.get(0)), ((TextView) grid.getChildAt(0).findViewById(R.id.sound_text)).getText().toString());
		assertEquals(View.GONE, SearchActivity.fragResults.getView().findViewById(R.id.text_notice).getVisibility());
		// Uses the context menu of cell 0. The sound must then be last in the playlist.
		TestSupport.contextMenu(grid, 0, R.string.menu_add_to_playlist);
		List<Sound> playlist = app().getCurrentPlaylist();
		assertEquals(expected.get(0), playlist.get(playlist.size() - 1));
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
		// Up must both finish the search and start MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// A query that no sound contains gives an empty grid and the visible notice.
		search(SearchActivity.class, "zzqx");
		TextView notice = (TextView) SearchActivity.fragResults.getView().findViewById(R.id.text_notice);
		assertEquals(View.VISIBLE, notice.getVisibility());
		assertEquals(app().getString(R.string.no_found_sounds), notice.getText().toString());
	}

	/** Search rule, in both search screens: words in any order, case, accents and ¡¿' ignored; empty query gives all. */
	@Test
	public void searchMatchingRules() {
		for (Class<? extends FragmentActivity> screen : new Class[] { SearchActivity.class, SelectSearchActivity.class }) {
			List<Sound> expected = matching("que", "peste");
			assertFalse(expected.isEmpty());
			// The words come reversed, in upper case, with accents, ¡¿ marks and an apostrophe,
			// and must still give the same sounds as the plain words.
			assertEquals(expected, shown(grid(search(screen, "PÉSTE ¡¿qu'è"), 0)));
			// An empty query lists every sound in catalogue order.
			assertEquals(sounds(), shown(grid(search(screen, ""), 0)));
		}
	}

	/** Job 18: a sound link plays the sound and names it; an unknown one offers the browser; close and open app. */
	@Test
	public void soundLinkPlaysSound() {
		Sound sound = sounds().get(7);
		SoundUrlActivity activity = link("http://apm.example/" + sound.getName());
		// Opening the link alone plays the sound, with no click.
		assertEquals(sound.getSoundResource(), playingSound());
		assertEquals(name(sound), ((TextView) activity.findViewById(R.id.sound_url_sound)).getText().toString());
		// The close and open-app buttons are pressed on the same instance, and open-app must start
		// MainActivity.
		activity.findViewById(R.id.close).performClick();
		assertTrue(activity.isFinishing());
		activity.findViewById(R.id.open_app).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// An unknown name shows the error state. The browser button opens the same link in the
		// stock browser and finishes the activity.
		SoundUrlActivity error = link("http://apm.example/no_such_sound");
		assertError(error);
		error.findViewById(R.id.sound_url_open_in_browser).performClick();
		Intent browser = shadowOf(error).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("com.android.browser", browser.getComponent().getPackageName());
		assertEquals(Uri.parse("http://apm.example/no_such_sound"), browser.getData());
		assertTrue(error.isFinishing());
	}

	/** SoundUrlActivity path rule: with several segments the second names the sound; no segment is an error. */
	@Test
	public void soundLinkPathRule() {
		Sound sound = sounds().get(3);
		// A path with three segments: the second names the sound and the third is ignored.
		SoundUrlActivity activity = link("http://apm.example/s/" + sound.getName() + "/more");
		assertEquals(sound.getSoundResource(), playingSound());
		assertEquals(name(sound), ((TextView) activity.findViewById(R.id.sound_url_sound)).getText().toString());
		// With two segments the second must be the name, so a valid first segment does not help. A
		// bare root has no segment and fails too.
		assertError(link("http://apm.example/" + sound.getName() + "/other"));
		assertError(link("http://apm.example/"));
	}

	/** Job 19: the picker returns the sound file from All sounds, Favorites and its search. */
	@Test
	public void whatsAppSharerReturnsSoundFile() {
		Sound sound = sounds().get(5);
		SelectActivity picker = picker();
		// The picker's all-sounds grid has no random entry, so cell 5 is catalogue index 5.
		shadowOf(grid(picker, 0)).performItemClick(5);
		assertPicked(picker, sound);

		Sound favourite = sounds().get(9);
		// Favourites are changed directly through Sounds before a new picker is built. The count
		// check then shows that this tab reads that list.
		app().addToFavorites(favourite);
		picker = picker();
		picker.getSupportActionBar().selectTab(picker.getSupportActionBar().getTabAt(1));
		GridView favourites = grid(picker, 1);
		assertEquals(1, favourites.getAdapter().getCount());
		shadowOf(favourites).performItemClick(0);
		assertPicked(picker, favourite);

		picker = picker();
		// The search is started while the picker is alive. The pick must go back to that same
		// picker, and the search must finish.
		SelectSearchActivity search = search(SelectSearchActivity.class, "que peste");
		shadowOf(grid(search, 0)).performItemClick(0);
		assertTrue(search.isFinishing());
		assertEquals(picker, SelectActivity.accessInstance());
		assertPicked(picker, matching("que", "peste").get(0));
	}

	/** Job 20: configure stores random or a sound, the widget shows it, a tap plays it (random: with toast). */
	@Test
	public void widgetConfigureAndTap() {
		AppWidgetManager manager = AppWidgetManager.getInstance(app());
		ShadowAppWidgetManager widgets = shadowOf(manager);
		// Creates two widget instances: ids[0] gets a fixed sound and ids[1] the random entry.
		int[] ids = widgets.createWidgets(SoundsAppWidgetProvider.class, R.layout.appwidget, 2);
		Sound sound = sounds().get(4);

		SoundsAppWidgetConfigure configure = configure(ids[0]);
		// In the configure grid, position 0 is the random entry, so cell 5 is catalogue index 4.
		shadowOf(grid(configure, 0)).performItemClick(5);
		// The stored value is the key name, while the widget shows the translated name.
		assertEquals(sound.getName(), storedTitle(ids[0]));
		assertEquals(name(sound), ((TextView) widgets.getViewFor(ids[0]).findViewById(R.id.widget_text)).getText().toString());
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		// The result must carry the same widget id, as the app-widget configure protocol requires.
		assertEquals(ids[0], shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(configure.isFinishing());
		tap(ids[0]);
		assertEquals(sound.getSoundResource(), playingSound());

		// Cell 0 is the random entry, stored as the literal RANDOM_SOUND.
		shadowOf(grid(configure(ids[1]), 0)).performItemClick(0);
		assertEquals("RANDOM_SOUND", storedTitle(ids[1]));
		tap(ids[1]);
		Sound played = null;
		// A random tap plays an unknown sound, so the sound is found from the playing resource,
		// and the toast must name it.
		for (Sound s : sounds()) {
			if (s.getSoundResource() == playingSound()) played = s;
		}
		assertEquals(name(played), ShadowToast.getTextOfLatestToast());

		Intent noId = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		// A configure intent with no widget id must finish right away.
		assertTrue(Robolectric.buildActivity(SoundsAppWidgetConfigure.class, noId).setup().get().isFinishing());
	}

	/** getNextRandomColor: stable per name, and neighbouring sounds (random entry first) get different colours. */
	@Test
	public void widgetColourRule() {
		// Starts from the random entry's key, because that entry comes first in the picker grid.
		String previous = "RANDOM_SOUND";
		for (Sound s : sounds()) {
			int colour = SoundsAppWidgetProvider.getNextRandomColor(s.getName());
			// The same name twice must give the same colour, so the colour depends only on the
			// name.
			assertEquals(colour, SoundsAppWidgetProvider.getNextRandomColor(s.getName()));
			// Each sound's colour must differ from that of the entry before it in catalogue order.
			assertNotEquals(SoundsAppWidgetProvider.getNextRandomColor(previous), colour);
			previous = s.getName();
		}
	}

	private static Sounds app() {
		return Sounds.getInstance();
	}

	private static List<Sound> sounds() {
		return app().getSoundsEnum();
	}

	private static String name(Sound s) {
		return app().getString(s.getNameString());
	}

	/** The sounds whose name plus search text holds every (plain lower-case) word. */
	private static List<Sound> matching(String... words) {
		List<Sound> found = new ArrayList<Sound>();
		for (Sound s : sounds()) {
			// A sound matches when its lower-cased translated name plus search text contains every
			// word anywhere in it.
			String text = (name(s) + " " + app().getString(s.getSearchText())).toLowerCase();
			boolean all = true;
			// &= stays false once any word is missing. With no words, all stays true and every
			// sound matches.
			for (String w : words) all &= text.contains(w);
			if (all) found.add(s);
		}
		return found;
	}

	private static List<Sound> shown(AdapterView<?> grid) {
		List<Sound> list = new ArrayList<Sound>();
		// Reads items from the adapter rather than from child views, so cells that are not laid
		// out still count.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) list.add((Sound) grid.getAdapter().getItem(i));
		return list;
	}

	private static <T extends Activity> T search(Class<T> screen, String query) {
		// The query goes in SearchManager.QUERY of an ACTION_SEARCH intent, the shape the system
		// search sends.
		Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		return activity;
	}

	/** The grid on the pager's page. */
	private static GridView grid(Activity activity, int page) {
		idle();
		// Support pager adapters tag page fragments as android:switcher:<pager id>:<position>, so
		// this finds the page numbered page of the pager R.id.tabs.
		return (GridView) ((FragmentActivity) activity).getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.tabs + ":" + page).getView().findViewById(R.id.grid);
	}

	private static SoundUrlActivity link(String url) {
		return Robolectric.buildActivity(SoundUrlActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
	}

	private static void assertError(SoundUrlActivity activity) {
		assertEquals(app().getString(R.string.sound_url_error), ((TextView) activity.findViewById(R.id.sound_url_text)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.sound_url_sound).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.sound_url_open_in_browser).getVisibility());
	}

	private static SelectActivity picker() {
		// ACTION_GET_CONTENT with an audio type is how another app asks the picker for a sound.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*");
		SelectActivity activity = Robolectric.buildActivity(SelectActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	/** Picked: RESULT_OK with an audio/mp3 file URI whose file holds the sound's bytes, and the pick names that sound. */
	private static void assertPicked(SelectActivity picker, Sound sound) {
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals("audio/mp3", shadowOf(picker).getResultIntent().getType());
		Uri uri = shadowOf(picker).getResultIntent().getData();
		assertEquals("file", uri.getScheme());
		File file = new File(uri.getPath());
		// The returned file must match the raw resource byte for byte.
		assertArrayEquals(bytes(app().getResources().openRawResource(sound.getSoundResource())), bytes(file));
		// The deletion must succeed, which also shows the file existed, and it removes the file so
		// later tests do not find it.
		assertTrue(file.delete());
		List<Map<String, String>> hits = Tracker.getHits();
		// The most recent tracked hit must carry the sound's key name as its label.
		assertEquals(sound.getName(), hits.get(hits.size() - 1).get("label"));
	}

	private static byte[] bytes(Object source) {
		try {
			// Takes either a File or an open InputStream; any other type fails the cast.
			InputStream in = source instanceof File ? new FileInputStream((File) source) : (InputStream) source;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Reads to the end of the stream; a read that returns 0 or -1 stops the loop.
			for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			// An I/O error fails the test instead of being declared.
			throw new AssertionError(e);
		}
	}

	private static SoundsAppWidgetConfigure configure(int id) {
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		return Robolectric.buildActivity(SoundsAppWidgetConfigure.class, intent).setup().get();
	}

	private static String storedTitle(int id) {
		// Reads the widget's choice from the provider's preferences file, under the key prefix
		// followed by the widget id. null means nothing was stored.
		return app().getSharedPreferences("cat.ereza.apm.SoundsAppWidgetProvider", 0).getString("cat.ereza.apm_" + id, null);
	}

	/** The click broadcast the widget's button sends. */
	private static void tap(int id) {
		// Sends an explicit broadcast to the provider with the widget id, as the widget's button
		// does. idle lets the receiver run before the assertions.
		app().sendBroadcast(new Intent(app(), SoundsAppWidgetProvider.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		idle();
	}
}
