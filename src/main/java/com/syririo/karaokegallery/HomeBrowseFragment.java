/*
 * Shows the category list from the content provider through a CursorLoader. On first creation it
 * also embeds the hot-song pager and starts three background syncs. The loader callbacks swap each
 * new cursor into the SimpleCursorAdapter, so the list refreshes whenever the provider notifies a
 * change on the category URI. A tap passes the row id and category name to ArtistsActivity.
 */
package com.syririo.karaokegallery;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.syririo.karaokegallery.network.DataSyncIntentService;
import com.syririo.karaokegallery.provider.DatabaseHelper;

/**
 * Tab 0 of Home: the hot songs cover flow above the list of categories; a category opens its
 * artists. Asks the server for categories, hot songs and notices when first created.
 */
public class HomeBrowseFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Column order matters because onListItemClick reads the category name as column 1; the cursor
     * adapter also needs the _ID column.
     */
    private static final String[] PROJECTION = { DatabaseHelper.CategoryTable._ID,
            DatabaseHelper.CategoryTable.CATEGORY };

    private SimpleCursorAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home_browse, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts with no cursor until onLoadFinished supplies one; flags 0 because the loader, not
        // the adapter, watches for changes.
        mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.artist_list_item, null,
                new String[] { DatabaseHelper.CategoryTable.CATEGORY }, new int[] { R.id.text1 }, 0);
        setListAdapter(mAdapter);
        // Loader id 0 is the only loader; after recreation, initLoader reconnects to the existing
        // loader instead of querying again.
        getLoaderManager().initLoader(0, null, this);

        // After a configuration change the child fragment manager restores the pager itself, so
        // the fragment and the three syncs are added only the first time.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.hot_song_container, HotSongPagerFragment.newInstance()).commit();
            requestSync(DataSyncIntentService.DATASYNC_TYPE_CATEGORY);
            requestSync(DataSyncIntentService.DATASYNC_TYPE_HOT_SONG);
            requestSync(DataSyncIntentService.DATASYNC_TYPE_NOTICE);
        }
    }

    private void requestSync(int type) {
        Bundle extras = new Bundle();
        extras.putInt("EXTRA_SYNC_TYPE", type);
        DataSyncIntentService.requestSync(getActivity(), extras);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), DatabaseHelper.CategoryTable.CONTENT_URI, PROJECTION,
                null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The loader owns the cursors, so swapCursor is used here, which does not close the old
        // one.
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The adapter item is the cursor moved to this position, so column 1 is this row's
        // category name.
        Cursor cursor = (Cursor) mAdapter.getItem(position);
        Intent intent = new Intent(getActivity(), ArtistsActivity.class);
        intent.putExtra("EXTRA_ROWID", id);
        intent.putExtra("EXTRA_TITLE", cursor.getString(1));
        startActivity(intent);
    }
}
