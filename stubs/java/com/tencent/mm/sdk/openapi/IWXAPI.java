/* Stand-in for the WeChat SDK's IWXAPI (the WeChat app as seen by this app); WXAPIFactory makes it. */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

	boolean sendReq(BaseReq req);
}
