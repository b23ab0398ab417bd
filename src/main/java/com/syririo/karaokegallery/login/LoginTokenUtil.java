/*
 * Stores and reads the app's login token and third-party provider tokens in private
 * SharedPreferences. The app's own token lives in one fixed file. Each third-party token lives in
 * a file whose name the caller supplies, under the same key. The login token is saved as a JSON
 * string, and get8dudeToken and getTokenSubscribeValue parse fields back out of it. clear wipes
 * the main file and the sharing token together, and getCurrentGoogleAccount reads the device's
 * account list instead of preferences.
 */
package com.syririo.karaokegallery.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.syririo.karaokegallery.sharing.AccessTokenKeeper;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTokenUtil
{

	/**
	 * Name of the private file that holds the app's own login token; the third-party methods use
	 * caller-chosen file names instead.
	 */
	private static final String PREFERENCES_NAME = "8dude-android-login";

	public static final String validation_url = "https://www.songhub.example/ADMService/validate";
	public static final String loginHost = "www.songhub.example";
	public static String userPreferencesName = "";  // store the user's name, that is sign in through "facebook" or "google" or "weibo";

	/**
	 * Key used for every stored token, both in the main file and in each third-party preference
	 * file.
	 */
	public static final String TOKENNAME = "8dude-login-token";
	public static final String ThirdPartyTokenName = "8dude-3rdparty-token";

	public static void saveAccessToken(Context context, String token)
	{
		// Going through the application context makes every caller, whatever its activity, read
		// and write the same preference file.
		SharedPreferences pref = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(TOKENNAME, token);
		// commit writes synchronously, so a getLoginToken call right after returns the new value.
		editor.commit();
	}

	public static void clear(Context context)
	{
		SharedPreferences pref = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// Removes every key in the login file, not only the token.
		editor.clear();
		editor.commit();
		
		// also clear the access token kept for sharing;
		AccessTokenKeeper.clear(context);
	}

	public static String getLoginToken(Context context)
	{
		SharedPreferences pref = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Returns an empty string rather than null when nothing was saved, so callers test
		// isEmpty.
		String ret = pref.getString(TOKENNAME, "");
		return ret;
	}

	// ======================================================================================
	// get the 8dude token, see if the user has already  signed in
	public static String get8dudeToken(Context context)
	{
		// The stored token must be a JSON object with an "8dudeToken" field. For example,
		// '{"8dudeToken":"abc"}' yields "abc". A missing field or malformed JSON is printed and
		// yields "".
		String token = getLoginToken(context);
		String dude8token = "";
		if(token != null && !token.isEmpty())
		{
			try
			{
				JSONObject json = new JSONObject(token.trim());
				dude8token = json.getString("8dudeToken");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}  // if(token != null && !token.isEmpty())

		return dude8token;
	}

	public static void saveThirdPartyTokenAsLoginToken(Context ctx, String regtype, String token,
			String email, String regname)
	{
		// Builds a JSON object with four fields and saves it as the login token, replacing any
		// earlier one. It has no "8dudeToken" field, so get8dudeToken returns "" for it.
		JSONObject json = new JSONObject();
		try
		{
			json.put("regtype", regtype);
			json.put("authtoken", token);
			json.put("regname", regname);
			json.put("emaii", email);

			LoginTokenUtil.saveAccessToken(ctx, json.toString());
		}
		catch (JSONException e)
		{
			e.printStackTrace();

		}
	}

	public static void save3rdAccessToken(Context context, String token, String preferenceName)
	{
		// Uses the same key as the login token, but in a file named by the caller, so each
		// provider keeps its own token apart.
		SharedPreferences pref = context.getApplicationContext().getSharedPreferences(preferenceName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(TOKENNAME, token);
		editor.commit();
	}

	public static void clear3rdToken(Context context, String preferenceName)
	{
		SharedPreferences pref = context.getApplicationContext().getSharedPreferences(preferenceName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// Wipes the whole named file; the uid file, whose name is that name plus "uid", is
		// separate and stays untouched.
		editor.clear();
		editor.commit();
	}

	public static String get3rdAccessToken(Context context, String preferenceName)
	{
		SharedPreferences pref = context.getApplicationContext().getSharedPreferences(preferenceName,
				Context.MODE_PRIVATE);
		String ret = pref.getString(TOKENNAME, "");
		return ret;
	}

	public static void saveWeiboUid(Context context, String uid, String preferenceName)
	{
		// The uid has its own file named preferenceName + "uid", so "abc" maps to "abcuid".
		SharedPreferences pref = context.getApplicationContext().getSharedPreferences(
				preferenceName + "uid", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("uid", uid);
		editor.commit();
	}

	public static String getWeiboUid(Context context, String preferenceName)
	{
		SharedPreferences pref = context.getApplicationContext().getSharedPreferences(
				preferenceName + "uid", Context.MODE_PRIVATE);
		String beforeSignUid = pref.getString("uid", "");
		return beforeSignUid;
	}
	
	
	public static boolean getTokenSubscribeValue(Context context)
	{
		
		boolean value = false;
		String token = getLoginToken(context);
		if(token != null && !token.isEmpty())
		{
			try
			{
				JSONObject json = new JSONObject(token.trim());
				// optBoolean gives false when "subscribed" is absent or not a boolean; an empty or
				// unparsable token also leaves false.
				value = json.optBoolean("subscribed");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}  // if(token != null && !token.isEmpty())

		return value;
	}
	
	/* 
	 * 
	 * get current Android gmail account
	 * 
	 */
	public static String getCurrentGoogleAccount(Context ctx)
	{
		// Collects the names of all accounts of type "com.google" and returns the first one, or
		// null when the device has none.
		Account[] accounts = AccountManager.get(ctx).getAccountsByType("com.google");

		List<String> possibleEmails = new LinkedList<String>();
		for (Account account : accounts) {
			possibleEmails.add(account.name); // got all gmail accounts
		}

		// return the first gmail account;
		String gmail = null;
		if (!possibleEmails.isEmpty() && possibleEmails.get(0) != null) 
		{
			gmail = possibleEmails.get(0);
		}
		return gmail;
	}

}
