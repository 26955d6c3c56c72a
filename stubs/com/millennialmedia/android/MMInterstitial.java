/*
 * Stand-in for Millennial Media's full-screen ad: it fetches and displays nothing.
 */
package com.millennialmedia.android;

import android.content.Context;

public class MMInterstitial {

	public MMInterstitial(Context context) {
	}

	public void setApid(String apid) {
	}

	public void fetch() {
	}

	public void display() {
	}
}
