/*
 * Runs server synchronisation jobs on the IntentService worker thread: each incoming intent
 * carries an EXTRA_SYNC_TYPE code that onHandleIntent dispatches to one sync method. The category,
 * artist/search, hot-song, notice and feedback jobs open a connection through
 * createGetUrlConnction, parse the JSON reply and replace or extend rows in content-provider
 * tables. The recent, top-like and high-click jobs instead hand a full URL to HttpRequestTask and
 * write rows when a listener receives the response. Paging state goes back to the caller through a
 * ResultReceiver; those last three jobs keep it in the rSongreceiver field so the listener
 * callbacks can reach it. IOException, IllegalArgumentException and JsonSyntaxException escaping a
 * job become a toast posted to the main thread.
 */
package com.syririo.karaokegallery.network;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.syririo.common.JSONUtil;
import com.syririo.karaokegallery.KaraokeApplication;
import com.syririo.karaokegallery.R;
import com.syririo.karaokegallery.model.Category;
import com.syririo.karaokegallery.model.CategoryList;
import com.syririo.karaokegallery.model.Notice;
import com.syririo.karaokegallery.model.RecentSong;
import com.syririo.karaokegallery.model.Song;
import com.syririo.karaokegallery.model.SongSearch;
import com.syririo.karaokegallery.plazza.RecentSongChecker;
import com.syririo.karaokegallery.provider.DatabaseHelper;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataSyncIntentService extends IntentService {
	private static final String TAG = "DataSyncIntentService";
	/**
	 * Rows requested per page, and also the size that counts as a full page when deciding whether
	 * more results exist.
	 */
	private static final int PAGE_SIZE = 30;

	/**
	 * Relative paths get the service host prepended in createGetUrlConnction; String.format fills
	 * each %s and %d in the order shown.
	 */
	private static final String querySingerPath = "/audiorecorder/querySingers?locale=%s";
	private static final String queryHotSongPath = "/audiorecorder/hotSongs?locale=%s&index=%d&number=%d";

	private static final String querySongWithSingerPath = "/audiorecorder/records?locale=%s&singer=%s&index=%d&number=%d";
	private static final String querySongWithSearchPath = "/audiorecorder/records?locale=%s&title=%s&index=%d&number=%d";

	private static final String postFeedbackPath = "/audiorecorder/feedbacks";
	private static final String getNoticeSinceVersion = "/audiorecorder/notices?version=%d";
    /**
     * Set anew at the start of each intent and read by the sync methods when they format paths.
     */
    private String locale;

	/**
	 * Values of the EXTRA_SYNC_TYPE extra. Any other value, including the -1 default when the
	 * extra is missing, makes onHandleIntent throw IllegalArgumentException and show the
	 * network-error toast.
	 */
	public static final int DATASYNC_TYPE_CATEGORY = 1;
	public static final int DATASYNC_TYPE_SONG_OF_ARTIST = 2;
	public static final int DATASYNC_TYPE_SEARCH = 3;
	public static final int DATASYNC_TYPE_HOT_SONG = 4;

	public static final int DATASYNC_TYPE_NOTICE = 5;
	
	public static final int DATASYNC_TYPE_FEEDBACK = 6;
	
	public static final int DATASYNC_TYPE_RECENT_SONG = 7;
	public static final int DATASYNC_TYPE_TOP_LIKE_SONG = 8;	
	public static final int DATASYNC_TYPE_HIGH_CLICK_SONG = 9;
	
	/**
	 * Receiver of the latest recent, like or click request. It is shared with the update methods,
	 * which are reached only through the listeners, and each such intent overwrites it.
	 */
	ResultReceiver rSongreceiver = null;
	
	/**
	 * Full addresses, formatted with the page size; the sync methods append the paging parameters.
	 */
	public static final String queryRecentSongPath = "https://www.karaoke-service.example/ADMService/recordlist/time?number=%d";
	public static final String queryUserSongPath = "https://www.karaoke-service.example/ADMService/recordlist/user?number=%d&userId=%s";
	public static final String queryTopLikeSongPath = "https://www.karaoke-service.example/ADMService/recordlist/like?number=%d";
	public static final String queryHighClickSongPath = "https://www.karaoke-service.example/ADMService/recordlist/click?number=%d";
	
	/**
	 * Built when the service object is constructed, which happens on the main thread, so posted
	 * runnables run there rather than on the worker thread.
	 */
	private Handler mHandler = new Handler();
	

	/**
	 * Starts the service with the bundle's entries placed in the intent extras. The bundle must
	 * hold EXTRA_SYNC_TYPE and whatever extras that type reads.
	 */
	public static void requestSync(Context context, Bundle data) {
		Intent intent = new Intent(context, DataSyncIntentService.class);
		intent.putExtras(data);
		context.startService(intent);
	}

	public DataSyncIntentService() {
		super("DataSyncIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        // Falls back to zh_CN when the application reports no current locale.
        if (KaraokeApplication.getCurrentLocale() != null) {
		    locale = KaraokeApplication.getCurrentLocale().toString();
        } else {
            locale = "zh_CN";
        }
		try {
			int synctype = intent.getIntExtra("EXTRA_SYNC_TYPE", -1);
			switch (synctype) {
			case DATASYNC_TYPE_CATEGORY:
				syncCategory();
				break;
			// Artist browsing and title search share syncSongOfArtist; the type only picks the
			// path template.
			case DATASYNC_TYPE_SONG_OF_ARTIST: {
				int startIndex = intent.getIntExtra("EXTRA_SYNC_START_INDEX", 0);
				String artist = intent.getStringExtra("EXTRA_SYNC_SEARCH_KEY");
				ResultReceiver receiver = intent.getParcelableExtra("EXTRA_RESULT_RECEIVER");
				syncSongOfArtist(artist, startIndex, receiver, DATASYNC_TYPE_SONG_OF_ARTIST);
			}
				break;
			case DATASYNC_TYPE_SEARCH: {
				int startIndex = intent.getIntExtra("EXTRA_SYNC_START_INDEX", 0);
				String artist = intent.getStringExtra("EXTRA_SYNC_SEARCH_KEY");
				ResultReceiver receiver = intent.getParcelableExtra("EXTRA_RESULT_RECEIVER");
				syncSongOfArtist(artist, startIndex, receiver, DATASYNC_TYPE_SEARCH);
			}
				break;
			case DATASYNC_TYPE_HOT_SONG:
				syncHotSong();
				break;
			case DATASYNC_TYPE_NOTICE:
				syncNotice();
				break;
			case DATASYNC_TYPE_FEEDBACK:
				postFeedBack(intent.getExtras());
				break;
			// Paging values of the last row already shown. syncRecentSong sends them only when
			// both are non-empty.
			case DATASYNC_TYPE_RECENT_SONG:
			{
				String recordId = intent.getStringExtra("recordId");
				String createDate = intent.getStringExtra("createDate");
				rSongreceiver = intent.getParcelableExtra("EXTRA_RESULT_RECEIVER");
				syncRecentSong(recordId, createDate); 
			}
				break;	
			case DATASYNC_TYPE_TOP_LIKE_SONG:
			{
				String recordId = intent.getStringExtra("recordId");
				String likeNumber = intent.getStringExtra("like");
				rSongreceiver = intent.getParcelableExtra("EXTRA_RESULT_RECEIVER");
				syncTopLikeSong(recordId, likeNumber); 
			}
				break;
			case DATASYNC_TYPE_HIGH_CLICK_SONG:
			{
				String recordId = intent.getStringExtra("recordId");
				String clickNumber = intent.getStringExtra("click");
				rSongreceiver = intent.getParcelableExtra("EXTRA_RESULT_RECEIVER");
				syncHighClickSong(recordId, clickNumber); 
			}
				break;								
			default:
				throw new IllegalArgumentException("unknow synctype");
			}
		} catch (Exception e) {
			// Only these exception types produce feedback; any other exception ends the job
			// silently. A toast must be shown from the main thread, hence the post through
			// mHandler.
			if (e instanceof IOException || e instanceof IllegalArgumentException || e instanceof JsonSyntaxException) {
				mHandler.post(new Runnable() {					
					@Override
					public void run() {
						Toast.makeText(DataSyncIntentService.this, R.string.network_error, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}

	/**
	 * Sends the four bundle values as one JSON object in a POST body. Reading the response code
	 * makes the request complete, but its value is not checked, so an error status raises nothing
	 * here. A JSONException is only printed, while an IOException propagates to onHandleIntent.
	 */
	private void postFeedBack(Bundle data) throws IOException {
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = createGetUrlConnction(postFeedbackPath, "POST");
			JSONObject jsonParam = new JSONObject();
			jsonParam.put("songId", data.getString("EXTRA_SONG_ID"));
			jsonParam.put("reason", data.getString("EXTRA_SELECTED_REASON"));
			jsonParam.put("comment", data.getString("EXTRA_INPUTTED_REASON"));
			jsonParam.put("title", data.getString("EXTRA_TITLE"));
			urlConnection.setRequestProperty("Content-Type", "application/json");
			urlConnection.setDoOutput(true);
			urlConnection.connect();

			OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
			out.write(jsonParam.toString());
			out.flush();
			out.close();
			urlConnection.getResponseCode();
		} catch (JSONException e) {
			e.printStackTrace();	
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}

	/**
	 * Replaces the whole category table, and every row gets one shared timestamp. The old rows are
	 * deleted only after the download and parse succeed, so a failed request leaves the previous
	 * table in place.
	 */
	private void syncCategory() throws IOException {
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = createGetUrlConnction(String.format(querySingerPath, locale), "GET");
			CategoryList categories = JSONUtil.objectFromJson(urlConnection.getInputStream(), CategoryList.class);
			final int count = categories.values.size();
			ContentValues cvs[] = new ContentValues[count];
			Long timestamp = System.currentTimeMillis();
			for (int i = 0; i < count; i++) {
				Category ct = categories.values.get(i);
				ContentValues value = new ContentValues();
				value.put("category", ct.type);
				// The category's artist list is stored as a JSON string in a single column.
				value.put("artists", JSONUtil.jsonFromObject(ct.values));
				Log.e(TAG, "pic " + ct.thumbnail);
				value.put("picture_url", ct.thumbnail);
				value.put("timestamp", timestamp);
				cvs[i] = value;
			}
			getContentResolver().delete(DatabaseHelper.CategoryTable.CONTENT_URI, null, null);
			getContentResolver().bulkInsert(DatabaseHelper.CategoryTable.CONTENT_URI, cvs);
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}

	/**
	 * Builds a connection to the service host plus path, passed through EndPointInformation.server
	 * so the karaoke.server property can redirect it. It serves POST as well as GET. Keep-alive is
	 * disabled for the whole process, and each request asks the server to close the connection.
	 * The AndroidId header falls back to karaoke when the device returns no id.
	 */
	private HttpURLConnection createGetUrlConnction(String path, String method) throws IOException {

		System.setProperty("http.keepAlive", "false");
		URL url = new URL(EndPointInformation.server("http://www.karaoke-service.example" + path));
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		String android_id = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		if(android_id == null){
			android_id = "karaoke";
		}
		urlConnection.setRequestProperty("AndroidId", android_id);
		urlConnection.setRequestProperty("Connection", "close");
		urlConnection.setRequestMethod(method);

		return urlConnection;
	}

	/**
	 * Fetches one page of songs for an artist or a title search and appends it to the song table.
	 * startIndex becomes a page number: startIndex 60 gives 60/30+1 = 3. Before any rows are
	 * inserted, the receiver learns whether the page was full; curCount 30 means more may follow,
	 * and anything else ends paging. Each row stores the search key in artist_name, even for title
	 * searches.
	 */
	private void syncSongOfArtist(String artist, int startIndex, ResultReceiver receiver, int type) throws IOException {
		// the server counts pages from 1
		int index = startIndex / PAGE_SIZE + 1;
		final int number = PAGE_SIZE;
		HttpURLConnection urlConnection = null;
		InputStream in = null;
		try {
			String queryUrl = "";
			if (type == DATASYNC_TYPE_SONG_OF_ARTIST) {
				queryUrl = querySongWithSingerPath;
			} else if (type == DATASYNC_TYPE_SEARCH) {
				queryUrl = querySongWithSearchPath;
			}
			// artist must be non-null, because URLEncoder.encode throws on null; the key is UTF-8
			// encoded before being placed in the query.
			String path = String.format(queryUrl, locale, URLEncoder.encode(artist, "UTF-8"), index, number);
			urlConnection = createGetUrlConnction(path, "GET");
			in = urlConnection.getInputStream();
			SongSearch result = JSONUtil.objectFromJson(in, SongSearch.class);
			if (receiver != null) {
				boolean moreResult = false;
				if (result.curCount == number) {
					moreResult = true;
				}
				Bundle data = new Bundle();
				data.putBoolean("EXTRA_MORE_RESULTS_AVAILABLE", moreResult);
				receiver.send(0, data);
			}
			// Inserted rows are capped by both curCount and the array length: curCount 30 with 28
			// elements gives 28. A missing array gives an empty insert.
			int count = result.rstArray == null ? 0 : Math.max(0, Math.min(result.curCount, result.rstArray.size()));
			ContentValues[] cvs = new ContentValues[count];
			for (int i = 0; i < count; i++) {
				Song song = result.rstArray.get(i);
				ContentValues cv = song.generateContentValues();
				cv.put("artist_name", artist);
				cvs[i] = cv;
			}
			getContentResolver().bulkInsert(DatabaseHelper.SongTable.CONTENT_URI, cvs);
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

	}

	/**
	 * Reads the highest stored notice version (the first row in descending order) and requests
	 * notices for that version. Any failure reading the table leaves version 0. With version 0 the
	 * notice table is cleared before the new rows go in; otherwise the rows are added to those
	 * already kept. A null or empty response changes nothing.
	 */
	private void syncNotice() throws IOException {
		HttpURLConnection urlConnection = null;
		int version = 0;
		try {
			Cursor cursor = getContentResolver().query(DatabaseHelper.NoticeTable.CONTENT_URI, new String[] { "version" }, null, null,
					"version desc");
			if (cursor.moveToFirst()) {
				version = cursor.getInt(0);
			}
			cursor.close();
		} catch (Exception e) {
		}
		try {

			urlConnection = createGetUrlConnction(String.format(getNoticeSinceVersion, version), "GET");
			InputStream in = urlConnection.getInputStream();
			Log.d(TAG, "version is " + version);
			Notice[] notices = JSONUtil.objectFromJson(in, Notice[].class);
			if (notices != null && notices.length > 0) {
				ContentValues[] cvs = new ContentValues[notices.length];
				for (int i = 0; i < notices.length; i++) {
					ContentValues cv = notices[i].jsonContentValues();
					cvs[i] = cv;
				}
				if (version == 0) {
					getContentResolver().delete(DatabaseHelper.NoticeTable.CONTENT_URI, null, null);
				}
				getContentResolver().bulkInsert(DatabaseHelper.NoticeTable.CONTENT_URI, cvs);
			}
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}

	/**
	 * Fetches the first hot-song page (index 0, 30 rows) and replaces the hot-song table, but only
	 * when the response reports totalCount above 0; otherwise the stored rows stay. Rows are
	 * capped by curCount and the array length, as in syncSongOfArtist.
	 */
	private void syncHotSong() throws IOException {
		int index = 0;
		final int number = PAGE_SIZE;
		HttpURLConnection urlConnection = null;
		InputStream in = null;
		try {
			urlConnection = createGetUrlConnction(String.format(queryHotSongPath, locale, index, number), "GET");
			in = urlConnection.getInputStream();
			SongSearch result = JSONUtil.objectFromJson(in, SongSearch.class);
			if (result != null && result.totalCount > 0) {
				int count = result.rstArray == null ? 0 : Math.max(0, Math.min(result.curCount, result.rstArray.size()));
				ContentValues[] cvs = new ContentValues[count];
				for (int i = 0; i < count; i++) {
					Song song = result.rstArray.get(i);
					ContentValues cv = song.jsonContentValues();
					cvs[i] = cv;
				}
				getContentResolver().delete(DatabaseHelper.HotSongTable.CONTENT_URI, null, null);
				getContentResolver().bulkInsert(DatabaseHelper.HotSongTable.CONTENT_URI, cvs);
			}
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}
	
	/**
	 * The first page sends only number=30. Later pages append the last record's id and creation
	 * date, trimmed, and only when both are non-empty. The rows arrive through
	 * RecentSongRequestListener.
	 */
	private void syncRecentSong(String recordId, String createDate) throws IOException {
		int number = PAGE_SIZE;
		String url = String.format(queryRecentSongPath, number);
		if (!recordId.isEmpty() && !createDate.isEmpty()) {
			url += "&lastRecordId="+recordId.trim()+"&lastCreateDate="+createDate.trim();
		}
		sendGETRequest(url, new RecentSongRequestListener());		
	}
	
	/**
	 * Paging depends on recordId alone; likeNumber is appended as given as lastIndexValue.
	 */
	private void syncTopLikeSong(String recordId, String likeNumber) throws IOException {
		int number = PAGE_SIZE;
		String url = String.format(queryTopLikeSongPath, number);
		if (!recordId.isEmpty()) {
			url += "&lastRecordId="+recordId.trim()+"&lastIndexValue="+likeNumber;
		}
		sendGETRequest(url, new TopLikeSongRequestListener());		
	}
		
	/**
	 * Hands the URL to HttpRequestTask as a GET with one listener. The response string reaches
	 * that listener's ServerResponse, which calls the matching update method.
	 */
	void sendGETRequest( String url, HttpRequestTask.HttpRequestTaskListener lisenter )
	{
		HttpRequestTask hr = new HttpRequestTask(this);
		hr.addListener(lisenter);
		hr.setTaskProperty("GET");
		hr.execute(url);
	}
	
	/**
	 * Uses the same paging as syncTopLikeSong, with the click count as lastIndexValue.
	 */
	private void syncHighClickSong(String recordId, String clickNumber) throws IOException {
		int number = PAGE_SIZE;
		String url = String.format(queryHighClickSongPath, number);
		if (!recordId.isEmpty()) {
			url += "&lastRecordId="+recordId.trim()+"&lastIndexValue="+clickNumber;
		}
		sendGETRequest(url, new HighClickSongRequestListener());
	}
	
	/**
	 * Parses a recent-song response and appends its rows to the shared recent-song table, tagged
	 * RECENT_TYPE. A code other than RECENT_SONG_GET_SUCCESS shows a toast and writes nothing.
	 * When curCount differs from 30, the stored receiver is told no more results exist; a full
	 * page sends no message. Rows are capped at min(curCount, array length). Any exception is
	 * logged with i, the index of the element being parsed when it failed.
	 */
	private void updateRecentSongTable (String result) {
		int i=0;
		try {
			JSONObject json = new JSONObject(result);
			String code = json.getString(JSonFieldsConstants.code);
			if ( !code.equals(ServerResponseCode.RECENT_SONG_GET_SUCCESS) ) {
				Toast.makeText(this, R.string.recent_song_server_error, Toast.LENGTH_SHORT).show();
			} else {
				int count = json.getInt("curCount");
				if (count != PAGE_SIZE && rSongreceiver != null){
					Bundle data = new Bundle();
					data.putBoolean("EXTRA_MORE_RESULTS_AVAILABLE", false);
					rSongreceiver.send(0, data);				
				} 				
				JSONArray jsonArray = json.getJSONArray("rstArray");
				int size = Math.max(0, Math.min(count, jsonArray.length()));
				ContentValues[] cvs = new ContentValues[size];
				if (size > 0) {
					for (i=0; i<size; ++i) {
						JSONObject subjson = jsonArray.getJSONObject(i);
						RecentSong rSong = RecentSongChecker.parseJSONToRecentSong(subjson, RecentSong.RECENT_TYPE);
						ContentValues cv = rSong.jsonContentValues();
						cvs[i] = cv;
					}		
					getContentResolver().bulkInsert(DatabaseHelper.RecentSongTable.CONTENT_URI, cvs);
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "json no head image:  "+i);
			e.printStackTrace();
		}				
	}
	
	/**
	 * Follows the same flow as updateRecentSongTable, writing rows tagged LIKE_TYPE into the same
	 * table.
	 */
	private void updateTopLikeSongTable (String result) {
		int i=0;
		try {
			JSONObject json = new JSONObject(result);
			String code = json.getString(JSonFieldsConstants.code);
			if ( !code.equals(ServerResponseCode.RECENT_SONG_GET_SUCCESS) ) {
				Toast.makeText(this, R.string.recent_song_server_error, Toast.LENGTH_SHORT).show();
			} else {
				int count = json.getInt("curCount");
				if (count != PAGE_SIZE && rSongreceiver != null){
					Bundle data = new Bundle();
					data.putBoolean("EXTRA_MORE_RESULTS_AVAILABLE", false);
					rSongreceiver.send(0, data);				
				} 				
				JSONArray jsonArray = json.getJSONArray("rstArray");
				int size = Math.max(0, Math.min(count, jsonArray.length()));
				ContentValues[] cvs = new ContentValues[size];
				if (size > 0) {
					for (i=0; i<size; ++i) {
						JSONObject subjson = jsonArray.getJSONObject(i);
						RecentSong rSong = RecentSongChecker.parseJSONToRecentSong(subjson, RecentSong.LIKE_TYPE);
						ContentValues cv = rSong.jsonContentValues();
						cvs[i] = cv;
					}		
					getContentResolver().bulkInsert(DatabaseHelper.RecentSongTable.CONTENT_URI, cvs);
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "json no head image:  "+i);
			e.printStackTrace();
		}				
	}
	
	/**
	 * Follows the same flow again, with rows tagged CLICK_TYPE.
	 */
	private void updateHighClickSongTable (String result) {
		int i=0;
		try {
			JSONObject json = new JSONObject(result);
			String code = json.getString(JSonFieldsConstants.code);
			if ( !code.equals(ServerResponseCode.RECENT_SONG_GET_SUCCESS) ) {
				Toast.makeText(this, R.string.recent_song_server_error, Toast.LENGTH_SHORT).show();
			} else {
				int count = json.getInt("curCount");
				if (count != PAGE_SIZE && rSongreceiver != null){
					Bundle data = new Bundle();
					data.putBoolean("EXTRA_MORE_RESULTS_AVAILABLE", false);
					rSongreceiver.send(0, data);				
				} 				
				JSONArray jsonArray = json.getJSONArray("rstArray");
				int size = Math.max(0, Math.min(count, jsonArray.length()));
				ContentValues[] cvs = new ContentValues[size];
				if (size > 0) {
					for (i=0; i<size; ++i) {
						JSONObject subjson = jsonArray.getJSONObject(i);
						RecentSong rSong = RecentSongChecker.parseJSONToRecentSong(subjson, RecentSong.CLICK_TYPE);
						ContentValues cv = rSong.jsonContentValues();
						cvs[i] = cv;
					}		
					getContentResolver().bulkInsert(DatabaseHelper.RecentSongTable.CONTENT_URI, cvs);
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "json no head image:  "+i);
			e.printStackTrace();
		}				
	}
	
    /**
     * Each listener forwards the raw response to one update method; the three differ only in which
     * row type gets written.
     */
    class RecentSongRequestListener implements HttpRequestTask.HttpRequestTaskListener {
        @Override
        public void ServerResponse( String jsonStr ) {
        	updateRecentSongTable(jsonStr);
        }
    };
    
    class TopLikeSongRequestListener implements HttpRequestTask.HttpRequestTaskListener {
        @Override
        public void ServerResponse( String jsonStr ) {
        	updateTopLikeSongTable(jsonStr);
        }
    };
    
    class HighClickSongRequestListener implements HttpRequestTask.HttpRequestTaskListener {
        @Override
        public void ServerResponse( String jsonStr ) {
        	updateHighClickSongTable(jsonStr);
        }
    };
}
