/*
 * Stand-in for Google Mobile Ads' full-screen ad: it loads nothing, so it is never loaded and
 * never shows.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
	}

	public boolean isLoaded() {
		// Always false, unlike the real one once an ad loads.
		return false;
	}

	public void show() {
	}
}
