package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the ads and analytics SDK's agent, which is not served. It keeps nothing: sessions
 * and events are only logged under the tag "FLURRY", and the banner catalogue is an AppCircle
 * stand-in.
 */
public class FlurryAgent {
	static final String TAG = "FLURRY";
	private static final AppCircle appCircle = new AppCircle();

	public static void setCatalogIntentName(String intentName) {
		Log.d(TAG, "catalog intent " + intentName);
	}

	public static void enableAppCircle() {
		Log.d(TAG, "app circle enabled");
	}

	public static AppCircle getAppCircle() {
		return appCircle;
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "session started");
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "session ended");
	}

	public static void logEvent(String event, Map<String, String> parameters) {
		Log.d(TAG, "event " + event + " " + parameters);
	}
}
