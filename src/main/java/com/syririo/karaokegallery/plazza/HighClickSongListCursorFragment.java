/*
 * Shows cached songs of the click table type as a paged list and opens playback for a tapped song.
 * When the activity is created, the fragment deletes cached rows of that type and starts a
 * CursorLoader over them. When the adapter asks for more, loadNewData requests the next page from
 * DataSyncIntentService, passing the current count and the last record id and click count as the
 * paging key. Each cursor the loader delivers is appended only from the rows beyond those already
 * shown. The service's result receiver turns appending off once it reports that no more results
 * are available.
 */
package com.syririo.karaokegallery.plazza;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;

import com.syririo.karaokegallery.RecentSongPlayBack;
import com.syririo.karaokegallery.model.RecentSong;
import com.syririo.karaokegallery.network.DataSyncIntentService;
import com.syririo.karaokegallery.provider.DatabaseHelper.HighClickSongTable;
import com.syririo.karaokegallery.provider.DatabaseHelper.RecentSongTable;

import java.util.ArrayList;

public class HighClickSongListCursorFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, RecentSongListAdapter.DataSource {

    /**
     * Column order matters because getHighClickSong reads columns by index 0 to 10 in exactly this
     * order.
     */
    protected static final String[] sProjection = {
        HighClickSongTable.URL,
        HighClickSongTable.SONG_NAME,
        HighClickSongTable.REG_NAME,
        HighClickSongTable.SCORE,
        HighClickSongTable.CREATE_DATE,
        HighClickSongTable.HEADIMAGE_URL,
        HighClickSongTable.RECORD_ID,
        HighClickSongTable.RS_TIMESTAMP,
        RecentSongTable.CLICK,
        RecentSongTable.LIKE,
        RecentSongTable.USER_ID
    };

    protected RecentSongListAdapter mAdapter;
    protected Handler mHandler;

    /**
     * The paging key is the record id and click count of the last appended song. onLoadFinished
     * updates it, and each sync request sends it. Both fields are empty strings before the first
     * load.
     */
    private String recordId = "";
    private String clickNumber = "";

    @Override
    public void loadNewData() {
        Bundle extras = new Bundle();
        extras.putInt("EXTRA_SYNC_TYPE", DataSyncIntentService.DATASYNC_TYPE_HIGH_CLICK_SONG);
        // The start index is the number of songs the adapter already holds, so the first request
        // starts at 0.
        extras.putInt("EXTRA_SYNC_START_INDEX",
                mAdapter.getSongCout());
        extras.putString("recordId", recordId);
        extras.putString("click", clickNumber);

        extras.putParcelable(
                "EXTRA_RESULT_RECEIVER",
                new MoreResultReceiver(mHandler));

        DataSyncIntentService.requestSync(getActivity(), extras);
    }

    private class MoreResultReceiver extends ResultReceiver {
        public MoreResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Only result code 0 is examined, and any other code leaves appending on.
            if (resultCode == 0) {
                boolean moreResult = resultData
                        .getBoolean("EXTRA_MORE_RESULTS_AVAILABLE");
                if (!moreResult) {
                    mAdapter.stopAppending();
                }
            }
        }
    }

    private RecentSong getHighClickSong(Cursor cursor) {
        RecentSong hcSong = new RecentSong();
        hcSong.url = cursor.getString(0);
        hcSong.songName = cursor.getString(1);
        hcSong.regName = cursor.getString(2);
        hcSong.score = cursor.getString(3);
        hcSong.createDate = cursor.getString(4);
        hcSong.headImageUrl = cursor.getString(5);
        hcSong.recordId = cursor.getString(6);
        hcSong.timeStamp = cursor.getString(7);
        hcSong.click = cursor.getString(8);
        hcSong.like = cursor.getString(9);
        hcSong.userId = cursor.getString(10);
        return hcSong;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAdapter = new RecentSongListAdapter(getActivity(), this);
        setListAdapter(mAdapter);
        
        getLoaderManager().initLoader(0, null, this);
        mHandler = new Handler();
        
        // Cached rows of the click type are deleted each time the fragment's activity is created,
        // so the list starts empty and fills through sync.
        RecentSongChecker.removeSongsByType(getActivity(), RecentSong.CLICK_TYPE);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        Uri uri = RecentSongTable.CONTENT_URI;
        String where = RecentSongTable.TABLE_TYPE + "=?";
        // Restricts the query to rows whose table type is RecentSong.CLICK_TYPE.
        String[] whereArgs = { String.valueOf(RecentSong.CLICK_TYPE) };
        return new CursorLoader(getActivity(), uri, sProjection, where,
                whereArgs, null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Object item = l.getItemAtPosition(position);
        // Any item that is not a RecentSong falls through to the default ListFragment handling.
        if (item != null && item instanceof RecentSong) {
            RecentSong rsong = (RecentSong) item;
            Intent i = new Intent(v.getContext(), RecentSongPlayBack.class);
            i.putExtra("playUrl", rsong.url);
            i.putExtra("songName", rsong.songName);
            i.putExtra("regName", rsong.regName);
            i.putExtra("headImageUrl", rsong.headImageUrl);
            i.putExtra("recordId", rsong.recordId);
            i.putExtra("userId", rsong.userId);
            v.getContext().startActivity(i);
        }
        else{
            super.onListItemClick(l, v, position, id);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> load, Cursor cursor) {
        ArrayList<RecentSong> newData = null;
        
        int songCount = mAdapter.getSongCout();
        // Example: the adapter holds 20 songs and the cursor has 35 rows. The list gets capacity
        // 15, and the cursor moves to position 19, so the first moveToNext lands on row 20. With 0
        // songs it moves to -1, which is before the first row. If the cursor has no more rows than
        // the adapter, nothing is appended.
        if(cursor.getCount() > songCount){
            newData = new ArrayList<RecentSong>(cursor.getCount() - songCount);
            cursor.moveToPosition(songCount - 1);
        }
        
        if(newData != null){
            while(cursor.moveToNext()){
                RecentSong rSong = getHighClickSong(cursor);
                newData.add(rSong);
            }
            
            //record the relative information of the latest data
            RecentSong lastSongRecord = newData.get(newData.size() - 1);
            recordId = lastSongRecord.recordId;
            clickNumber = lastSongRecord.click;
            
            mAdapter.addAll(newData);
        }

        setListShown(true);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        // Clears the adapter so that no songs from the released cursor remain.
        mAdapter.clear();
    }
}
