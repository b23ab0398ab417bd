/* Stand-in for the WeChat SDK's BaseReq: a request and its type (2 send a message, 3 get a message from WeChat). */
package com.tencent.mm.sdk.openapi;

public class BaseReq {
	private final int type;

	BaseReq(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
