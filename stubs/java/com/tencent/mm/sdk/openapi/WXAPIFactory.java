/*
 * Stand-in for the WeChat SDK's WXAPIFactory. No WeChat app is here, so the IWXAPI it makes plays
 * it: a message sent is shown for the user to send or cancel, and the answer is delivered to the
 * app's <package>.wxapi.WXEntryActivity, as WeChat delivers it.
 */
package com.tencent.mm.sdk.openapi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class WXAPIFactory {
	private static final String EXTRA_ERR_CODE = "wxapi_errcode";
	private static final String EXTRA_REQ_TYPE = "wxapi_reqtype";

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new WeChat(context, appId);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new WeChat(context, appId);
	}

	private static class WeChat implements IWXAPI {
		private final Context context;
		private String appId;

		WeChat(Context context, String appId) {
			this.context = context;
			this.appId = appId;
		}

		public boolean registerApp(String appId) {
			this.appId = appId;
			return true;
		}

		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent.hasExtra(EXTRA_ERR_CODE)) {
				BaseResp resp = new BaseResp();
				resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
				handler.onResp(resp);
				return true;
			}
			if (intent.hasExtra(EXTRA_REQ_TYPE)) {
				handler.onReq(new BaseReq(intent.getIntExtra(EXTRA_REQ_TYPE, 0)));
				return true;
			}
			return false;
		}

		// May be called off the UI thread; the WeChat screen is shown on the main thread.
		public boolean sendReq(BaseReq req) {
			if (appId == null || !(req instanceof SendMessageToWX.Req))
				return false;
			final SendMessageToWX.Req send = (SendMessageToWX.Req) req;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					new AlertDialog.Builder(context)
							.setTitle(send.scene == SendMessageToWX.Req.WXSceneTimeline ? "WeChat Moments" : "WeChat chat")
							.setMessage(send.message.title + "\n" + send.message.mediaObject.musicUrl)
							.setPositiveButton(android.R.string.ok, answer(0))
							.setNegativeButton(android.R.string.cancel, answer(-2))
							.setCancelable(false)
							.show();
				}
			});
			return true;
		}

		private DialogInterface.OnClickListener answer(final int errCode) {
			return new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String pkg = context.getPackageName();
					Intent intent = new Intent().setClassName(pkg, pkg + ".wxapi.WXEntryActivity");
					intent.putExtra(EXTRA_ERR_CODE, errCode);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			};
		}
	}
}
