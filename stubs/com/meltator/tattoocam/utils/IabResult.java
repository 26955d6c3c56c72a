/*
 * Stand-in for the billing helper's result: a response code, zero for success.
 */
package com.meltator.tattoocam.utils;

public class IabResult {
	private final int mResponse;

	public IabResult(int response) {
		mResponse = response;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
