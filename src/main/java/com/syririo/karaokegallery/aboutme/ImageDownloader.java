/*
 * Downloads one image URL into a local file on a background thread, then decodes that file into
 * the given ImageView, or toasts the error message. Failures of any step are caught and returned
 * as a DownloadResult, so onPostExecute handles both outcomes on the UI thread.
 */
package com.syririo.karaokegallery.aboutme;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.syririo.karaokegallery.network.EndPointInformation;

public class ImageDownloader extends AsyncTask<String, Void, DownloadResult>  {
	
	private Context ctx = null;
	private ImageView imgView = null;
	private String outFilePath = null;
	
	public ImageDownloader(Context c, ImageView iv, String p)	{
		ctx = c;
		imgView = iv;
		outFilePath = p;
	}
	
    public static String getFullURL(String url) {
    	String HTTP_HEADER = "http://";
    	String HTTPS_HEADER = "https://";
    	
    	return ( url.toLowerCase().startsWith(HTTP_HEADER) || 
    			url.toLowerCase().startsWith(HTTPS_HEADER) )
    			? url : HTTP_HEADER + url;
    }
	
	private DownloadResult loadImageToLocalStorage(String url, String outFilePaht) {
		
		DownloadResult result = new DownloadResult();
		result.isSuccessed = false;

		try {
			File f = new File(outFilePaht);
			URL imageUrl = new URL(EndPointInformation.server(getFullURL(url)));
			HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
			// Connect and read each time out after 30 seconds.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(true);
			InputStream is = conn.getInputStream();

			// When the final URL differs from the requested one, the first stream is closed and
			// the body is read from a new connection to that final URL.
			if (!imageUrl.equals(conn.getURL())) { // check for redirect
				HttpURLConnection conn1 = (HttpURLConnection) conn.getURL().openConnection();
				conn1.setConnectTimeout(30000);
				conn1.setReadTimeout(30000);
				is.close();
				is = conn1.getInputStream();
			}
			
			OutputStream os = new FileOutputStream(f);
			// Both streams are closed even if the copy fails; the exception then reaches the catch
			// and becomes a failed result.
			try {
				StreamUtils.CopyStream(is, os);
			} finally {
				os.close();
				is.close();
			}
			
			result.isSuccessed = true;			
		} catch (Exception ex) {
			result.errMsg = ex.getMessage();
			result.isSuccessed = false;
		}
		
		return result;
	}

	@Override
	protected DownloadResult doInBackground(String... params) {
		String url = params[0];
		return loadImageToLocalStorage(url, this.outFilePath);
	}
	
	@Override
	protected void onPostExecute(DownloadResult result) {
		
		// Runs on the UI thread, so the view can be updated here.
		if(result.isSuccessed) {
			this.imgView.setImageBitmap(BitmapFactory.decodeFile(outFilePath));
		} else {
			Toast.makeText(this.ctx, "Download failed:" + result.errMsg, Toast.LENGTH_LONG).show();
		}
	}
}
