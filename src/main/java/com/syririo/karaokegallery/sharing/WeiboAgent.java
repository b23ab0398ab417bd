/*
 * Gets a Weibo token and then acts on it according to the mode. authorize reuses the token
 * AccessTokenKeeper holds. Otherwise, once the user confirms a dialog, it builds a token from the
 * per-device id that AccessTokenKeeper.standInAccount makes once, and keeps it. Either way,
 * authorized picks the next step. The sign-in path posts the token to the server's register
 * endpoint and stores the server's login token when that succeeds.
 */
package com.syririo.karaokegallery.sharing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.widget.Toast;

import org.json.JSONObject;

import com.syririo.karaokegallery.R;
import com.syririo.karaokegallery.login.LoginTokenUtil;
import com.syririo.karaokegallery.model.UploadItem;
import com.syririo.karaokegallery.network.EndPointInformation;
import com.syririo.karaokegallery.network.HttpRequestTask;
import com.syririo.karaokegallery.network.ServerResponseCode;

/*
 * Weibo sign-in and sharing. No Weibo service is reachable here: authorizing asks the user to sign
 * in as this device's stand-in Weibo account, whose token AccessTokenKeeper keeps. Then, in login
 * mode, "token" hands {weiboToken, expires_in, uid} to the receiver (code 1) and "code" signs in
 * to the server itself; otherwise the song is shown as the status to post, sent or cancelled.
 */
public class WeiboAgent {
	private Context ctx;
	private UploadItem upItem;
	/**
	 * Read only in login mode: "token" hands the token back, and any other value signs in with it.
	 * It must not be null in login mode.
	 */
	private String responseType;
	private boolean loginMode;
	private ResultReceiver receiver;

	public WeiboAgent(Context ctx, UploadItem upItem, String responseType, boolean loginMode, ResultReceiver receiver) {
		this.ctx = ctx;
		this.upItem = upItem;
		this.responseType = responseType;
		this.loginMode = loginMode;
		this.receiver = receiver;
	}

	/**
	 * A kept token is used without asking the user again, and its expires_in is not checked here.
	 */
	public void authorize() {
		Bundle token = AccessTokenKeeper.read(ctx);
		if (token != null) {
			authorized(token);
			return;
		}
		new AlertDialog.Builder(ctx)
				.setTitle(R.string.sina_weibo)
				.setMessage(ctx.getString(R.string.standin_signin, ctx.getString(R.string.sina_weibo)))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The id is the same on every call on this device, so the token string
						// stays the same after AccessTokenKeeper.clear and a new sign-in.
						String uid = AccessTokenKeeper.standInAccount(ctx, "weibo");
						Bundle token = new Bundle();
						token.putString("weiboToken", "weibo-" + uid);
						token.putString("expires_in", "2592000");
						token.putString("uid", uid);
						// Kept before use, so the next authorize skips the dialog.
						AccessTokenKeeper.keep(ctx, token);
						authorized(token);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * Example: loginMode true with "token" sends code 1 with the token bundle, and loginMode true
	 * with "code" calls signIn. loginMode false posts the status whatever responseType holds.
	 */
	private void authorized(Bundle token) {
		if (!loginMode)
			postStatus();
		else if (responseType.equals("token"))
			receiver.send(1, token);
		else
			signIn(token);
	}

	private void postStatus() {
		new AlertDialog.Builder(ctx)
				.setTitle(R.string.sina_weibo)
				.setMessage(upItem.songName + " " + upItem.sharedUrl)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Toast.makeText(ctx, R.string.errcode_success, Toast.LENGTH_SHORT).show();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Toast.makeText(ctx, R.string.errcode_cancel, Toast.LENGTH_SHORT).show();
					}
				})
				.show();
	}

	/**
	 * Sends {weiboToken, uid, regType "weibo"} as a POST body; the server's signed-in code and its
	 * signed-up code both count as success.
	 */
	private void signIn(Bundle token) {
		try {
			JSONObject json = new JSONObject();
			json.put("weiboToken", token.getString("weiboToken"));
			json.put("uid", token.getString("uid"));
			json.put("regType", "weibo");

			HttpRequestTask hr = new HttpRequestTask(ctx);
			hr.addListener(new HttpRequestTask.HttpRequestTaskListener() {
				public void ServerResponse(String response) {
					if (HttpRequestTask.hasExpectedStatusCode(response, ServerResponseCode.SIGNIN_POST_SUCCESS)
							|| HttpRequestTask.hasExpectedStatusCode(response, ServerResponseCode.SIGNUP_POST_SUCCESS)) {
						LoginTokenUtil.saveAccessToken(ctx, response);
						// This path sends code 1 with no data, while the token path sends the
						// bundle, so a receiver handling code 1 must accept a null bundle.
						receiver.send(1, null);
					} else {
						// Failure only shows a toast with the server's message; the receiver hears
						// nothing.
						Toast.makeText(ctx, ctx.getString(R.string.login_signin_failed) + ", "
								+ HttpRequestTask.getMessageFromServer(response), Toast.LENGTH_SHORT).show();
					}
				}
			});
			hr.setTaskProperty(json.toString(), "POST");
			hr.execute(EndPointInformation.ENDPOINT_URL_USER_REGISTER);
		} catch (Exception e) {
			// An exception while building or starting the request is only printed: no request is
			// made, and there is no toast or receiver call.
			e.printStackTrace();
		}
	}
}
