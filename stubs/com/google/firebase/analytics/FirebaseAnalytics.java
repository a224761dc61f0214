// Stand-in for Firebase Analytics: accepts screens and events and sends nothing.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {
	private static final FirebaseAnalytics instance = new FirebaseAnalytics();

	private FirebaseAnalytics() {}

	public static FirebaseAnalytics getInstance(Context context) { return instance; }

	public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {}

	public void logEvent(String name, Bundle params) {}
}
