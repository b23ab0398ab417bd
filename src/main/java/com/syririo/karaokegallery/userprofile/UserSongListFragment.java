/*
 * Lists one user's recorded songs page by page, with pull-to-refresh. onCreateView takes userId
 * from the fragment arguments, and onActivityCreated sets up the adapter and starts a
 * UserSongLoader for that user. Each load fetches one page of songs from the server and parses
 * them into RecentSong objects. The loader keeps a cursor of the last record and user ids between
 * loads, so each forceLoad asks for the page after the previous one, and onLoadFinished appends
 * that page to the adapter. A swipe fetches the next page only while the server has reported more,
 * and a tap opens playback for the chosen song.
 */
package com.syririo.karaokegallery.userprofile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.syririo.karaokegallery.R;
import com.syririo.karaokegallery.RecentSongPlayBack;
import com.syririo.karaokegallery.login.QueryServerService;
import com.syririo.karaokegallery.model.RecentSong;
import com.syririo.karaokegallery.network.ServerResponseCode;
import com.syririo.karaokegallery.plazza.RecentSongChecker;
import com.syririo.karaokegallery.plazza.RecentSongListAdapter;
import com.syririo.karaokegallery.plazza.SwipeRefreshListFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserSongListFragment extends SwipeRefreshListFragment
        implements LoaderManager.LoaderCallbacks<List<RecentSong>>,
        RecentSongListAdapter.DataSource {

    private UserSongLoader mLoader;
    private boolean mLoading = true; // a page is on its way
    private RecentSongListAdapter mAdapter;

    private String userId;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Create an empty adapter we will use to display the loaded data.
        mAdapter = new RecentSongListAdapter(getActivity(), this);
        // The fragment itself is passed as the adapter's DataSource; loadNewData below is its
        // paging hook.
        setListAdapter(mAdapter);

        // Prepare the loader.  Either re-connect with an existing one, or start a new one.
        mLoader = (UserSongLoader) getLoaderManager().initLoader(0, null, this);

        // Set swipe refresh colors
        setColorScheme(R.color.color_scheme_1_1, R.color.color_scheme_1_2,
                R.color.color_scheme_1_3, R.color.color_scheme_1_4);


        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadNewData();
            }
        });
    }

    @Override
    public void loadNewData() {
        Log.d("loadNewData", "&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&");
        // The spinner is cleared at once, and new rows appear later when onLoadFinished runs.
        setRefreshing(false);
        // forceLoad runs loadInBackground again, which uses the cursor left by the last page.
        // Nothing happens before the loader exists, while a page is on its way (its cursor has
        // already moved) or once the server has said there is no more.
        if (mLoader != null && mLoader.hasMore() && !mLoading) {
            mLoading = true;
            mLoader.forceLoad();
        } else if (mLoader != null && !mLoader.hasMore()) {
            Log.d("loadNewData", "&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&& Stop Appending");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before onActivityCreated, so userId is set before the loader is created there.
        userId = getArguments().getString("userId");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Loader<List<RecentSong>> onCreateLoader(int id, Bundle args) {
        Log.d("onCreateLoader", "&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&");
        // The application context is used because the loader can outlive this fragment's activity.
        mLoader = new UserSongLoader(getActivity().getApplicationContext(), userId);
        return mLoader;
    }

    @Override
    public void onLoadFinished(Loader<List<RecentSong>> loader,
                               List<RecentSong> data) {
        Log.d("onLoadFinished", "&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&");
        // Each page is appended, not swapped in. data is null when the server code was not a
        // success or the request or its parsing failed.
        if (data != null) mAdapter.addAll(data);
        mLoading = false;
        setListShown(true);
        // Once the cursor has been cleared, the adapter is told to stop asking for more rows.
        if (!mLoader.hasMore()) {
            mAdapter.stopAppending();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<RecentSong>> loader) {
        Log.d("onLoaderReset", "&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&");
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        Object item = l.getItemAtPosition(position);

        if (item != null && item instanceof RecentSong) {
            RecentSong rsong = (RecentSong)item;

            Intent i = new Intent(v.getContext(), RecentSongPlayBack.class);
            i.putExtra("playUrl", rsong.url);
            i.putExtra("songName", rsong.songName);
            i.putExtra("regName", rsong.regName);
            i.putExtra("headImageUrl", rsong.headImageUrl);
            i.putExtra("recordId",rsong.recordId);
            i.putExtra("userId",rsong.userId);
            v.getContext().startActivity(i);
        } else {
            // If we don't know the item at the position clicked, let the parent handle it.
            super.onListItemClick(l, v, position, id);
        }
    }


    public static class UserSongLoader extends AsyncTaskLoader<List<RecentSong>> {

        /**
         * The latest page only, not the whole list. It is kept so it can be redelivered when the
         * loader restarts.
         */
        private List<RecentSong> mData;
        /**
         * The profile owner's id, taken from the constructor's userId argument.
         */
        private String mUserId;
        /**
         * Cursor holding the recordId and userId of the last song of the previous page. It is null
         * before the first load and when there is no next page. hasMore looks only at
         * mLastRecordId.
         */
        private String mLastRecordId;
        private String mLastUserId;
        /**
         * Sent as the number= query value on every request, and it never changes between pages.
         */
        private int pageNumber = 10;

        public UserSongLoader(Context context, String userId) {
            super(context);
            mUserId = userId;
        }

        @Override
        public List<RecentSong> loadInBackground() {

            // Stays null when the server code is not a success, no songs come back or parsing
            // fails, and onLoadFinished then gets null.
            List<RecentSong> result = null;
            try {
                String url =  buildUrl(pageNumber);
                Log.d("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@", "loadInBackGroud Query url is " + url);
                String queryResult = QueryServerService.executeQuery(url, "GET", null);
                JSONObject json = new JSONObject(queryResult);
                String code = json.getString("code");
                if(!code.equals(ServerResponseCode.RECENT_SONG_GET_SUCCESS))
                    return null;

                // curCount, not the array length, drives the loop. A missing count reads as 0, and
                // a missing array matters only when the count is positive.
                int count = json.optInt("curCount");
                boolean hasMore = json.optBoolean("hasMore");
                JSONArray jsonArray = json.optJSONArray("rstArray");
                // With a count of 0, the cursor is left unchanged, so hasMore keeps its previous
                // answer.
                if(count > 0) {
                    result = new ArrayList<RecentSong>();
                    for (int i = 0; i < count; i++) {
                        JSONObject subjson = jsonArray.getJSONObject(i);
                        RecentSong rSong = RecentSongChecker.parseJSONToRecentSong(subjson, RecentSong.USER_TYPE);
                        result.add(rSong);
                        // Only the last song moves the cursor. Example: the first request has no
                        // cursor, and the server returns curCount 10, hasMore true and a last song
                        // with recordId r10; the next buildUrl then adds lastRecordId=r10 and that
                        // song's userId. When hasMore is false, both fields are cleared and
                        // hasMore() turns false.
                        if(i == count -1){
                            if(hasMore){
                                mLastRecordId = rSong.recordId;
                                mLastUserId = rSong.userId;
                            }else {
                                mLastRecordId = null;
                                mLastUserId = null;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // An exception partway through the loop drops the songs parsed so far and leaves
                // the cursor unmoved, so null is returned and no partial page is appended.
                e.printStackTrace();
                result = null;
            }

            return result;
        }

        /**
         * Called when there is new data to deliver to the client.  The
         * super class will take care of delivering it; the implementation
         * here just adds a little more logic.
         */
        @Override
        public void deliverResult(List<RecentSong> data) {
            Log.d("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@", "deliverResult isRest is " + isReset() + " isStarted is " + isStarted() + " data is " + data + " oldData is " + mData);
            if (isReset()) {
                // An async query came in while the loader is stopped.  We
                // don't need the result.
                return;
            }
            List<RecentSong> oldData = mData;
            // mData is replaced by the new page and delivered only while the loader is started. A
            // stopped loader keeps the page for onStartLoading.
            mData = data;

            if (isStarted()) {
                // If the Loader is currently started, we can immediately
                // deliver its results.
                super.deliverResult(data);
            }
        }

        /**
         * Handles a request to start the Loader.
         */
        @Override
        protected void onStartLoading() {
            Log.d("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@", "onStartLoading takeContentChanged is " + takeContentChanged() + " mData is " + mData);
            if (mData != null) {
                // If we currently have a result available, deliver it
                // immediately.
                deliverResult(mData);
            }

            if (takeContentChanged() || mData == null) {
                // If the data has changed since the last time it was loaded
                // or is not currently available, start a load.
                forceLoad();
            }
        }

        /**
         * Handles a request to stop the Loader.
         */
        @Override
        protected void onStopLoading() {
            Log.d("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@", "onStopLoading");
            // Attempt to cancel the current load task if possible.
            cancelLoad();
        }

        /**
         * Handles a request to cancel a load.
         */
        @Override
        public void onCanceled(List<RecentSong> data) {
            super.onCanceled(data);

            // At this point we can release the resources associated with 'data'
            // if needed.
            releaseResources(data);
        }

        /**
         * Handles a request to completely reset the Loader.
         */
        @Override
        protected void onReset() {
            // Only mData is dropped here. mLastRecordId and mLastUserId survive, so a later load
            // on this loader continues after the last page fetched.
            Log.d("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@", "onReset");

            // Ensure the loader is stopped
            onStopLoading();

            // At this point we can release the resources associated with 'mData'
            // if needed.
            if (mData != null) {
                releaseResources(mData);
                mData = null;
            }
        }

        /**
         * Helper function to take care of releasing resources associated
         * with an actively loaded data set.
         */
        private void releaseResources(List<RecentSong> data) {
        }

        /**
         * Example: a userId of "a b" is encoded as "a+b", giving number=10&userId=a+b. The cursor
         * pair is added only when both ids are set. A null mUserId makes encode throw, which
         * loadInBackground catches.
         */
        private String buildUrl(int pageNumber) throws UnsupportedEncodingException {
            String queryUrl = String.format(
                    "https://www.songshare.example/ADMService/recordlist/user?number=%d&userId=%s",
                    pageNumber, URLEncoder.encode(mUserId, "UTF-8"));

            if (mLastUserId != null && mLastRecordId != null) {
                queryUrl +=  "&lastRecordId=" + URLEncoder.encode(mLastRecordId,"UTF-8") +
                            "&lastUserId=" + URLEncoder.encode(mLastUserId, "UTF-8");
            }
            return queryUrl;
        }

        /**
         * True only after a page for which the server reported more. False before the first load
         * and after the last page.
         */
        public boolean hasMore(){
            return mLastRecordId != null;
        }
    }
}
