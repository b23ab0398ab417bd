/* Stand-in for the WeChat SDK's WXMediaMessage: a titled message carrying a music link. */
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
	public String title;
	public WXMusicObject mediaObject;

	public WXMediaMessage(WXMusicObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
