/* Stand-in for the Facebook SDK's AccessToken: the current token is kept in preferences, as the SDK caches it. */
package com.facebook;

import android.content.SharedPreferences;

public class AccessToken {
	private static final String CURRENT = "current";
	private final String token;

	public AccessToken(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}

	public static AccessToken getCurrentAccessToken() {
		String token = preferences().getString(CURRENT, null);
		return token == null ? null : new AccessToken(token);
	}

	public static void setCurrentAccessToken(AccessToken accessToken) {
		SharedPreferences.Editor editor = preferences().edit();
		if (accessToken == null)
			editor.remove(CURRENT);
		else
			editor.putString(CURRENT, accessToken.getToken());
		editor.commit();
	}

	private static SharedPreferences preferences() {
		return FacebookSdk.getApplicationContext().getSharedPreferences("com.facebook.AccessTokenManager", 0);
	}
}
