package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Google Mobile Ads interstitial (no ad network here): no ad ever loads, and show()
 * shows nothing. setLoaded is for a test's own call only.
 */
public class InterstitialAd {
	boolean loaded = false;

	public InterstitialAd(Context context) {}

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public void show() {
		Log.d("InterstitialAd", "show: no ad in this stand-in");
	}
}
