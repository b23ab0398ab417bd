/*
 * Shares an UploadItem's song name and link through a confirmation dialog after a Facebook login.
 * sharingWithNewLogin registers a callback on the shared callbackManager and then starts the
 * login. The login result reaches that callback only after the host activity passes its
 * onActivityResult arguments to onShareResult. A successful login opens the share dialog, and a
 * cancelled or failed login shows a toast instead.
 */
package com.syririo.karaokegallery.sharing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.syririo.karaokegallery.R;
import com.syririo.karaokegallery.model.UploadItem;

import java.util.Arrays;

/*
 * Shares a song link on Facebook. No Facebook service is reachable here: the share screen shows
 * the post and reports it sent or cancelled. Login goes through the Facebook SDK stand-in; its
 * results reach the agent through onShareResult.
 */
public class FacebookAgent {
	/**
	 * Created once for the class and shared by every login, so onShareResult reaches the callback
	 * whichever agent started the login.
	 */
	private static CallbackManager callbackManager = CallbackManager.Factory.create();

	/**
	 * Construction alone starts the login and the share that follows it, so nothing else needs to
	 * be called on the instance.
	 */
	public FacebookAgent(Context activity, UploadItem upItem) {
		sharingWithNewLogin(activity, upItem);
	}

	/**
	 * True whenever the SDK holds any current token; expiry is not checked here.
	 */
	public static boolean isValidAccessToken() {
		return AccessToken.getCurrentAccessToken() != null;
	}

	public static void shareSong(final Context activity, UploadItem upItem) {
		// OK and Cancel each show a toast, and closing the dialog any other way shows none.
		new AlertDialog.Builder(activity)
				.setTitle("Facebook")
				.setMessage(upItem.songName + "\n" + upItem.sharedUrl)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Toast.makeText(activity, R.string.errcode_success, Toast.LENGTH_SHORT).show();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Toast.makeText(activity, R.string.errcode_cancel, Toast.LENGTH_SHORT).show();
					}
				})
				.show();
	}

	/**
	 * The callback is registered before the login starts, so the result of this login finds it
	 * waiting.
	 */
	public static void sharingWithNewLogin(final Context activity, final UploadItem upItem) {
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			public void onSuccess(LoginResult result) {
				shareSong(activity, upItem);
			}

			public void onCancel() {
				Toast.makeText(activity, R.string.errcode_cancel, Toast.LENGTH_SHORT).show();
			}

			public void onError(FacebookException e) {
				Toast.makeText(activity, R.string.login_facebook_login_failed, Toast.LENGTH_SHORT).show();
			}
		});
		// The context must be an Activity; any other Context fails this cast with a
		// ClassCastException.
		LoginManager.getInstance().logInWithReadPermissions((Activity) activity, Arrays.asList("public_profile"));
	}

	/**
	 * Must be called from the host activity's onActivityResult, or the login callbacks never run.
	 */
	public static void onShareResult(int requestCode, int resultCode, Intent data) {
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
}
