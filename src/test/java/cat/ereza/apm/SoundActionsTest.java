/*
 * Robolectric tests of the long-press menu actions on the All sounds grid: setting ringtones,
 * sharing, opening a video, and prank mode, whose set-up screen counts down to a black screen that
 * plays the sound on an accelerometer shake. setUp launches MainActivity fresh. Each test picks
 * items through TestSupport.contextMenu and reads the started intents from the activity's shadow.
 * Store registers as the media and contacts providers the app writes to, and move feeds readings
 * to the sensor listeners. Looper time advances by idling for a duration, while the shake gate
 * reads the real clock.
 */
package cat.ereza.apm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;

import cat.ereza.apm.activities.MainActivity;
import cat.ereza.apm.activities.MotionDetectActivity;
import cat.ereza.apm.activities.MotionDetectInfoActivity;
import cat.ereza.apm.helpers.Sound;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SoundActionsTest {
	/**
	 * Kept so setsRingtones can recreate the screen in the middle of a pick and take the new
	 * instance.
	 */
	private ActivityController<MainActivity> launched;
	private MainActivity main;
	private GridView grid;
	/**
	 * Time of the last reading sent; it is 0 at first, so the first move never sleeps.
	 */
	private long lastReading;

	@Before
	public void setUp() {
		TestSupport.device();
		launched = TestSupport.launcher();
		main = launched.get();
		// Clears the intents queued during launch, so getNextStartedActivity returns only what the
		// test's own gestures started.
		shadowOf(main).clearNextStartedActivities();
		grid = (GridView) MainActivity.fragAllSounds.getView().findViewById(R.id.grid);
	}

	private Sound sound(int position) {
		return Sounds.getInstance().getSoundsEnum().get(position);
	}

	private byte[] rawBytes(Sound s) throws Exception {
		return Files.readAllBytes(Paths.get("src/main/res/raw/" + s.getName() + ".mp3"));
	}

	/** Job 14: phone, notification and alarm ringtones go to the media store and become the default; contact ringtone, also when the screen rotates during the pick. */
	@Test
	public void setsRingtones() throws Exception {
		// Registering Store under the media authority routes the app's inserts, updates and file
		// writes to it, where the asserts read them.
		Store media = Robolectric.setupContentProvider(Store.class, MediaStore.AUTHORITY);
		// The three arrays line up by index: cell i gets menu item items[i], should become the
		// default for types[i], and should have only flags[i] set.
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		int[] items = {R.string.menu_phone_ringtone, R.string.menu_notification_ringtone, R.string.menu_alarm_ringtone};
		String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
		for (int i = 0; i < 3; i++) {
			TestSupport.contextMenu(grid, i, items[i]);
			assertEquals(main.getString(R.string.ringtone_set), ShadowToast.getTextOfLatestToast());
			// The app's choice is read back as the system default for that type, which is a row
			// URI under the external audio content URI.
			Uri row = RingtoneManager.getActualDefaultRingtoneUri(main, types[i]);
			ContentValues values = media.rows.get(ContentUris.parseId(row));
			assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentUris.removeId(row));
			assertEquals(sound(i).getName() + ".mp3", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
			for (int f = 0; f < 3; f++) {
				assertEquals(f == i, values.getAsBoolean(flags[f]));
			}
			// The file behind the row, written through Store.openFile, must hold the sound's raw
			// mp3 bytes.
			assertArrayEquals(rawBytes(sound(i)), Files.readAllBytes(media.file(row).toPath()));
		}

		Store contacts = Robolectric.setupContentProvider(Store.class, ContactsContract.AUTHORITY);
		Uri contact = contacts.insert(ContactsContract.Contacts.CONTENT_URI, new ContentValues());
		TestSupport.contextMenu(grid, 3, R.string.menu_contact_ringtone);
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
		// Recreating before the result arrives models a rotation during the pick: the new activity
		// instance must still know that cell 3's sound was chosen.
		main = launched.recreate().get();
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
		assertEquals(main.getString(R.string.ringtone_set), ShadowToast.getTextOfLatestToast());
		// The contact's CUSTOM_RINGTONE holds the media row URI as a string, and its id leads back
		// to the media Store row and file.
		Uri ringtone = Uri.parse(contacts.rows.get(ContentUris.parseId(contact)).getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE));
		assertTrue(media.rows.get(ContentUris.parseId(ringtone)).getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
		assertArrayEquals(rawBytes(sound(3)), Files.readAllBytes(media.file(ringtone).toPath()));
	}

	/** Job 15: share sound offers a file with the sound's bytes; share link offers http://apm.example/<name>. */
	@Test
	public void sharesSoundAndLink() throws Exception {
		TestSupport.contextMenu(grid, 0, R.string.share_sound);
		Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The path of the stream Uri is read as a host file, and it must hold the same bytes as
		// the raw resource.
		assertArrayEquals(rawBytes(sound(0)), Files.readAllBytes(new File(stream.getPath()).toPath()));

		TestSupport.contextMenu(grid, 1, R.string.share_sound_link);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("http://apm.example/" + sound(1).getName(), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Job 16: show video opens the sound's video URL; the item is absent for a sound without one. */
	@Test
	public void showsVideoOnlyWhenThereIsOne() {
		TestSupport.contextMenu(grid, 0, R.string.menu_show_video);
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(sound(0).getVideoResource()), view.getData());

		// Cell 5's sound has no video, so its menu is checked for the item's absence, with the
		// favourite entry first.
		assertNull(sound(5).getVideoResource());
		grid.showContextMenuForChild(grid.getChildAt(5));
		TestSupport.idle();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals(main.getString(R.string.menu_add_favorite), items.getAdapter().getItem(0).toString());
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			assertFalse(items.getAdapter().getItem(i).toString().equals(main.getString(R.string.menu_show_video)));
		}
	}

	/** Context menu prank mode on a sound, repeat box set (after a rotation 2 s in, if asked), wait: the intent of the black screen. */
	private Intent prank(int position, boolean repeat, boolean rotate) {
		TestSupport.contextMenu(grid, position, R.string.menu_prank_mode);
		Intent info = shadowOf(main).getNextStartedActivity();
		assertEquals(MotionDetectInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(sound(position), info.getSerializableExtra("sound"));
		ActivityController<MotionDetectInfoActivity> shown = Robolectric.buildActivity(MotionDetectInfoActivity.class, info).setup();
		if (rotate) {
			// With rotate, 2 s pass before recreation, and the 5 s idle below then runs from the
			// recreated instance; get() afterwards returns that new instance.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			shown.recreate();
		}
		MotionDetectInfoActivity setup = shown.get();
		((CheckBox) setup.findViewById(R.id.repeat_checkbox)).setChecked(repeat);
		// Advancing the main looper 5 s ends the countdown, so the set-up screen finishes and
		// starts the black screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(setup.isFinishing());
		Intent black = shadowOf(setup).getNextStartedActivity();
		assertEquals(MotionDetectActivity.class.getName(), black.getComponent().getClassName());
		assertEquals(sound(position), black.getSerializableExtra("sound"));
		// The default is the opposite of the expected value, so a missing extra fails the check.
		assertEquals(repeat, black.getBooleanExtra("repeat", !repeat));
		return black;
	}

	private ShadowSensorManager sensors() {
		return shadowOf((SensorManager) main.getSystemService(Context.SENSOR_SERVICE));
	}

	/** An accelerometer reading. The app's 100 ms gate reads System.currentTimeMillis, real time under Robolectric: readings 101 ms apart. */
	private void move(float z) throws InterruptedException {
		Thread.sleep(Math.max(0, lastReading + 101 - System.currentTimeMillis()));
		// get(0) needs an accelerometer added to the shadow manager first, which the tests do
		// before moving.
		Sensor accelerometer = sensors().getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] {0, 0, z}).build());
		lastReading = System.currentTimeMillis();
	}

	/** Job 17: prank mode starts the black screen after 5 s, where a shake plays the sound once and closes; no accelerometer: toast, close. */
	@Test
	public void prankModePlaysOnShake() throws Exception {
		Intent black = prank(2, false, false);
		// Robolectric accepts a listener for a missing sensor; a device without accelerometer refuses it.
		sensors().setForceListenersToFail(true);
		MotionDetectActivity none = Robolectric.buildActivity(MotionDetectActivity.class, black).setup().get();
		assertEquals(main.getString(R.string.prank_not_available), ShadowToast.getTextOfLatestToast());
		assertTrue(none.isFinishing());

		sensors().setForceListenersToFail(false);
		sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		MotionDetectActivity screen = Robolectric.buildActivity(MotionDetectActivity.class, black).setup().get();
		// The 9.81 reading comes first, so the 25 that follows is a jump from rest.
		move(9.81f);
		move(25f);
		assertEquals(sound(2).getSoundResource(), TestSupport.playingSound());
		assertTrue(screen.isFinishing());
	}

	/** Prank rules: a rotation during the wait keeps the repeat choice and closes the screen shown; a small movement plays nothing; with repeat a shake while the sound plays is ignored, one after it ends plays again. */
	@Test
	public void prankShakeRules() throws Exception {
		sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		MotionDetectActivity screen = Robolectric.buildActivity(MotionDetectActivity.class, prank(1, true, true)).setup().get();
		// A change of 0.01 counts as no shake, so mediaPlayer stays null.
		move(9.81f);
		move(9.82f);
		assertNull(Sounds.getInstance().mediaPlayer);
		move(25f);
		MediaPlayer first = Sounds.getInstance().mediaPlayer;
		assertEquals(sound(1).getSoundResource(), TestSupport.playingSound());
		// A drop of 15.19 would be a shake, but the first sound is still playing, so the same
		// player stays.
		move(9.81f);
		assertSame(first, Sounds.getInstance().mediaPlayer);
		// device() gives every sound 1000 ms, so one second of looper time ends the first play.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(first.isPlaying());
		move(25f);
		assertNotSame(first, Sounds.getInstance().mediaPlayer);
		assertEquals(sound(1).getSoundResource(), TestSupport.playingSound());
		assertFalse(screen.isFinishing());
	}

	/** Prank rules: the cancel button and the back key on the set-up screen stop the pending launch. */
	@Test
	public void prankCancelAndBack() {
		TestSupport.contextMenu(grid, 0, R.string.menu_prank_mode);
		Intent info = shadowOf(main).getNextStartedActivity();
		MotionDetectInfoActivity setup = Robolectric.buildActivity(MotionDetectInfoActivity.class, info).setup().get();
		// Cancel is followed by the whole 5 s wait, so a missing started activity shows the
		// pending launch was dropped, not just delayed.
		setup.findViewById(R.id.cancel).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(setup.isFinishing());
		assertNull(shadowOf(setup).getNextStartedActivity());

		// A fresh set-up screen is built from the same intent; both key down and key up are sent,
		// as in a real back press.
		setup = Robolectric.buildActivity(MotionDetectInfoActivity.class, info).setup().get();
		setup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		setup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(setup.isFinishing());
		assertNull(shadowOf(setup).getNextStartedActivity());
	}

	/** A device's content store (media, contacts): rows by id, each with a file (host set-up). */
	public static class Store extends ContentProvider {
		/**
		 * Rows are keyed by id from 1 upward in insert order; nothing is ever removed, so size + 1
		 * is always a new id.
		 */
		final Map<Long, ContentValues> rows = new HashMap<>();

		File file(Uri uri) {
			// Files live in the app's cache dir, named by authority plus id, so media row 1 and
			// contacts row 1 get different files.
			return new File(RuntimeEnvironment.getApplication().getCacheDir(), uri.getAuthority() + ContentUris.parseId(uri));
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The values are copied, so later changes by the caller leave the stored row alone;
			// the id is the new size, for example 1 for the first insert.
			rows.put(rows.size() + 1L, new ContentValues(values));
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] args) {
			// The where clause and its args are ignored; only the URI's id picks the row, and 1 is
			// returned only when that row exists.
			ContentValues row = rows.get(ContentUris.parseId(uri));
			if (row != null) row.putAll(values);
			return row == null ? 0 : 1;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// The mode string, such as "r" or "w", is parsed into ParcelFileDescriptor flags on
			// the file for this URI.
			return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}
	}
}
