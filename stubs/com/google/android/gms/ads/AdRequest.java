/*
 * Stand-in for Google Mobile Ads' ad request: built and handed on, it asks for nothing.
 */
package com.google.android.gms.ads;

public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
