/*
 * Shares an upload's link to Google+ through the web share page, shown in a title-less dialog with
 * a WebView. The constructor only stores the context and item. `share()` builds and shows the
 * dialog. A WebViewClient dismisses the dialog through `closeDialog()` once the browser reaches
 * the stream page.
 */
package com.syririo.karaokegallery.sharing;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syririo.karaokegallery.R;
import com.syririo.karaokegallery.model.UploadItem;

import java.net.URLEncoder;

public class GoogleShareWeb {
	private WebView web;
	private static final String googlePlusShareBaseUrl = "https://plus.google.com/share?url=" ;
	private Dialog googleShareDlg = null;

	private Context context = null;
	private UploadItem upItem = null;

	public GoogleShareWeb(Context ct, UploadItem ui){
		context = ct;
		upItem = ui;
	}

	public void share() {
		googleShareDlg = new Dialog(context);
		googleShareDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		googleShareDlg.setContentView(R.layout.google_share_dialog);

		// Creates the cookie sync singleton before the WebView is used, so the Google login
		// session can be kept between shares.
		CookieSyncManager.createInstance(context);
		CookieManager.getInstance();
		
		web = (WebView)googleShareDlg.findViewById(R.id.webv);
		
		
		web.getSettings().setJavaScriptEnabled(true); 
		
		// If encoding fails, the empty default stays, and the page is asked to share an empty url.
		String shareUrl = "" ;
		try {
			shareUrl = URLEncoder.encode(upItem.sharedUrl, "UTF-8") ;
		} catch (Exception e) {
			e.printStackTrace() ;
		}
		String postLink = googlePlusShareBaseUrl + shareUrl + "&lang=" + "zh-CN" ;
		web.loadUrl(postLink);
		web.setWebViewClient(new WebViewClient(){

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Landing on the stream page means the post is done
				if (url.contains("https://plus.google.com/app/basic/stream")) {
					GoogleShareWeb.this.closeDialog();
				}
			}
		});

		googleShareDlg.show();
		// Back or an outside tap can close the dialog before the stream page ever loads.
		googleShareDlg.setCancelable(true);
	}

	private void closeDialog() {
		googleShareDlg.dismiss();
	}

}
