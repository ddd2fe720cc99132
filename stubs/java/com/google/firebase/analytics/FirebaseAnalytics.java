// Stand-in for Firebase Analytics (not served by any registry here): logs each event to logcat instead of sending it.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
	private static FirebaseAnalytics instance;

	private FirebaseAnalytics() {}

	/**
	 * The context goes unused here; the SDK builds its instance from the app's context.
	 */
	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (instance == null) instance = new FirebaseAnalytics();
		return instance;
	}

	public void logEvent(String name, Bundle params) {
		Log.d("FA", "Logging event: " + name + (params == null ? "" : " " + params));
	}

	public static class Event {
		public static final String SELECT_CONTENT = "select_content";
	}

	public static class Param {
		public static final String ITEM_CATEGORY = "item_category";
		public static final String ITEM_CATEGORY2 = "item_category2";
	}
}
