/*
 * Shows a fixed HTML help page. On the activity's first creation, if the archive is not yet on
 * disk, it also starts DownloadService to fetch that archive into Constants.DOWNLOAD_PATH. The
 * service gets the source URL, the destination path and a DownloadReceiver through intent extras,
 * and reports back through that receiver.
 */
package com.syririo.karaokegallery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.Html;
import android.widget.TextView;

import com.syririo.common.Constants;

import java.io.File;

public class SoftwareHelp extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		TextView textV = (TextView) findViewById(R.id.help);

		String htmltext = ""
				+ "<h2 style='text-align:center'>示例K歌使用指南</h2><br><br><br>"
				+ "<p style='font-szie:16px'>此版本"
				+ "适用于android 2.3以上固件，其它手机系统使用本软件"
				+ "出现任何问题，本公司不承担任何责任。</p><br><br><br>"
				+ "<p style='font-szie:16px'>客服电话： 000-0000000 <br><br><br> "
				+ "电邮：support@company.example<br><br><br>"
				+ "示例公司版权所有。</p>";

		// Html.fromHtml turns the markup into a styled Spanned, so the heading and line breaks
		// render inside the plain TextView.
		textV.setText(Html.fromHtml(htmltext));
		
		if (savedInstanceState != null || new File(Constants.DOWNLOAD_PATH + "dvd933111.zip").exists()) {
			return; // fetched once: a rotation or a later visit doesn't fetch it again
		}
		Intent intent = new Intent(this, DownloadService.class);
        String serviceUrl = "http://203.0.113.10:7080/music/dvd933111.zip";
        intent.putExtra("EXTRA_URL", serviceUrl);
        intent.putExtra("EXTRA_DEST_FILE_NAME", Constants.DOWNLOAD_PATH + "dvd933111.zip");
        // The Handler is created here on the main thread, so the service's results reach
        // onReceiveResult on that thread.
        intent.putExtra("EXTRA_RESULT_RECEIVER", new DownloadReceiver(new Handler()));
        startService(intent);
	}

    /**
     * As an inner class it keeps a reference to this activity while the service holds it.
     */
    private class DownloadReceiver extends ResultReceiver {
        public DownloadReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            if (resultCode == 0) {
                resultData.getInt("progress");
            }
        }

    }
}
