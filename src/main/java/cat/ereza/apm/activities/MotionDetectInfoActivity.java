package cat.ereza.apm.activities;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;

import cat.ereza.apm.R;
import cat.ereza.apm.Sounds;
import cat.ereza.apm.helpers.Sound;
import cat.ereza.apm.util.Tracker;

/**
 * This is the activity shown to the user when "Prank Mode" is selected from the menu.
 * 
 */
public class MotionDetectInfoActivity extends Activity {

	private long launchNanos = 0;
	/**
	 * Both fields are static, so the sound and the pending launch outlive a recreated instance,
	 * which posts the launch again for itself. The cancel and back paths reach them through the
	 * same fields.
	 */
	private static Sound currentSound;
	private static Handler motionLauncher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Let touches outside the window pass through, and get notified of them
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

		setContentView(R.layout.motion_detect); // Set the corresponding layout file
		
		if (savedInstanceState != null)
			launchNanos = savedInstanceState.getLong("launchMillis");
		if (launchNanos == 0)
			launchNanos = System.nanoTime();
		
		// The cancel button stops the sound and the pending launch
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Sounds.getInstance().stopPlaying();
				finish();
				// A null token removes every pending callback, including the delayed launch.
				if (motionLauncher != null)
					motionLauncher.removeCallbacksAndMessages(null);
			}
		});
		
		// The launch is posted on each creation, due 5000 ms after the first one. A recreated
		// instance drops the launch that the destroyed one posted, which would read that one's
		// checkbox and finish it instead of this screen.
		currentSound = (Sound) getIntent().getSerializableExtra("sound");
		if (savedInstanceState != null && motionLauncher != null)
			motionLauncher.removeCallbacksAndMessages(null);

		// This handler will execute the black screen after 5000ms
		motionLauncher = new Handler();
		// The checkbox is read when the runnable fires, so a change made during the 5000 ms
		// wait still counts.
		motionLauncher.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(MotionDetectInfoActivity.this, MotionDetectActivity.class);
				intent.putExtra("sound", currentSound);
				intent.putExtra("repeat", ((CheckBox)findViewById(R.id.repeat_checkbox)).isChecked());
				
				// Track prank mode execution
				Tracker.trackEvent(
			    		"Enter Prank Mode",
			    		((CheckBox)findViewById(R.id.repeat_checkbox)).isChecked() ? "Repeat sound" : "Single sound",
			    		currentSound.getName());
				startActivity(intent);
				// This screen closes once the black screen starts.
				finish();
			}
		}, 5000 - (System.nanoTime() - launchNanos) / 1000000);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Track view
		Tracker.trackView("Prank mode setup screen");
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Consume touches outside the window
		if (e.getAction() == MotionEvent.ACTION_OUTSIDE)
			return true;
		return super.onTouchEvent(e);
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
		outState.putLong("launchMillis", launchNanos);
    	super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	launchNanos = savedInstanceState.getLong("launchMillis");
    	super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Cancel the pending launch when the back button is pressed
     */
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        // Back cancels the pending launch. The default handling then closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && motionLauncher != null) // Check if "return" was pressed
        	motionLauncher.removeCallbacksAndMessages(null); // Cancel automatic mode selector
        					     
        return super.onKeyDown(keyCode, event);
    }
	
}
