/*
 * Shows the static help layout and reports a view of the help screen to Tracker every time the
 * activity comes to the foreground, not only when it is created.
 */
package cat.ereza.apm.activities;

import android.app.Activity;
import android.os.Bundle;

import cat.ereza.apm.R;
import cat.ereza.apm.util.Tracker;

/**
 * The Help activity: a page of usage hints, shown on the first run and from the menu.
 */
public class HelpActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
	}

	/** Tracking when resuming */
	@Override
	protected void onResume() {
		super.onResume();
		Tracker.trackView("Help screen");
	}
}
