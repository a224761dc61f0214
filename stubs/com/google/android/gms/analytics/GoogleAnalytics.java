// Stand-in for Google Analytics v4's GoogleAnalytics: hands out trackers that send nowhere.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
	private static final GoogleAnalytics instance = new GoogleAnalytics();

	private GoogleAnalytics() {}

	public static GoogleAnalytics getInstance(Context context) { return instance; }

	public Tracker newTracker(int configResId) { return new Tracker(); }
}
