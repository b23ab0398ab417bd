/*
 * Wraps an IabHelper around one yearly subscription product. The constructor starts billing setup,
 * and when setup succeeds it queries the inventory; querySubscriptionStatus runs that same query
 * on demand. Results come back through the two listener fields, which turn them into a
 * SubscriptionStatus and pass it to the OnSubscriptionListener given at construction. subscribe
 * launches the purchase flow from the Context, so that Context must be an Activity, and its
 * onActivityResult must forward results through isHandled so the helper can finish the flow.
 * Errors and confirmations appear as alert dialogs built on the same Context.
 */
package com.syririo.karaokegallery.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.syririo.karaokegallery.purchase.uitl.IabHelper;
import com.syririo.karaokegallery.purchase.uitl.IabResult;
import com.syririo.karaokegallery.purchase.uitl.Inventory;
import com.syririo.karaokegallery.purchase.uitl.Purchase;

public class GooglePlayPurchase {
	private static final String TAG = "GooglePlayPurchase";
	
	/**
	 * Request code given to launchPurchaseFlow; the activity result carrying this code is the one
	 * the hosting Activity must pass to isHandled.
	 */
	public static final int SUBSCRIBE_REQUEST = 1001;
	/**
	 * Not used by the billing helper; PurchaseActivity uses it only when it opens the store page.
	 */
	public static final int CANCEL_SUBSCRIBE_REQUEST = 1002;
	
	/**
	 * Compared with Purchase.getPurchaseState(); only state 0 makes isSubscribed true.
	 */
	private static final int PURCHASE_STATE_PURCHASED = 0;
	private static final int PURCHASE_STATE_CANCELED = 1;
	private static final int PURCHASE_STATE_REFUNDED = 2;
	/**
	 * Default used when the inventory holds no purchase for the product, so isSubscribed stays
	 * false.
	 */
	private static final int PURCHASE_STATE_UNUSED = 3;

	// Product id of the yearly subscription on Google Play.
	private static final String DUDE8_YEARLY_FEE = "8dudeyearlyfee";
	
	// App's public key. It is used for checking the
	// authenticity of the signature block.
	private static final String PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	
	/**
	 * isPurchaseProcessing returns true only while this is null, and every callback returns early
	 * in that case.
	 */
	private IabHelper mHelper = null;
	private Context context = null;
	private OnSubscriptionListener listener = null;
	
	/**
	 * On failure both callbacks get a null status; OnQueryInventoryFinished also gets null on
	 * success when no purchase for the product exists.
	 */
	public interface OnSubscriptionListener {
		void OnSubscriptionFinished(boolean isSuccess, SubscriptionStatus state);
		void OnQueryInventoryFinished(boolean isSuccess, SubscriptionStatus state);
	}
	
	public GooglePlayPurchase(Context ctx, OnSubscriptionListener cb) {
		context = ctx;
		listener = cb;
		
		mHelper = new IabHelper(ctx, PUBLIC_KEY);
		mHelper.enableDebugLogging(true);
		// Field initializers run before the constructor body, so mGotInventoryListener already
		// exists when this setup callback uses it.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					complain("Problem setting up in-app billing: " + result);
					return;
				}

				if (isPurchaseProcessing())
					return;

				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
	}
	
	/**
	 * Maps the inventory to a status. For example, state 0 gives (time, true), state 1 gives
	 * (time, false), and no purchase gives (true, null).
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.i(TAG, "Query inventory finished.");
			if (isPurchaseProcessing())
				return;

			if (result.isFailure()) {
				listener.OnQueryInventoryFinished(false, null);
			} else {
				Log.i(TAG, "Query inventory was successful.");
				Purchase fee = inventory.getPurchase(DUDE8_YEARLY_FEE);
				int purchaseState = PURCHASE_STATE_UNUSED;
				if (fee != null) {
					purchaseState = fee.getPurchaseState();
					Log.i(TAG, fee.getOriginalJson());
				}
				
				boolean isSubscribed = fee != null &&
						purchaseState == PURCHASE_STATE_PURCHASED;
				
				if (fee != null) {
					listener.OnQueryInventoryFinished(true,
							new SubscriptionStatus(fee.getPurchaseTime(), isSubscribed));
				} else {
					listener.OnQueryInventoryFinished(true,	null);
				}
			}
		}
	};
	
    /**
     * A user cancel (-1005) returns without calling the listener. A success reports only when the
     * SKU matches the yearly product.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
    	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
    		Log.i(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
    		
    		if (isPurchaseProcessing())
    			return;

    		if (result.isFailure()) {
    			// -1005: the user cancelled the purchase flow
    			if (result.getResponse() != -1005) {
    				complain(" Error purchasing: " + result);
    				listener.OnSubscriptionFinished(false, null);
    			}
    			return;
    		}
    		
    		Log.i(TAG, "Purchase successful.");
    		if (purchase.getSku().equals(DUDE8_YEARLY_FEE)) {
    			Log.i(TAG, "8Dude service subscription purchased.");
    			alert("Thank you for subscribing 8dude service!");
    			listener.OnSubscriptionFinished(true,
    					new SubscriptionStatus(purchase.getPurchaseTime(), true));
    		}
    	}
    };
    
    public void querySubscriptionStatus() {
    	mHelper.queryInventoryAsync(mGotInventoryListener);
    }
    
    public void subscribe() {
    	if (!mHelper.subscriptionsSupported()) {
			complain("Subscriptions not supported on your device yet. Sorry!");
			return;
		}
		
		// While another helper operation runs, this tap only calls flagEndAsync and returns, so
		// the user has to tap again.
		if (mHelper.isAsyncInProgress()) {
			alert("Processing async with Google Play, please try again.");
			mHelper.flagEndAsync();
			return;
		}
		
		Log.d(TAG, "Launching purchase flow for 8dude service subscription.");
		String payload = "";
		// The cast fails if the Context is not an Activity; "subs" marks the item as a
		// subscription.
		mHelper.launchPurchaseFlow((Activity)context, DUDE8_YEARLY_FEE,
				"subs", SUBSCRIBE_REQUEST,
				mPurchaseFinishedListener, payload);
    }
    
    public boolean isPurchaseProcessing() {
    	return mHelper == null;
    }
    
    /**
     * Returns true when the helper took the result as its own; the caller must handle false
     * itself.
     */
    public boolean isHandled(int requestCode, int resultCode, Intent data) {
    	return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Logs at error level, then shows the same text in a dialog.
	 */
	void complain(String message) {
		Log.e(TAG, "**** Dude8: " + message);
		alert("Error: " + message);
	}

	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(context);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.i(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}
}
