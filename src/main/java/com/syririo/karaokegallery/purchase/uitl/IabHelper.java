package com.syririo.karaokegallery.purchase.uitl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/*
 * Stand-in for the Play Store in-app billing helper. No store is reachable here, so it answers
 * unpaid: setup succeeds, the inventory holds no purchase and a purchase flow ends unsuccessful.
 */
public class IabHelper {
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	private static final String TAG = "IabHelper";

	private Handler handler = new Handler(Looper.getMainLooper());
	private boolean debugLogging = false;
	private boolean setupDone = false;
	private boolean asyncInProgress = false;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	// The stand-in makes its own purchases, so there is no signature to check with the key.
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		handler.post(new Runnable() {
			public void run() {
				setupDone = true;
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful"));
			}
		});
	}

	public boolean subscriptionsSupported() {
		return setupDone;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		asyncInProgress = true;
		handler.post(new Runnable() {
			public void run() {
				asyncInProgress = false;
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful"), new Inventory());
			}
		});
	}

	public boolean isAsyncInProgress() {
		return asyncInProgress;
	}

	public void flagEndAsync() {
		asyncInProgress = false;
	}

	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		logDebug("Purchase of " + itemType + " " + sku + ": unpaid");
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
				"Billing unavailable, " + sku + " not paid"), null);
	}

	// The stand-in starts no purchase screen, so no activity result is its own.
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	private void logDebug(String msg) {
		if (debugLogging)
			Log.d(TAG, msg);
	}
}
