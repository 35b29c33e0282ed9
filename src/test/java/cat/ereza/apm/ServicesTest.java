/*
 * Robolectric tests of the app features that reach outside the device: the Popular tab loading
 * ranked sounds from a local StandInServer, its error and empty branches, parsing of the popular
 * string, hits recorded by the analytics library's Tracker, and ACRA crash reports posted to the
 * same server. Each network test starts the server on port 80 with a counts file and a reports
 * folder from the TemporaryFolder, and stops it in finally so it is stopped even when an assertion
 * fails. popularTab switches tabs and waits on the background load through await, and then notice
 * or rows reads the outcome.
 */
package cat.ereza.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cat.ereza.apm.activities.MainActivity;
import cat.ereza.apm.helpers.Sound;
import cat.ereza.apm.util.Tracker;

import example.server.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.acra.ACRA;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	/**
	 * JUnit creates a fresh folder for each test and deletes it afterwards, so counts files and
	 * report folders never carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File counts(String lines) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), lines.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private StandInServer server(File counts) throws Exception {
		return StandInServer.start(80, counts, tmp.newFolder());
	}

	/** Waits (up to 10 s) for a background thread or AsyncTask to bring the condition about. */
	private static void await(Callable<Boolean> done) throws Exception {
		// The condition is checked before any wait, so a result that is already there returns at
		// once. Otherwise each round checks the 10 000 ms deadline, idles the main looper so
		// posted results get delivered, and sleeps 20 ms, which gives about 500 rounds at most.
		for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			TestSupport.idle();
		}
	}

	private static View popularTab(MainActivity activity) throws Exception {
		// Tab index 3 is the Popular tab, as the analytics test shows by its "Most popular tab"
		// view hit.
		activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(3));
		TestSupport.idle();
		final View view = MainActivity.fragPopular.getView();
		final TextView notice = (TextView) view.findViewById(R.id.popular_notice);
		// Either end state stops the wait: a shown list means success, and a notice that has left
		// the loading text means an error or an empty answer.
		await(() -> view.findViewById(R.id.list).getVisibility() == View.VISIBLE
				|| !notice.getText().toString().equals(activity.getString(R.string.loading)));
		return view;
	}

	private static String notice(View view) {
		assertEquals(View.VISIBLE, view.findViewById(R.id.popular_notice_layout).getVisibility());
		return ((TextView) view.findViewById(R.id.popular_notice)).getText().toString();
	}

	/** Rows of the popular list as "name: plays". */
	private static String rows(View view) {
		ListView list = (ListView) view.findViewById(R.id.list);
		assertEquals(View.VISIBLE, list.getVisibility());
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with a null convertView builds every row from the adapter, including rows
			// not laid out on screen.
			View row = list.getAdapter().getView(i, null, list);
			s.append(((TextView) row.findViewById(R.id.sound_text)).getText()).append(": ")
					.append(((TextView) row.findViewById(R.id.sound_plays)).getText()).append('\n');
		}
		return s.toString();
	}

	/** Job 6: the Popular tab shows the server's ranked sounds with their play counts. */
	@Test
	public void popularTabShowsRankedSounds() throws Exception {
		// The file lists 3 before 12, yet the expected rows put 12 first, and the names come back
		// capitalised, with spaces and a " plays" suffix.
		StandInServer server = server(counts("jo_crec_que_no_eh|3\nlos_fantasmas_existen|12\n"));
		try {
			View view = popularTab(TestSupport.launch());
			assertEquals("Los fantasmas existen: 12 plays\nJo crec que no eh: 3 plays\n", rows(view));
		} finally {
			server.stop();
		}
	}

	/** Job 6 error path: no server shows "could not load"; try again loads the list once it is up. */
	@Test
	public void popularFailureThenRetry() throws Exception {
		MainActivity activity = TestSupport.launch();
		final View view = popularTab(activity);
		assertEquals(activity.getString(R.string.could_not_load), notice(view));
		View retry = view.findViewById(R.id.try_again);
		assertEquals(View.VISIBLE, retry.getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.list).getVisibility());
		// The server starts only after the failure, so the list can appear only through the retry
		// click.
		StandInServer server = server(counts("aaaaanaaa|4\n"));
		try {
			retry.performClick();
			await(() -> view.findViewById(R.id.list).getVisibility() == View.VISIBLE);
			assertEquals("Aaaaanaaa: 4 plays\n", rows(view));
			assertEquals(View.GONE, view.findViewById(R.id.popular_notice_layout).getVisibility());
		} finally {
			server.stop();
		}
	}

	/** Job 6 branch: an answer with no counts shows "no popular yet" without a retry button. */
	@Test
	public void popularEmptyAnswer() throws Exception {
		// No line holds a "|" count, so the answer gives no popular sounds, and unlike the failure
		// case no retry is offered.
		StandInServer server = server(counts("no counts here\n"));
		try {
			MainActivity activity = TestSupport.launch();
			View view = popularTab(activity);
			assertEquals(activity.getString(R.string.no_popular_yet), notice(view));
			assertEquals(View.GONE, view.findViewById(R.id.try_again).getVisibility());
		} finally {
			server.stop();
		}
	}

	/** Sounds.setPopularSounds: "name|count;..." keeps the order, sets counts, skips unknown names. */
	@Test
	public void popularListParsing() {
		Sounds app = Sounds.getInstance();
		// Three entries give two sounds: not_a_sound is dropped along with its count 9, and the
		// other two keep their order and counts.
		app.setPopularSounds("los_fantasmas_existen|12;not_a_sound|9;aaaaanaaa|3");
		List<Sound> popular = app.getPopularSounds();
		assertEquals(2, popular.size());
		assertEquals("los_fantasmas_existen", popular.get(0).getName());
		assertEquals(12, popular.get(0).getNumPlays());
		assertEquals("aaaaanaaa", popular.get(1).getName());
		assertEquals(3, popular.get(1).getNumPlays());
		app.setPopularSounds("");
		assertTrue(app.getPopularSounds().isEmpty());
		app.setPopularSounds(null);
		assertTrue(app.getPopularSounds().isEmpty());
	}

	/**
	 * The fully qualified name reaches the analytics library's Tracker rather than the imported
	 * util.Tracker; the last hit is the newest, and an empty list makes this throw.
	 */
	private static Map<String, String> lastHit() {
		List<Map<String, String>> hits = com.google.analytics.tracking.android.Tracker.getHits();
		return hits.get(hits.size() - 1);
	}

	/** Job 21: tab views and a sound play reach the analytics tracker; terminating dispatches them. */
	@Test
	public void analyticsHits() {
		TestSupport.device();
		MainActivity activity = TestSupport.launch();
		activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(3));
		TestSupport.idle();
		assertEquals("{type=appview, screen=Main screen - Most popular tab}", lastHit().toString());
		activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(0));
		TestSupport.idle();
		assertEquals("{type=appview, screen=Main screen - All sounds tab}", lastHit().toString());
		GridView grid = (GridView) MainActivity.fragAllSounds.getView().findViewById(R.id.grid);
		shadowOf(grid).performItemClick(0);
		Sound first = Sounds.getInstance().getSoundsEnum().get(0);
		assertEquals("{type=event, category=Play sound, action=Normal sound, label=" + first.getName() + ", value=null}",
				lastHit().toString());
		Sounds.getInstance().onTerminate();
		assertTrue(com.google.analytics.tracking.android.Tracker.getHits().isEmpty());
	}

	/** util.Tracker: label falls back to action, then category; the same view twice in a row is sent once. */
	@Test
	public void trackerRules() {
		// The nanoTime prefix makes these names new, so the first trackView cannot match a view
		// that an earlier test left as the last one sent.
		String id = "T" + System.nanoTime();
		// With action and label null, both fall back to the category, so all three fields equal
		// id.
		Tracker.trackEvent(id, null, null);
		assertEquals("{type=event, category=" + id + ", action=" + id + ", label=" + id + ", value=null}", lastHit().toString());
		Tracker.trackEvent(id, "Act", null);
		assertEquals("{type=event, category=" + id + ", action=Act, label=Act, value=null}", lastHit().toString());
		int before = com.google.analytics.tracking.android.Tracker.getHits().size();
		Tracker.trackView(id + "a");
		// Of a, a, b, a only the second a is dropped, which gives 3 hits: a view equal to the one
		// just before it is skipped, but a comes back after b.
		Tracker.trackView(id + "a");
		Tracker.trackView(id + "b");
		Tracker.trackView(id + "a");
		List<Map<String, String>> hits = com.google.analytics.tracking.android.Tracker.getHits();
		assertEquals(before + 3, hits.size());
		assertEquals(id + "a", hits.get(before).get("screen"));
		assertEquals(id + "b", hits.get(before + 1).get("screen"));
		assertEquals(id + "a", hits.get(before + 2).get("screen"));
	}

	/** Job 23: ACRA starts with the app and a silent report reaches the report server as JSON. */
	@Test
	public void crashReportSent() throws Exception {
		assertNotNull(ACRA.getErrorReporter());
		StandInServer server = server(tmp.newFile());
		try {
			// The report arrives later, so the loop below polls the bodies the server has
			// received.
			ACRA.getErrorReporter().handleSilentException(new RuntimeException("test"));
			// A one-slot array lets the lambda store what it finds, since a lambda can only
			// capture effectively final locals.
			final JSONObject[] report = new JSONObject[1];
			await(() -> {
				// Every body is scanned, and only one whose stack trace starts with this exception
				// counts, so other reports are passed over.
				for (String body : server.getReports()) {
					JSONObject json = new JSONObject(body);
					if (json.getString("STACK_TRACE").startsWith("java.lang.RuntimeException: test")) report[0] = json;
				}
				return report[0] != null;
			});
			assertEquals("cat.ereza.apm", report[0].getString("PACKAGE_NAME"));
			assertTrue(report[0].getBoolean("IS_SILENT"));
		} finally {
			server.stop();
		}
	}
}
