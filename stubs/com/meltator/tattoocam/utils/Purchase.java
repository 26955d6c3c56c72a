/*
 * Stand-in for the billing helper's purchase record: the developer payload that the app checks.
 */
package com.meltator.tattoocam.utils;

public class Purchase {
	private final String mDeveloperPayload;

	public Purchase(String developerPayload) {
		mDeveloperPayload = developerPayload;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}
}
