package com.beltator.ramayanvideostories.utilities;

import android.util.Log;

/**
 * The app's one log call: every message goes to logcat under a single tag.
 */
public class MLog {
	public static final String TAG = "RamayanVideoStories";

	public static void log(String message) {
		Log.d(TAG, String.valueOf(message));
	}
}
