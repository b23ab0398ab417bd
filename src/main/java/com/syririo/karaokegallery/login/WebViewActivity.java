/*
 * Shows the URL from the intent extras in a full-screen WebView. It posts an empty body when the
 * method is "POST" and loads with GET otherwise. After every page load it scans the URL's cookies,
 * and once a cookie named dude8token (any case) appears, it returns that value as "token" with
 * RESULT_OK and finishes. Every resume clears all cookies, and any SSL error cancels the load.
 */
package com.syririo.karaokegallery.login;

import android.app.Activity;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syririo.common.Config;

public class WebViewActivity extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		WebView webview = new WebView(this);
		
		Intent intent = getIntent();
		// getExtras must not be null; a missing method extra falls through to a GET load.
		String method = intent.getExtras().getString("method");
		String url = intent.getExtras().getString("url");
		
		if(Config.debug)
		{
			Log.d("WebViewActivity", "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@Get Method " + method );
		}
		if(Config.debug)
		{
			Log.d("WebViewActivity", "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@Get Url " + url);
		}
		if(method != null && method.equalsIgnoreCase("POST"))
		{
			// Posts with an empty body.
			webview.postUrl(url, "".getBytes());
		}
		else
		{
			webview.loadUrl(url);
		}

		
		webview.getSettings().setJavaScriptEnabled(true);
		setContentView(webview);

		webview.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int progress)
			{
				// Activities and WebViews measure progress with different
				// scales.
				// The progress meter will automatically disappear when we reach
				// 100%
				WebViewActivity.this.setProgress(progress * 100);
			}
		});

		webview.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				// Syncing first makes cookies set by the page just loaded visible to getCookie.
				CookieSyncManager.getInstance().sync();
				String cookie = CookieManager.getInstance().getCookie(url);
				if (cookie != null)
				{
					if(Config.debug)
					{
						Log.d("WebViewActivity",
							"################################get cookie");
					}

					// A cookie string such as "a=1; dude8token=xyz" is split on ";" and each pair
					// only at its first "=", so "dude8token=ab=c" gives "ab=c".
					String[] pairs = cookie.split(";");
					for (int i = 0; i < pairs.length; i++)
					{
						String pairString = pairs[i].trim();
						String[] kv = pairString.split("=", 2);
						if (kv.length == 2 && kv[0].equalsIgnoreCase("dude8token"))
						{
							if(Config.debug)
							{
								Log.d("WebViewActivity",
										"################################ get dude8token");
							}
							Intent data = new Intent();
							data.putExtra("token", kv[1]);
							WebViewActivity.this.setResult(RESULT_OK, data);
							WebViewActivity.this.finish();
						}
					} // for
				} // if
			} // onpagefinished

			@Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
	        	if(Config.debug)
	        	{
					Log.d("WebViewActivity", "################################onReceivedSSLError");
	        	}
	            // The page load stops on any certificate error.
	            handler.cancel();
            }

		});
	}
	

	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Cookie syncing pauses while the activity is not in front.
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Every cookie is cleared on each resume, so a dude8token cookie left over from an earlier
		// session is not returned.
		CookieManager.getInstance().removeAllCookie();
		CookieSyncManager.getInstance().startSync();
	}
}
