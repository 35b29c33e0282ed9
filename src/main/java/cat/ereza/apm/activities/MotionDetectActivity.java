/*
 * Shows a dark screen that plays the chosen sound when the accelerometer reports a shake, and
 * closes when touched. onCreate reads the sound and the repeat flag from the launching intent.
 * onResume registers the accelerometer listener, keeps the screen on and dims it after saving the
 * old brightness. onPause undoes all three. onSensorChanged samples at most every 100 ms and
 * starts playback through the shared Sounds instance. The played and repeat flags are carried
 * across recreation through the saved instance state.
 */
package cat.ereza.apm.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import cat.ereza.apm.R;
import cat.ereza.apm.Sounds;
import cat.ereza.apm.helpers.Sound;
import cat.ereza.apm.util.Tracker;

/**
 * This is the black screen that will be shown to the user for the same "Prank Mode".
 * 
 */
public class MotionDetectActivity extends Activity implements SensorEventListener {

	/**
	 * When true, every shake that arrives while nothing is playing starts the sound again;
	 * otherwise only the first one does.
	 */
	boolean repeat = false;
	/**
	 * Set once the sound has been started, so single mode does not play it a second time.
	 */
	boolean played = false;
	float oldBrightness;
	private SensorManager sensorMgr;
	/**
	 * Compared against the scaled speed computed in onSensorChanged, not against raw sensor
	 * values.
	 */
	private static final int SHAKE_THRESHOLD = 15;
	private long lastUpdate = -1;
	private float x, y, z;
	private float last_x, last_y, last_z;

	Sound currentSound;

	@Override
	@SuppressLint("InlinedApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		currentSound = (Sound) getIntent().getSerializableExtra("sound");
		repeat = getIntent().getBooleanExtra("repeat", false);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // Hide the title bar
        setContentView(R.layout.motion_black_screen); // Set the corresponding layout file

        View main = findViewById(R.id.motion_black_screen_main);
        main.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
        		// When the black screen is touched, close the activity
				Sounds.getInstance().stopPlaying();
				// The sound is stopped first so that it does not keep playing after the screen is
				// gone.
				finish();
			}
		});

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Enable "low profile" mode, for smaller battery draw - just for API11 and upper
			main.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Track view
		Tracker.trackView("Prank mode execute screen");
		// Register sensors
		sensorMgr = (SensorManager)getSystemService(SENSOR_SERVICE);
		boolean result = sensorMgr.registerListener(this, sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_NORMAL);

		// If accelerometer is not available, close the prank mode
		if (!result) {
			Toast.makeText(this, R.string.prank_not_available, Toast.LENGTH_SHORT).show();
			// finish does not return early, so the rest of onResume still runs; onPause later
			// restores what it changes.
			finish();
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Reduce screen brightness
		WindowManager.LayoutParams params = getWindow().getAttributes();
        // Saved on every resume so that onPause can put back the brightness the window had before
        // dimming.
        oldBrightness = params.screenBrightness;
		params.screenBrightness = 0.01f;
		getWindow().setAttributes(params);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// WE DON'T NEED TO IMPLEMENT THIS-BUT WE MUST WRITE AN EMPTY METHOD
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER){
			return;
		}

		long curTime = System.currentTimeMillis();
		// only allow one update every 100ms.
		if ((curTime - lastUpdate) > 100) {
			// On the first event lastUpdate is -1, so diffTime spans the whole clock value and
			// speed comes out near zero, while last_x, last_y and last_z get their first real
			// readings.
			long diffTime = (curTime - lastUpdate);
			lastUpdate = curTime;

			x = event.values[SensorManager.DATA_X];
			y = event.values[SensorManager.DATA_Y];
			z = event.values[SensorManager.DATA_Z];

			// The signed axis values are summed, so opposite changes on two axes cancel. For
			// example, sums differing by 0.2 over 120 ms give 0.2 / 120 * 10000 ≈ 16.7, which is
			// above 15 and counts as a shake.
			float speed = Math.abs(x+y+z - last_x - last_y - last_z) / diffTime * 10000;

			if (speed > SHAKE_THRESHOLD) {

				if (!Sounds.getInstance().isSoundBeingPlayed()) {
					if (!played || repeat) {
						Sounds.getInstance().playSong(currentSound.getSoundResource());
						played = true;
					}
					// In single mode, played is set just above, so the same event that starts the
					// sound also closes the screen.
					if (played && !repeat) {
						finish();
					}
				}
			}
			last_x = x;
			last_y = y;
			last_z = z;
		}

	}

	@Override
	protected void onPause() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = oldBrightness;
        getWindow().setAttributes(params);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The field is nulled so a second pause skips unregistering; onResume fetches the manager
		// again.
		if (sensorMgr != null) {
			sensorMgr.unregisterListener(this);
			sensorMgr = null;
		}

		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("played", played);
		outState.putBoolean("repeat", repeat);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		played = savedInstanceState.getBoolean("played");
		repeat = savedInstanceState.getBoolean("repeat");

		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the sound is stopped here; super still handles the key and closes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) { // Check if "return" button was pressed
			Sounds.getInstance().stopPlaying();
		}
		return super.onKeyDown(keyCode, event);
	}


}
