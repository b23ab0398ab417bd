/*
 * Streams one file from the server to local storage on the IntentService worker thread and reports
 * through the caller's ResultReceiver. onHandleIntent reads the extras and copies the response
 * body in 8 KB chunks, with sendProgress reporting each new percent. It then records the song as
 * downloaded through the content provider before sending the final 100. An IOException instead
 * sends code 1 and posts a toast to the main thread through mHandler.
 */
package com.syririo.karaokegallery;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.widget.Toast;

import com.syririo.karaokegallery.model.Song;
import com.syririo.karaokegallery.network.EndPointInformation;
import com.syririo.karaokegallery.provider.DatabaseHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads EXTRA_URL into EXTRA_DEST_FILE_NAME, reporting to EXTRA_RESULT_RECEIVER code 0 with
 * "progress" (percent; 100 when done) or code 1 on failure. A downloaded EXTRA_SONG enters the
 * download table.
 */
public class DownloadService extends IntentService {

	/**
	 * Created with the service on the main thread, so its posts run there; the worker thread has
	 * no looper for showing a toast.
	 */
	private Handler mHandler = new Handler();

	public DownloadService() {
		super("DownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String url = intent.getStringExtra("EXTRA_URL");
		File file = new File(intent.getStringExtra("EXTRA_DEST_FILE_NAME"));
		Song song = (Song) intent.getSerializableExtra("EXTRA_SONG");
		ResultReceiver receiver = intent.getParcelableExtra("EXTRA_RESULT_RECEIVER");
		HttpURLConnection urlConnection = null;
		try {
			// Creates any missing parent folders; the FileOutputStream below cannot open the file
			// without them.
			file.getParentFile().mkdirs();
			urlConnection = (HttpURLConnection) new URL(EndPointInformation.server(url)).openConnection();
			// This is -1 when the server sends no length, which keeps every reported progress at
			// 0.
			long length = urlConnection.getContentLength();
			InputStream in = urlConnection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				int read, sent = -1;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					done += read;
					// Capped at 99 so 100 goes out only after the table insert. With length 20000
					// the reads give 8192*100/20000 = 40, then 81, then 100 capped to 99.
					int progress = length > 0 ? (int) Math.min(99, done * 100 / length) : 0;
					// Only changes of percent are sent; sent starts at -1 so the first value, even
					// 0, is reported.
					if (progress != sent) {
						sendProgress(receiver, progress);
						sent = progress;
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (song != null) {
				ContentValues cv = song.generateContentValues();
				cv.put("downloaded", Song.STATE_DOWNLOADED);
				getContentResolver().insert(DatabaseHelper.DownloadTable.CONTENT_URI, cv);
			}
			sendProgress(receiver, 100);
		} catch (IOException e) {
			receiver.send(1, null);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(DownloadService.this, R.string.network_error, Toast.LENGTH_SHORT).show();
				}
			});
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}

	private void sendProgress(ResultReceiver receiver, int progress) {
		Bundle data = new Bundle();
		data.putInt("progress", progress);
		receiver.send(0, data);
	}
}
