/*
 * Checks whether the locally cached recent-song list still matches the server and clears it when
 * it does not. checkLatestSongConsistency starts an asynchronous GET for one record, shown behind
 * a waiting dialog. GETRequestListener then compares the first record in the server response with
 * one row read from the recent-song table through the content resolver. If the table is empty or
 * the records differ, the listener is told new songs exist, and on a mismatch every cached row is
 * deleted first. getOldestSongRecord reads a single row from the same table without any network
 * call.
 */
package com.syririo.karaokegallery.songlist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.widget.Toast;

import com.syririo.karaokegallery.R;
import com.syririo.karaokegallery.model.RecentSong;
import com.syririo.karaokegallery.network.HttpRequestTask;
import com.syririo.karaokegallery.network.ServerResponseCode;
import com.syririo.karaokegallery.provider.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecentSongChecker {
	
	private enum QUERY_SONG_TYPE
	{
		LATEST_SONG,
		OLDEST_SONG
	}

	private Context context = null;
	/**
	 * Stays null with the one-argument constructor, yet the response handler calls it, so
	 * checkLatestSongConsistency needs the two-argument constructor.
	 */
	private OnRecentSongCheckerListener listener = null;
	
	public RecentSongChecker(Context ctx)
	{
		this.context = ctx;
	}
	
	public RecentSongChecker(Context ctx, OnRecentSongCheckerListener cb)
	{
		this.context = ctx;
		this.listener = cb;
	}
	
	/**
	 * Returns at once; the outcome arrives later through the listener's OnFinished.
	 */
	public void checkLatestSongConsistency(String dude8Token)
	{
		requestRecentLatestSong(dude8Token);
	}
	
	public RecentSong getOldestSongRecord()
	{
		return getRecentSongInfoFromDB(QUERY_SONG_TYPE.OLDEST_SONG);
	}
	
	private RecentSong getRecentSongInfoFromDB(QUERY_SONG_TYPE type) 
	{ 
		String[] projection = { 
				DatabaseHelper.RecentSongTable.URL,
				DatabaseHelper.RecentSongTable.SONG_NAME,
				DatabaseHelper.RecentSongTable.REG_NAME,
				DatabaseHelper.RecentSongTable.SCORE,
				DatabaseHelper.RecentSongTable.CREATE_DATE,
				DatabaseHelper.RecentSongTable.HEADIMAGE_URL,
				DatabaseHelper.RecentSongTable.RECORD_ID,
				DatabaseHelper.RecentSongTable.RS_TIMESTAMP}; 
		Cursor c = null;
		// LATEST_SONG takes the row with the lowest _id; "LIMIT 1" is appended to the sort order
		// so only one row comes back.
		if(QUERY_SONG_TYPE.LATEST_SONG == type)
		{
			c = context.getContentResolver().query(
					DatabaseHelper.RecentSongTable.CONTENT_URI, 
					projection, 
					null, 
					null, 
					"_id ASC  LIMIT 1"); 	
		}
		// OLDEST_SONG takes the row with the highest _id.
		if(QUERY_SONG_TYPE.OLDEST_SONG == type)
		{
			c = context.getContentResolver().query(
					DatabaseHelper.RecentSongTable.CONTENT_URI, 
					projection, 
					null, 
					null, 
					"_id DESC  LIMIT 1"); 	
		}
		
	    c.moveToFirst();  
	    RecentSong recentSong;
	    // An empty table gives count 0, so null is returned and the caller treats that as "no
	    // local data".
	    if (c != null && c.getCount() > 0) 
	    { 
	    	recentSong = getRecentSong(c);	    	
	    }
	    else
	    {
	    	recentSong = null;
	    }
	    c.close();
	    
	    return recentSong;
   } 
	
   /**
    * Reads columns by position in the projection order above: 0 URL, 1 song name, 2 registered
    * name, 3 score, 4 create date, 6 record id, 7 timestamp.
    */
   private RecentSong getRecentSong(Cursor cursor){ 
	   RecentSong song = new RecentSong();
	   
	   song.url = cursor.getString(0);
	   song.songName = cursor.getString(1);
	   song.regName = cursor.getString(2);
	   song.score = cursor.getString(3);
	   song.createDate = cursor.getString(4);
	   song.headImageUrl = "";
	   song.recordId = cursor.getString(6);
	   song.timeStamp = cursor.getString(7);
	   
	   return song; 
   } 
   
	private void requestRecentLatestSong(String dude8Token) 
	{
		// Asks the server for a single record (number=1), which is all the comparison needs.
		String url = String.format("https://www.karaoke.example/ADMService/recordlist/time?8dudeToken=%s&number=%d", dude8Token, 1);
         			
		HttpRequestTask hr = new HttpRequestTask(context);
	
		hr.addListener(new GETRequestListener());
	
		hr.setTaskProperty("GET");
		
		hr.enableWaittingDlg(true, context.getResources().getString(R.string.recent_song_check_newer));

		hr.execute(new String[]{ url });
	}
	
	private class GETRequestListener implements HttpRequestTask.HttpRequestTaskListener {
		@Override
		public void ServerResponse(String jsonStr) {
			RecentSong rSong = getLatestSongFromServer(jsonStr);
			RecentSong dbRSong = getRecentSongInfoFromDB(QUERY_SONG_TYPE.LATEST_SONG);
			// No local rows counts as new data, and the server response is not examined in this
			// case.
			if(null == dbRSong)
			{
				listener.OnFinished(true);
			}
			else if(null == rSong)
			{
				// A bad or unsuccessful server reply shows a toast and does not call the listener.
				Toast.makeText(context, 
						R.string.recent_song_server_error, 
						Toast.LENGTH_SHORT).show();				
			}
			else
			{
				boolean existNew = false;
				// Uses RecentSong.equals to compare the two records; any difference clears the
				// whole table so the list reloads from the server.
				if(!rSong.equals(dbRSong))
				{
					existNew = true;
					int deleted = context.getContentResolver().delete(
							DatabaseHelper.RecentSongTable.CONTENT_URI, 
							null, 
							null);
					Log.i("RecentSongChecker", "deleted the count of recent song: "+deleted);
				}
				listener.OnFinished(existNew);
			}
		}
   }
	
	private RecentSong getLatestSongFromServer(String result)
	{
		JSONObject json;
		try 
		{
			json = new JSONObject(result);
			String code = json.getString("code");
			// Any code other than the success constant gives null, which the listener shows as a
			// server error.
			if (!code.equals(ServerResponseCode.RECENT_SONG_GET_SUCCESS)) 
			{
				return null;
			}
			
			int count = json.getInt("curCount");
			ContentValues[] valuess = new ContentValues[count];
			// Any parse problem, a missing key, or a curCount larger than the array throws and
			// ends in the catch, which returns null.
			JSONArray jsonArray = json.getJSONArray("rstArray");
			if (count > 0) 
			{
				for (int i = 0; i < count; i++) 
				{
					JSONObject subjson = jsonArray.getJSONObject(i);
					RecentSong song = new RecentSong();

					song.createDate =
							subjson.getString(DatabaseHelper.RecentSongTable.CREATE_DATE);
					song.regName =
							subjson.getString(DatabaseHelper.RecentSongTable.REG_NAME);
					song.score = 
							subjson.getString(DatabaseHelper.RecentSongTable.SCORE);
					song.songName =
							subjson.getString(DatabaseHelper.RecentSongTable.SONG_NAME);
					song.url =
							subjson.getString(DatabaseHelper.RecentSongTable.URL);
					song.recordId = subjson.getString(DatabaseHelper.RecentSongTable.RECORD_ID);
					song.headImageUrl = "";
					song.timeStamp = subjson.getString("timeStamp");

					// Returns on the first pass, so only element 0 of "rstArray" is ever used; a
					// count of 0 falls through to null.
					return song;
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * OnFinished(true) means the cached list is empty or was just cleared; false means it already
	 * matches the server.
	 */
	public interface OnRecentSongCheckerListener {
		public void OnFinished(boolean existNew);
	}
	
	
}
