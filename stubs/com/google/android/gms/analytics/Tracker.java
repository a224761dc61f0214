// Stand-in for Google Analytics v4's Tracker: accepts hits and sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
	Tracker() {}

	public void enableAdvertisingIdCollection(boolean enabled) {}

	public void setScreenName(String screenName) {}

	public void send(Map<String, String> params) {}
}
