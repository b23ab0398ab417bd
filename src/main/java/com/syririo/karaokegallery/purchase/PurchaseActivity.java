/*
 * Screen that offers the yearly subscription and a link for managing it in the Play Store. Tapping
 * subscribe first checks for a login token; without one it opens LoginActivity for a result, and
 * an OK result then starts the purchase through GooglePlayPurchase. Both the startup inventory
 * query and a finished purchase end in saveSubscriptionInfo, which POSTs the date, account, token
 * and flag to the profile endpoint. A finished purchase also disables ads.
 */
package com.syririo.karaokegallery.purchase;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import org.json.JSONObject;
import com.syririo.common.BaseActivity;
import com.syririo.common.GoogleAdmob;
import com.syririo.karaokegallery.R;
import com.syririo.karaokegallery.login.LoginActivity;
import com.syririo.karaokegallery.login.LoginTokenUtil;
import com.syririo.karaokegallery.network.EndPointInformation;
import com.syririo.karaokegallery.network.HttpRequestTask;
import com.syririo.karaokegallery.network.ServerResponseCode;

public class PurchaseActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = "PurchaseActivity";

	/**
	 * Its value, 1001, equals GooglePlayPurchase.SUBSCRIBE_REQUEST, so results from login and from
	 * the purchase flow both reach the same branch in onActivityResult.
	 */
	private static final int REQUEST_CODE_PURCHASE_LOGIIN = 1001;

	GooglePlayPurchase gPurchase = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchase_activity);

		findViewById(R.id.subscribe_yearly_btn).setOnClickListener(this);
		findViewById(R.id.cancel_btn).setOnClickListener(this);

		// Building this starts billing setup and an inventory query, so each time the screen
		// opens, any existing purchase is posted to the server.
		gPurchase = new GooglePlayPurchase(this,
				new GooglePlayPurchase.OnSubscriptionListener() {
					@Override
					public void OnSubscriptionFinished(boolean isSuccess,
							SubscriptionStatus state) {
						// Failures and a null status are ignored, so nothing is saved and ads stay
						// on.
						if (isSuccess && state != null) {
							GoogleAdmob.disableAds();
							saveSubscriptionInfo(state.getSubscribeTime(),
									state.isSubscribed());
						}
					}

					@Override
					public void OnQueryInventoryFinished(boolean isSuccess,
							SubscriptionStatus state) {
						if (isSuccess && state != null) {
							saveSubscriptionInfo(state.getSubscribeTime(),
									state.isSubscribed());
						}
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK, such as a cancelled login or purchase, never reach the
		// helper or super.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_PURCHASE_LOGIIN) {
				Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode
						+ "," + data);

				// When the helper is null the result is dropped and subscribe below is not
				// reached.
				if (gPurchase.isPurchaseProcessing())
					return;

				// Pass on the activity result to the helper for handling
				if (!gPurchase.isHandled(requestCode, resultCode, data)) {
					// not handled, so handle it ourselves
					super.onActivityResult(requestCode, resultCode, data);
				} else {
					Log.d(TAG, "onActivityResult handled by IABUtil.");
				}
			}
			// Any OK result with code 1001 calls subscribe here; this is how a successful login
			// continues into the purchase flow.
			if (requestCode == REQUEST_CODE_PURCHASE_LOGIIN)
				gPurchase.subscribe();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.subscribe_yearly_btn:
			subscribe();
			break;
		case R.id.cancel_btn:
			// The market: scheme opens the Play Store app; if no app handles it,
			// ActivityNotFoundException falls back to the web page.
			final String appPackageName = this.getPackageName();
			try {
				startActivityForResult(
						new Intent(Intent.ACTION_VIEW, Uri
								.parse("market://details?id=" + appPackageName)),
						GooglePlayPurchase.CANCEL_SUBSCRIBE_REQUEST);
			} catch (ActivityNotFoundException anfe) {
				startActivityForResult(
						new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("https://play.google.com/store/apps/details?id="
										+ appPackageName)),
						GooglePlayPurchase.CANCEL_SUBSCRIBE_REQUEST);
			}
			break;
		default:
			break;
		}
	}

	private void subscribe() {
		String loginToken = LoginTokenUtil.getLoginToken(this);

		// A null token and an empty token both count as not logged in.
		if (loginToken == null || loginToken.equals("")) {
			Toast.makeText(this, R.string.purchase_login_warning,
					Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(this, LoginActivity.class);

			startActivityForResult(intent, REQUEST_CODE_PURCHASE_LOGIIN);
		} else {
			gPurchase.subscribe();
		}
	}

	/**
	 * subscriptionDateCode is the purchase time from the billing Purchase. If building the JSON
	 * throws, nothing is sent.
	 */
	void saveSubscriptionInfo(long subscriptionDateCode, boolean isSubscribed) {
		JSONObject json = null;
		String subscriptionAccount = LoginTokenUtil
				.getCurrentGoogleAccount(this);
		String ektToken = LoginTokenUtil.get8dudeToken(this);
		try {
			json = new JSONObject();
			json.put("8dudeToken", ektToken);
			json.put("subscriptionDate", subscriptionDateCode);
			json.put("subscriptionAccount", subscriptionAccount);
			json.put("subscribed", isSubscribed);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		HttpRequestTask hr = new HttpRequestTask(this);
		hr.addListener(new POSTRequestListener());
		hr.setTaskProperty(json.toString(), "POST");
		hr.execute(EndPointInformation.getProfilePostUrl());
	}

	class POSTRequestListener implements HttpRequestTask.HttpRequestTaskListener {
		@Override
		public void ServerResponse(String str) {
			// Only a code that differs from PROFILE_POST_SUCCESS shows the server's message;
			// unparsable bodies or missing keys just print a stack trace.
			try {
				JSONObject jsonResponse = new JSONObject(str);
				String code = jsonResponse.getString("code");
				if (!code.equals(ServerResponseCode.PROFILE_POST_SUCCESS)) {
					String message = jsonResponse.getString("message");
					Toast.makeText(PurchaseActivity.this, message,
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
