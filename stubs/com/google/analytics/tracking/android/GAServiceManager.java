// Stand-in for Google Analytics v2 GAServiceManager: dispatch() sends the pending hits to the log.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;

public class GAServiceManager {

	private static final GAServiceManager instance = new GAServiceManager();

	public static GAServiceManager getInstance() {
		return instance;
	}

	public void dispatch() {
		synchronized (Tracker.class) {
			for (Map<String, String> hit : Tracker.hits) {
				Log.i("GAV2", hit.toString());
			}
			Tracker.hits.clear();
		}
	}
}
