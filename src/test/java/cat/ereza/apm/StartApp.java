/*
 * Runs as a JUnit test but acts as a launcher. It puts the app on a 360x640 dp xhdpi screen with
 * native graphics, so drawing the window yields real pixels. After the screenshot it prints the
 * action bar title, the tab names and the first sound names.
 */
package cat.ereza.apm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import cat.ereza.apm.activities.MainActivity;

import example.server.StandInServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): the host's part of a launch. Starts the stand-in server, opens
 * MainActivity from a launcher intent, saves the screen to target/main-screen.png and prints it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		// Both paths are relative to the working directory: popular counts come from
		// stubs/popular.txt and crash reports go under target/reports.
		StandInServer server = StandInServer.start(80, new File("stubs/popular.txt"), new File("target/reports"));
		try {
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
			// Idling runs the work posted during start-up, so the screen is drawn in its settled
			// state.
			shadowOf(Looper.getMainLooper()).idle();
			View decor = activity.getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out size in pixels.
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			FileOutputStream out = new FileOutputStream("target/main-screen.png");
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Title: " + activity.getSupportActionBar().getTitle());
			for (int i = 0; i < activity.getSupportActionBar().getTabCount(); i++) {
				System.out.println("Tab: " + activity.getSupportActionBar().getTabAt(i).getText());
			}
			GridView grid = (GridView) MainActivity.fragAllSounds.getView().findViewById(R.id.grid);
			// Only laid-out cells are children, so this prints at most six, and fewer if fewer are
			// on screen.
			for (int i = 0; i < grid.getChildCount() && i < 6; i++) {
				System.out.println("Sound: " + ((TextView) grid.getChildAt(i).findViewById(R.id.sound_text)).getText());
			}
			System.out.println("Screenshot: target/main-screen.png");
		} finally {
			server.stop();
		}
	}
}
