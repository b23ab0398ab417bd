/*
 * Decides whether locally cached songs of one table type still match the server, and reads cached
 * rows. checkLatestSongConsistency fetches one record from the server list for the type, then
 * compares it with the cached row that has the lowest _id. If they differ, every cached row of
 * that type is deleted and the listener is told to update. If the cache is empty, it asks for an
 * update. If the server reply yields no song, it shows a toast and does not call the listener.
 * Static helpers delete rows by type and turn a server JSON object into a RecentSong.
 */
package com.syririo.karaokegallery.plazza;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.widget.Toast;

import com.syririo.karaokegallery.R;
import com.syririo.karaokegallery.model.RecentSong;
import com.syririo.karaokegallery.network.HttpRequestTask;
import com.syririo.karaokegallery.network.ServerResponseCode;
import com.syririo.karaokegallery.provider.DatabaseHelper.RecentSongTable;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecentSongChecker {

    private Context context = null;
    private OnRecentSongCheckerListener listener = null;
    /**
     * The table type both filters cached rows and picks the server list: 1 uses the time list, 2
     * the click list, 3 the like list, and any other value the time list.
     */
    private int mTableType = 0;

    public interface OnRecentSongCheckerListener {
        void OnFinished(boolean shouldUpdate);
    }

    /**
     * With this constructor no listener is set, so a consistency check may delete rows but reports
     * to no one.
     */
    public RecentSongChecker(Context ctx, int tableType) {
        context = ctx;
        mTableType = tableType;
    }

    public RecentSongChecker(Context ctx, int tableType, OnRecentSongCheckerListener cb) {
        context = ctx;
        listener = cb;
        mTableType = tableType;
    }

    public void checkLatestSongConsistency() {
        requestRecentLatestSong();
    }

    public RecentSong getOldestSongRecord() {
        return getRecentSongInfoFromDB(QUERY_SONG_TYPE.OLDEST_SONG);
    }

    private RecentSong getRecentSongInfoFromDB(QUERY_SONG_TYPE Type) {

        // Column order must match the indexes read in getRecentSong.
        String[] sProjection = { RecentSongTable.URL, RecentSongTable.SONG_NAME,
                RecentSongTable.REG_NAME, RecentSongTable.SCORE,
                RecentSongTable.CREATE_DATE, RecentSongTable.HEADIMAGE_URL,
                RecentSongTable.RECORD_ID, RecentSongTable.RS_TIMESTAMP,
                RecentSongTable.CLICK, RecentSongTable.LIKE, RecentSongTable.USER_ID };

        Cursor c = null;

        String where = RecentSongTable.TABLE_TYPE + "=?";
        String[] whereArgs = { String.valueOf(mTableType) };

        // LATEST_SONG takes the row of this type with the smallest _id, and OLDEST_SONG takes the
        // one with the largest. The LIMIT clause rides on the sort-order string.
        if (QUERY_SONG_TYPE.LATEST_SONG == Type) {
            c = context
                    .getContentResolver()
                    .query(RecentSongTable.CONTENT_URI, sProjection, where, whereArgs,
                            "_id ASC  LIMIT 1");
        }

        if (QUERY_SONG_TYPE.OLDEST_SONG == Type) {
            c = context
                    .getContentResolver()
                    .query(RecentSongTable.CONTENT_URI, sProjection, where, whereArgs,
                            "_id DESC  LIMIT 1");
        }
        
        c.moveToFirst();
        RecentSong result = null;
        // Returns null when no row of the type exists.
        if (c != null && c.getCount() > 0) {
            result = getRecentSong(c);
        }
        c.close();

        return result;
    }

    public static void removeSongsByType(Context context, int tableType) {
        String where = RecentSongTable.TABLE_TYPE + "=?";
        String[] whereArgs = { String.valueOf(tableType) };      

        context.getContentResolver().delete(
                RecentSongTable.CONTENT_URI, where, whereArgs);
    }

    private RecentSong getRecentSong(Cursor cursor) {
        RecentSong recentSong = new RecentSong();

        recentSong.url = cursor.getString(0);
        recentSong.songName = cursor.getString(1);
        recentSong.regName = cursor.getString(2);
        recentSong.score = cursor.getString(3);
        recentSong.createDate = cursor.getString(4);
        // The head image URL is set to "" instead of being read from column 5, so records built
        // here carry an empty value for it.
        recentSong.headImageUrl = ""; // don't need it
        recentSong.recordId = cursor.getString(6);
        recentSong.timeStamp = cursor.getString(7);
        recentSong.click = cursor.getString(8);
        recentSong.like = cursor.getString(9);
        recentSong.userId = cursor.getString(10);

        return recentSong;
    }

    private void requestRecentLatestSong() {
        String requestUrl = null;
        // Requests only one record, the head of the server's list.
        int number = 1;
        switch (this.mTableType) {
        case 1:
            requestUrl = String.format(
                    "https://www.karaoke-service.example/ADMService/recordlist/time?number=%d",
                    number);
            break;

        case 2:
            requestUrl = String.format(
                    "https://www.karaoke-service.example/ADMService/recordlist/click?number=%d",
                    number);
            break;
        case 3:
            requestUrl = String.format(
                    "https://www.karaoke-service.example/ADMService/recordlist/like?number=%d",
                    number);
            break;
        default:
            requestUrl = String.format(
                    "https://www.karaoke-service.example/ADMService/recordlist/time?number=%d",
                    number);
            break;
        }

        // The request runs asynchronously, and the reply arrives in
        // GETRequestListener.ServerResponse.
        HttpRequestTask hr = new HttpRequestTask(context);
        hr.addListener(new GETRequestListener());
        hr.setTaskProperty("GET");
        hr.execute(requestUrl);
    }
    
    private RecentSong getLatestSongFromServer(String json){
        JSONObject jsonobj = null;
        String code = null;
        RecentSong rstSong = null;
        try {
            jsonobj = new JSONObject(json);
            code = jsonobj.getString("code");

            // Any other code, or a parse error caught below, leaves the result null. The loop
            // breaks after its first pass, so only rstArray element 0 is parsed when curCount is
            // above 0.
            if (code.equals(ServerResponseCode.RECENT_SONG_GET_SUCCESS)) {
                int curCount = jsonobj.getInt("curCount");
                JSONArray rstArray = jsonobj.getJSONArray("rstArray");
                if(curCount > 0){
                    for (int i = 0; i < curCount; i++) {
                        JSONObject subJson = rstArray
                                .getJSONObject(i);
                        rstSong = parseJSONToRecentSong(subJson, mTableType);
                        break; // latest song
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return rstSong;
    }

    public static RecentSong parseJSONToRecentSong(JSONObject rsObj, int tableType){
        RecentSong result = new RecentSong();
        // org.json optString returns "" for a missing key, so every string field set here is
        // non-null.
        result.tableType = tableType;
        
        result.headImageUrl = rsObj
                .optString(RecentSongTable.HEADIMAGE_URL);
        
        if(rsObj.optString(RecentSongTable.CLICK) != null )
            result.click = rsObj.optString(RecentSongTable.CLICK);
        if(rsObj.optString(RecentSongTable.LIKE) != null)
            result.like = rsObj.optString(RecentSongTable.LIKE);
        result.createDate = rsObj.optString(RecentSongTable.CREATE_DATE);
        result.recordId = rsObj.optString(RecentSongTable.RECORD_ID);
        result.regName = rsObj.optString(RecentSongTable.REG_NAME);
        result.score = rsObj.optString(RecentSongTable.SCORE);
        result.songName = rsObj.optString(RecentSongTable.SONG_NAME);
        // The timestamp is read from the literal key "timeStamp" rather than from a
        // RecentSongTable column name.
        result.timeStamp = rsObj.optString("timeStamp");
        result.url = rsObj.optString(RecentSongTable.URL);
        result.userId = rsObj.optString(RecentSongTable.USER_ID);
        
        // Missing or empty click and like counts become "0", which replaces the values assigned
        // above.
        result.click = rsObj
                .optString(RecentSongTable.CLICK).isEmpty() ? "0"
                : rsObj.optString(RecentSongTable.CLICK);
        result.like = rsObj
                .optString(RecentSongTable.LIKE).isEmpty() ? "0"
                : rsObj.optString(RecentSongTable.LIKE);
        
        return result;
    }

    private class GETRequestListener implements
    HttpRequestTask.HttpRequestTaskListener {
        public void ServerResponse(String jsonStr){
            RecentSong latestSong = getLatestSongFromServer(jsonStr);
            RecentSong recentSong = getRecentSongInfoFromDB(QUERY_SONG_TYPE.LATEST_SONG);
            
            // An empty cache reports true so that the caller fetches fresh data.
            if(recentSong == null){
                if(listener != null){
                    listener.OnFinished(true);
                }
            }
            else{
                if(latestSong == null){
                    Toast.makeText(context, R.string.recent_song_server_error,
                            Toast.LENGTH_SHORT).show();
                }
                else{
                    // check if both recentSong and latestSong are the same
                    boolean existNew = false; // if not same then remove the
                                              // current data from db
                    if (!latestSong.equals(recentSong)) {
                        existNew = true;
                        int count = context.getContentResolver().delete(RecentSongTable.CONTENT_URI,
                                RecentSongTable.TABLE_TYPE + "=?", new String[] { String.valueOf(mTableType) });
                        Log.i("RecentSongChecker",
                                "deleted the count of recent song: " + count);
                    }
                    
                    if(listener != null){
                        listener.OnFinished(existNew);
                    }
                }
            }
        }
    }
    
    private enum QUERY_SONG_TYPE { LATEST_SONG, OLDEST_SONG };
}
