/*
 * Stand-in for the Facebook SDK's LoginManager. No Facebook service is reachable here: a login asks
 * the user to sign in as this device's stand-in Facebook account and returns that account's token
 * through the CallbackManager, as the SDK's login screen returns its result.
 */
package com.facebook.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {
	private static final int LOGIN_REQUEST_CODE = 0xface;
	private static final LoginManager instance = new LoginManager();

	private CallbackManager callbackManager;

	public static LoginManager getInstance() {
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		this.callbackManager = callbackManager;
		callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.Callback() {
			public void onActivityResult(int resultCode, Intent data) {
				if (resultCode == Activity.RESULT_OK) {
					AccessToken.setCurrentAccessToken(new AccessToken(data.getStringExtra("token")));
					callback.onSuccess(new LoginResult());
				} else {
					callback.onCancel();
				}
			}
		});
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		final String token = standInAccountToken(activity);
		new AlertDialog.Builder(activity)
				.setTitle("Facebook")
				.setMessage("Log in as this device's stand-in Facebook user and allow "
						+ TextUtils.join(", ", permissions) + "?")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						deliver(Activity.RESULT_OK, new Intent().putExtra("token", token));
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						deliver(Activity.RESULT_CANCELED, null);
					}
				})
				.show();
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}

	private void deliver(int resultCode, Intent data) {
		if (callbackManager != null)
			callbackManager.onActivityResult(LOGIN_REQUEST_CODE, resultCode, data);
	}

	// The stand-in account is made once per device; its token stays the same.
	private static String standInAccountToken(Activity activity) {
		SharedPreferences pref = activity.getSharedPreferences("com.facebook.login.StandInAccount", 0);
		String token = pref.getString("token", "");
		if (token.isEmpty()) {
			token = "facebook-" + UUID.randomUUID();
			pref.edit().putString("token", token).commit();
		}
		return token;
	}
}
