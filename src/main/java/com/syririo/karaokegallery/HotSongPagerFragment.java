/*
 * Shows the hot songs in a CoverFlow and opens a song's detail screen when one is tapped.
 * onCreateView finds the CoverFlow, onActivityCreated starts loader 1 when the CoverFlow is empty,
 * and onCreateLoader builds a SongLoader on the hot song table's content URI. When loading
 * finishes, the list is wrapped in a LargePictureSongAdapter in coverflow mode. A tap caches the
 * chosen Song under a key and passes that key to SongDetailActivity.
 */
package com.syririo.karaokegallery;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.syririo.common.DudeCache;
import com.syririo.common.widget.CoverFlow;
import com.syririo.common.widget.SongLoader;
import com.syririo.karaokegallery.model.Song;
import com.syririo.karaokegallery.provider.DatabaseHelper;
import com.syririo.karaokegallery.songlist.SongDetailActivity;

import java.util.List;

public class HotSongPagerFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<Song>>,
        AdapterView.OnItemClickListener {
    private static final String TAG = HotSongPagerFragment.class.getSimpleName();

    /**
     * Set in onCreateView and read by onActivityCreated and onItemClick, which need it to be
     * non-null.
     */
    CoverFlow mCoverFlow;

    private static final int LOADER_ID_HOT_SONG = 1;

    public static HotSongPagerFragment newInstance() {
        HotSongPagerFragment instance = new HotSongPagerFragment();
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout parameters are not resolved against the
        // container.
        View v = inflater.inflate(R.layout.hot_song, null);
        if(v!=null){
            mCoverFlow = (CoverFlow) v.findViewById(R.id.cover_flow);
            mCoverFlow.setOnItemClickListener(this);
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An adapter already on the CoverFlow means songs were loaded, so the loader is not
        // started again.
        if (mCoverFlow.getCount() == 0) {
            getLoaderManager().initLoader(LOADER_ID_HOT_SONG, null, this);
        }
    }

    @Override
    public Loader<List<Song>> onCreateLoader(int id, Bundle args) {
        // Only LOADER_ID_HOT_SONG is known; any other id throws.
        switch (id) {
            case LOADER_ID_HOT_SONG:
                Uri uri = DatabaseHelper.HotSongTable.CONTENT_URI;
                // Every argument after the URI is null.
                Loader<List<Song>> loader = new SongLoader(getActivity(),
                        uri, null, null, null, null);
                return loader;
            default:
                throw new IllegalArgumentException("unknown id");
        }

    }

    @Override
    public void onLoadFinished(Loader<List<Song>> loader, List<Song> data) {
        switch (loader.getId()) {
        case LOADER_ID_HOT_SONG:
            // A new adapter is set for each result; true selects the coverflow item layout.
            mCoverFlow.setAdapter(new LargePictureSongAdapter(getActivity(), data, true));
            break;
        default:
            throw new IllegalArgumentException("unknown id");
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Song>> loader) {
        switch (loader.getId()) {
        case LOADER_ID_HOT_SONG:
            // Nothing is cleared on reset, so the last adapter stays on the CoverFlow.
            break;
        default:
            throw new IllegalArgumentException("unknown id");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        Intent intent;
        String cacheKey;
        Song item;

        // Only taps that come from this fragment's CoverFlow are handled.
        if (parent == mCoverFlow) {
            item = (Song) mCoverFlow.getItemAtPosition(position);

            // The song's generated id plus the current milliseconds gives a different key for taps
            // in different milliseconds.
            cacheKey = item.generateSongId() + System.currentTimeMillis();
            DudeCache.getIntance().put(cacheKey, item);
            intent = new Intent(this.getActivity(), SongDetailActivity.class);
            // Same extra name "extra_cache_key" that HotSongAdapter uses for its list.
            intent.putExtra("extra_cache_key", cacheKey);
            this.getActivity().startActivity(intent);
        }

    }
}
