package com.syririo.karaokegallery.purchase.uitl;

/* Outcome of a billing call of the IabHelper stand-in: response 0 is success. */
public class IabResult {
	private int response;
	private String message;

	IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return message + " (response " + response + ")";
	}
}
