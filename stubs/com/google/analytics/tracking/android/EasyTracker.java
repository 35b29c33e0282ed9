// Stand-in for Google Analytics v2 EasyTracker: holds the context and the one Tracker.
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker {

	private static final EasyTracker instance = new EasyTracker();
	private static final Tracker tracker = new Tracker();
	private Context context;

	public static EasyTracker getInstance() {
		return instance;
	}

	public void setContext(Context context) {
		// Only stores the context, whereas Google Analytics v2 also loads tracker settings from
		// it.
		this.context = context;
	}

	public static Tracker getTracker() {
		return tracker;
	}
}
