package com.syririo.karaokegallery.sharing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.syririo.karaokegallery.R;

/*
 * Google sign-in. No Google service is reachable here: auth() asks the user to sign in as this
 * device's stand-in Google account and hands its token to the receiver (code 3, "google_token").
 */
public class GoogleOauth2 {
	private Activity activity;
	private ResultReceiver receiver;

	public GoogleOauth2(Activity activity, ResultReceiver receiver) {
		this.activity = activity;
		this.receiver = receiver;
	}

	public void auth() {
		new AlertDialog.Builder(activity)
				.setTitle("Google")
				.setMessage(activity.getString(R.string.standin_signin, "Google"))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Bundle data = new Bundle();
						data.putString("google_token", "google-" + AccessTokenKeeper.standInAccount(activity, "google"));
						receiver.send(3, data);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
