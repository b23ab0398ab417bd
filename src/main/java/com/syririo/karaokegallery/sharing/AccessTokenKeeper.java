package com.syririo.karaokegallery.sharing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Map;
import java.util.UUID;

/*
 * Keeps the Weibo access token WeiboAgent was granted (weiboToken, expires_in, uid), and the
 * stand-in account each sign-in service hands out on this device: no Weibo or Google service is
 * reachable here, so their agents sign the user in as that account.
 */
public class AccessTokenKeeper {
	private static final String PREFERENCES_NAME = "weibo_access_token";

	public static void keep(Context context, Bundle token) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		for (String key : token.keySet())
			editor.putString(key, token.getString(key));
		editor.commit();
	}

	// the kept token, or null when there is none
	public static Bundle read(Context context) {
		Map<String, ?> kept = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getAll();
		if (kept.isEmpty())
			return null;
		Bundle token = new Bundle();
		for (Map.Entry<String, ?> e : kept.entrySet())
			token.putString(e.getKey(), (String) e.getValue());
		return token;
	}

	public static void clear(Context context) {
		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().clear().commit();
	}

	// id of this device's stand-in account for a service ("weibo", "google"), made once
	static String standInAccount(Context context, String service) {
		SharedPreferences pref = context.getSharedPreferences("standin_accounts", Context.MODE_PRIVATE);
		String id = pref.getString(service, "");
		if (id.isEmpty()) {
			id = UUID.randomUUID().toString();
			pref.edit().putString(service, id).commit();
		}
		return id;
	}
}
