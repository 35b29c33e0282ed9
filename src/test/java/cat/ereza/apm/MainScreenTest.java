/*
 * Robolectric tests of the main screen and of the Sounds application object. Each test first
 * prepares the device through TestSupport. It then either launches MainActivity or drives Sounds
 * directly, acts through taps, context menus, menu items or preference edits, and checks the
 * default SharedPreferences, the media player, toasts and started intents. All tests share the
 * Sounds singleton and its default preferences, so several tests edit the prefs and then call
 * app.onCreate() to make the application read them again. MainActivity's static fragment fields
 * give the pages of the current launch; after a state restore, pages are found by tag.
 */
package cat.ereza.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import cat.ereza.apm.activities.AboutActivity;
import cat.ereza.apm.activities.HelpActivity;
import cat.ereza.apm.activities.MainActivity;
import cat.ereza.apm.activities.OptionsActivity;
import cat.ereza.apm.fragments.SoundsFragment;
import cat.ereza.apm.helpers.Sound;
import cat.ereza.apm.util.iab.IabHelper;
import cat.ereza.apm.util.iab.Purchase;

import com.actionbarsherlock.app.ActionBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * Application singleton; the tests read and change its playlists, favourites, player, locale
	 * and premium flag directly.
	 */
	private Sounds app;
	/**
	 * Default preferences of the application. Tests write them before a launch or an onCreate()
	 * call, so the start-up code reads the chosen state.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// Runs before the singleton and its preferences are fetched, so both fields refer to the
		// prepared environment.
		TestSupport.device();
		this.app = Sounds.getInstance();
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this.app);
	}

	/** Launches the main screen and drops the first-run Help start. */
	private MainActivity main() {
		MainActivity activity = TestSupport.launch();
		// The first launch also starts HelpActivity. Clearing the queue makes started() in later
		// steps return only what the test itself triggered.
		shadowOf(activity).clearNextStartedActivities();
		return activity;
	}

	/**
	 * Returns the fragment's grid, or its list when there is no grid. The same test code then
	 * works with either layout, whichever show_as_list selects.
	 */
	private static AdapterView<?> cells(SoundsFragment fragment) {
		View grid = fragment.getView().findViewById(R.id.grid);
		return (AdapterView<?>) (grid != null ? grid : fragment.getView().findViewById(R.id.list));
	}

	private Sound sound(int i) {
		return this.app.getSoundsEnum().get(i);
	}

	private static Intent started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The options menu the action bar shows. */
	private static Menu menu(Activity activity) {
		// Breadth-first walk from the decor view. Children are appended to the same list, and the
		// index loop reaches them in order until the first ActionMenuView is found; if the walk
		// ends without one, the result is null.
		List<View> views = new ArrayList<View>(Arrays.asList(activity.getWindow().getDecorView()));
		for (int i = 0; i < views.size(); i++) {
			if (views.get(i) instanceof ActionMenuView) {
				return ((ActionMenuView) views.get(i)).getMenu();
			}
			if (views.get(i) instanceof ViewGroup) {
				for (int j = 0; j < ((ViewGroup) views.get(i)).getChildCount(); j++) {
					views.add(((ViewGroup) views.get(i)).getChildAt(j));
				}
			}
		}
		return null;
	}

	private static String toast() {
		// Text of the latest toast in this test; playSound relies on it being null while no toast
		// has appeared.
		return ShadowToast.getTextOfLatestToast();
	}

	/** Job 1: first launch migrates prefs, shows four tabs and Help; a relaunch restores the last tab without Help. */
	@Test
	public void start() {
		// Starting from empty preferences, the launch must record preference version 5 and seed
		// the single Exemple playlist with seven sounds, checked here by the name of the first
		// entry.
		MainActivity activity = TestSupport.launch();
		assertEquals(5, this.prefs.getInt("last_preference_version", 0));
		assertEquals("los_fantasmas_existen", this.app.getCurrentPlaylist().get(0).getName());
		assertEquals(7, this.app.getCurrentPlaylist().size());
		assertEquals(Arrays.asList("Exemple"), this.app.getPlaylists());
		ActionBar bar = activity.getSupportActionBar();
		assertEquals(4, bar.getTabCount());
		int[] captions = {R.string.tab_all_sounds, R.string.tab_favorites, R.string.tab_playlist, R.string.tab_popular};
		for (int i = 0; i < 4; i++) {
			assertEquals(activity.getString(captions[i]), bar.getTabAt(i).getText());
		}
		assertEquals(0, bar.getSelectedNavigationIndex());
		// On the first run, Help is the activity that gets started.
		assertEquals(HelpActivity.class.getName(), started(activity).getComponent().getClassName());
		// Storing last_tab and rerunning onCreate() makes the app reload its prefs. The relaunch
		// must then select tab index 2 and, since this is no longer the first run, start nothing.
		this.prefs.edit().putString("last_tab", "playlist").commit();
		this.app.onCreate();
		activity = TestSupport.launch();
		assertEquals(2, activity.getSupportActionBar().getSelectedNavigationIndex());
		assertNull(started(activity));
	}

	/** Job 2: a tap in the grid plays the sound, cells are tinted, a muted stream toasts. */
	@Test
	public void playSound() {
		main();
		AdapterView<?> grid = cells(MainActivity.fragAllSounds);
		assertTrue(grid instanceof GridView);
		TextView cell = (TextView) grid.getChildAt(1).findViewById(R.id.sound_text);
		// The tint is a colour filter on the cell background; optionsOfTheSoundList checks that
		// the filter is absent when tinting is turned off.
		assertNotNull(cell.getBackground().getColorFilter());
		shadowOf(grid).performItemClick(1);
		assertEquals(sound(1).getSoundResource(), TestSupport.playingSound());
		// At normal volume, playing a sound shows no toast.
		assertNull(toast());
		// With the music stream at 0, the tapped sound still plays, but the muted toast appears.
		TestSupport.setVolume(0);
		shadowOf(grid).performItemClick(2);
		assertEquals(sound(2).getSoundResource(), TestSupport.playingSound());
		assertEquals(this.app.getString(R.string.sound_muted), toast());
	}

	/** Job 2: dont_show_color_buttons leaves grid cells untinted; show_as_list plays from the list. */
	@Test
	public void optionsOfTheSoundList() {
		// The preference is written before main(), so the fresh launch reads it while building the
		// cells.
		this.prefs.edit().putBoolean("dont_show_color_buttons", true).commit();
		main();
		View cell = cells(MainActivity.fragAllSounds).getChildAt(0).findViewById(R.id.sound_text);
		assertNull(cell.getBackground().getColorFilter());
		// On a second launch with show_as_list set, the fragment holds a ListView, which cells()
		// picks up in place of the grid.
		this.prefs.edit().putBoolean("show_as_list", true).commit();
		main();
		AdapterView<?> list = cells(MainActivity.fragAllSounds);
		assertTrue(list instanceof ListView);
		shadowOf(list).performItemClick(3);
		assertEquals(sound(3).getSoundResource(), TestSupport.playingSound());
	}

	/** Job 3: context menu adds a favourite, stored and shown in the Favorites tab; removing brings the notice back. */
	@Test
	public void favourites() {
		// The controller is kept so the activity can later be saved, stopped and destroyed the way
		// the system would do it.
		ActivityController<MainActivity> launched = TestSupport.launcher();
		MainActivity activity = launched.get();
		// Selecting the Favorites tab first ensures its fragment view exists for the notice checks
		// below.
		activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(1));
		TestSupport.idle();
		TextView notice = (TextView) MainActivity.fragFavorites.getView().findViewById(R.id.text_notice);
		assertEquals(View.VISIBLE, notice.getVisibility());
		assertEquals(activity.getString(R.string.no_favorites), notice.getText().toString());
		TestSupport.contextMenu(cells(MainActivity.fragAllSounds), 2, R.string.menu_add_favorite);
		// A single favourite is stored as the bare sound name. Removing it leaves an empty string
		// under the key, not a missing key.
		assertEquals(sound(2).getName(), this.prefs.getString("favorites", null));
		TestSupport.idle();
		AdapterView<?> favourites = cells(MainActivity.fragFavorites);
		assertEquals(1, favourites.getCount());
		TextView shown = (TextView) favourites.getChildAt(0).findViewById(R.id.sound_text);
		assertEquals(activity.getString(sound(2).getNameString()), shown.getText().toString());
		assertEquals(View.GONE, notice.getVisibility());
		// The All sounds cell of the new favourite shows its favorite_icon.
		assertEquals(View.VISIBLE, cells(MainActivity.fragAllSounds).getChildAt(2).findViewById(R.id.favorite_icon).getVisibility());
		TestSupport.contextMenu(favourites, 0, R.string.menu_remove_favorite);
		assertEquals("", this.prefs.getString("favorites", null));
		assertEquals(0, favourites.getCount());
		assertEquals(View.VISIBLE, notice.getVisibility());

		// The system destroys the screen in the background and restores it: the pages come back from the fragment manager.
		Bundle saved = new Bundle();
		// State is saved into the bundle before the teardown. The rebuilt activity receives the
		// same intent and that bundle.
		launched.saveInstanceState(saved).pause().stop().destroy();
		MainActivity restored = Robolectric.buildActivity(MainActivity.class, activity.getIntent()).setup(saved).get();
		TestSupport.idle();
		// Pages are found by tag instead of through MainActivity's static fields. Adding a
		// favourite on page 0 must hide the notice on page 1 of the restored screen.
		TestSupport.contextMenu(cells(page(restored, 0)), 2, R.string.menu_add_favorite);
		assertEquals(View.GONE, page(restored, 1).getView().findViewById(R.id.text_notice).getVisibility());
	}

	private static SoundsFragment page(MainActivity activity, int position) {
		// Builds the tag as android:switcher:<pager id>:<position>, the format a
		// FragmentPagerAdapter gives its pages.
		return (SoundsFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.tabs + ":" + position);
	}

	/** Job 8: menu random sound plays and toasts a sound, and goes on with another when it ends. */
	@Test
	public void randomSounds() {
		MainActivity activity = main();
		shadowOf(activity).clickMenuItem(R.id.random_sound);
		// The first player is captured so the test can end it and check that a different player
		// takes over.
		MediaPlayer first = this.app.mediaPlayer;
		assertTrue(first.isPlaying());
		assertEquals(nameOfPlayingSound(), toast());
		// Simulates the end of the sound. Random mode must create a new MediaPlayer, start it and
		// toast the new name, which makes two toasts in total.
		shadowOf(first).invokeCompletionListener();
		assertNotSame(first, this.app.mediaPlayer);
		assertTrue(this.app.mediaPlayer.isPlaying());
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(nameOfPlayingSound(), toast());
	}

	/**
	 * Maps the resource that TestSupport reports as playing back to its localized name, or returns
	 * null when no sound matches.
	 */
	private String nameOfPlayingSound() {
		for (Sound s : this.app.getSoundsEnum()) {
			if (s.getSoundResource() == TestSupport.playingSound()) {
				return this.app.getString(s.getNameString());
			}
		}
		return null;
	}

	/** Job 9: context menu repeated play starts the sound again on each completion. */
	@Test
	public void repeatedPlay() {
		main();
		TestSupport.contextMenu(cells(MainActivity.fragAllSounds), 4, R.string.menu_repeated_play);
		MediaPlayer player = this.app.mediaPlayer;
		assertEquals(sound(4).getSoundResource(), TestSupport.playingSound());
		for (int i = 0; i < 2; i++) {
			// Each completion must restart the same player in the STARTED state, unlike random
			// play, which replaces the player.
			shadowOf(player).invokeCompletionListener();
			assertSame(player, this.app.mediaPlayer);
			assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
		}
	}

	/** Job 10: options menu, max volume on launcher start (not on rotation), language change to Spanish, main screen restart, back to the device language. */
	@Test
	public void options() {
		AudioManager audio = (AudioManager) this.app.getSystemService(Context.AUDIO_SERVICE);
		// With set_sound_to_max on and the volume at 1, a start from the launcher must raise the
		// music stream to its maximum.
		this.prefs.edit().putBoolean("set_sound_to_max", true).commit();
		TestSupport.setVolume(1);
		ActivityController<MainActivity> launched = TestSupport.launcher();
		shadowOf(launched.get()).clearNextStartedActivities();
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// The volume is reset to 1 before recreate(), and a recreated activity must leave it at 1.
		TestSupport.setVolume(1);
		MainActivity activity = launched.recreate().get();
		assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		shadowOf(activity).clickMenuItem(R.id.options);
		// Options is started for a result; that result is what makes MainActivity restart.
		ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(OptionsActivity.class.getName(), next.intent.getComponent().getClassName());
		OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class, next.intent).setup().get();
		((ListPreference) options.findPreference("language")).setValue("es");
		assertTrue(options.isFinishing());
		assertEquals("es", this.app.getLocale().getLanguage());
		assertEquals("Favoritos", this.app.getString(R.string.tab_favorites));
		// Delivering RESULT_OK makes MainActivity finish and start a fresh MainActivity, whose
		// tabs use the new strings.
		shadowOf(activity).receiveResult(next.intent, Activity.RESULT_OK, null);
		assertTrue(activity.isFinishing());
		Intent restart = started(activity);
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		activity = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
		assertEquals("Favoritos", activity.getSupportActionBar().getTabAt(1).getText());

		shadowOf(activity).clickMenuItem(R.id.options);
		options = Robolectric.buildActivity(OptionsActivity.class, started(activity)).setup().get();
		((ListPreference) options.findPreference("language")).setValue("");
		assertEquals("en", this.app.getLocale().getLanguage());
		assertEquals("Favorites", this.app.getString(R.string.tab_favorites));
	}

	/** Job 11: about shows the version; suggestion chooser has it in the subject; other apps only with a store app. */
	@Test
	public void about() {
		MainActivity activity = main();
		shadowOf(activity).clickMenuItem(R.id.about);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started(activity)).setup().get();
		// The shown version is 1.0, and the suggestion mail subject includes the same version.
		assertEquals(about.getString(R.string.app_name) + " 1.0", ((TextView) about.findViewById(R.id.aboutAppName)).getText().toString());
		about.findViewById(R.id.send_suggestion).performClick();
		Intent chooser = started(about);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Suggestion (1.0)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		about.findViewById(R.id.other_apps).performClick();
		// With no activity able to handle the store search intent, the click starts nothing.
		assertNull(started(about));
		Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:\"Sample Developer\""));
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "store.example";
		info.activityInfo.name = "Store";
		// Registering a handler for exactly this intent makes the second click start it with the
		// same data.
		shadowOf(about.getPackageManager()).addResolveInfoForIntent(store, info);
		about.findViewById(R.id.other_apps).performClick();
		assertEquals(store.getData(), started(about).getData());
	}

	/** Job 12: menu help opens HelpActivity with the help text. */
	@Test
	public void help() {
		MainActivity activity = main();
		shadowOf(activity).clickMenuItem(R.id.help);
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, started(activity)).setup().get();
		// The help text sits in the first child of a container that is the first child of the
		// content view.
		ViewGroup scroll = (ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(help.getString(R.string.help_text), ((TextView) scroll.getChildAt(0)).getText().toString());
	}

	/** Job 13: unpaid purchase toasts and stays free; a purchase makes premium and drops the ad and the menu item. */
	@Test
	public void removeAds() {
		MainActivity activity = main();
		ViewGroup ads = (ViewGroup) activity.findViewById(R.id.ad_layout);
		// While the app is free, the buy_pro item exists and ad_layout holds one banner.
		assertNotNull(menu(activity).findItem(R.id.buy_pro));
		shadowOf(activity).clickMenuItem(R.id.buy_pro);
		// With no purchase queued, buying fails: an error toast appears, premium stays off and the
		// banner remains.
		assertEquals(activity.getString(R.string.error_market_failed), toast());
		assertFalse(this.app.isPremium());
		assertEquals(1, ads.getChildCount());
		// Once a remove_ads purchase is queued, the same menu click turns premium on and empties
		// ad_layout at once.
		IabHelper.setNextPurchase(new Purchase("remove_ads", "order-1"));
		shadowOf(activity).clickMenuItem(R.id.buy_pro);
		assertTrue(this.app.isPremium());
		assertEquals(0, ads.getChildCount());
		// A new launch in premium mode must show no buy_pro item and add no banner.
		activity = main();
		assertNull(menu(activity).findItem(R.id.buy_pro));
		assertEquals(0, ((ViewGroup) activity.findViewById(R.id.ad_layout)).getChildCount());
	}

	/** Job 22: the volume bar sets the music stream; the ad banner shows in ad_layout. */
	@Test
	public void volumeAndAds() {
		MainActivity activity = main();
		AudioManager audio = (AudioManager) this.app.getSystemService(Context.AUDIO_SERVICE);
		SeekBar bar = (SeekBar) activity.findViewById(R.id.volume_bar);
		// The bar's maximum equals the stream's maximum. One DPAD_RIGHT press moves the progress
		// from 5 to 6, and the music stream follows.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
		assertEquals(5, bar.getProgress());
		bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		ViewGroup ads = (ViewGroup) activity.findViewById(R.id.ad_layout);
		assertEquals(1, ads.getChildCount());
		assertEquals(View.VISIBLE, ads.getChildAt(0).getVisibility());
	}

	/** Rule: a fresh install keeps the defaults; a legacy file that has run once gives its favourites and tab; no key, no premium. */
	@Test
	public void legacyMigration() {
		// Fresh install: no favourites, the all_sounds tab, not yet run once, and is_premium
		// either absent or false.
		assertTrue(this.app.getFavorites().isEmpty());
		assertEquals("all_sounds", this.app.getLastTab());
		assertFalse(this.app.hasRunOnce());
		assertFalse(this.prefs.getBoolean("is_premium", true));
		// Writes the legacy file cat.ereza.apm with hasRunOnce set, favourites in the order 1 then
		// 0, and inFavorites set. The default prefs are then cleared, so onCreate() can only get
		// these values from the legacy file.
		this.app.getSharedPreferences("cat.ereza.apm", Context.MODE_PRIVATE).edit().putBoolean("hasRunOnce", true)
				.putString("favorites", sound(1).getName() + ";" + sound(0).getName()).putBoolean("inFavorites", true).commit();
		this.prefs.edit().clear().commit();
		this.app.onCreate();
		// Favourites come back sorted into sound order (0 then 1), inFavorites turns into the
		// favorites tab, and no premium is granted.
		assertEquals(Arrays.asList(sound(0), sound(1)), this.app.getFavorites());
		assertEquals("favorites", this.app.getLastTab());
		assertTrue(this.app.hasRunOnce());
		assertFalse(this.prefs.getBoolean("is_premium", true));
	}

	/** Rule: favourites stay in sound order without duplicates, also when read back from the store. */
	@Test
	public void favouritesSortedWithoutDuplicates() {
		// Adding sounds 3, 1 and 3 gives [1, 3], sorted and without duplicates. Reloading through
		// onCreate() yields the same list.
		this.app.addToFavorites(sound(3));
		this.app.addToFavorites(sound(1));
		this.app.addToFavorites(sound(3));
		assertEquals(Arrays.asList(sound(1), sound(3)), this.app.getFavorites());
		this.app.onCreate();
		assertEquals(Arrays.asList(sound(1), sound(3)), this.app.getFavorites());
	}

	/** Rule: findSoundById finds a sound by its name string and falls back to the last sound. */
	@Test
	public void findSoundById() {
		List<Sound> all = this.app.getSoundsEnum();
		// The lookup uses the sound's name string resource id; an unknown id such as -1 returns
		// the last sound.
		assertSame(sound(5), this.app.findSoundById(sound(5).getNameString()));
		assertSame(all.get(all.size() - 1), this.app.findSoundById(-1));
	}
}
