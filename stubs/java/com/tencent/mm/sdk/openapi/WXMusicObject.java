/* Stand-in for the WeChat SDK's WXMusicObject: the link of the music shared. */
package com.tencent.mm.sdk.openapi;

public class WXMusicObject {
	public String musicUrl;
}
