package com.syririo.karaokegallery.sharing;

import android.content.Context;

import com.syririo.karaokegallery.model.UploadItem;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXMusicObject;

/*
 * Sends a song to a WeChat chat, or to Moments when timeline is set. Runs off the UI thread;
 * WeChat's answer comes back to wxapi.WXEntryActivity.
 */
public class WeixinAgent {
	private static final String APP_ID = "YOUR_WECHAT_APP_ID";

	private IWXAPI api;
	private UploadItem upItem;
	private boolean timeline;

	public WeixinAgent(Context ctx, UploadItem upItem, boolean timeline) {
		api = WXAPIFactory.createWXAPI(ctx, APP_ID);
		api.registerApp(APP_ID);
		this.upItem = upItem;
		this.timeline = timeline;
	}

	public void postMessage() {
		WXMusicObject music = new WXMusicObject();
		music.musicUrl = upItem.sharedUrl;
		WXMediaMessage msg = new WXMediaMessage(music);
		msg.title = upItem.songName;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.message = msg;
		req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
	}
}
