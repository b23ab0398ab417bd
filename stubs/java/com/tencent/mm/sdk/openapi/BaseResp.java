/* Stand-in for the WeChat SDK's BaseResp: errCode 0 sent, -2 cancelled by the user, -4 denied. */
package com.tencent.mm.sdk.openapi;

public class BaseResp {
	public int errCode;
}
