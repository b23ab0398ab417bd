/*
 * Loads every row of the notice table through a CursorLoader, turns each row's "json" column into
 * a Notice, and replaces the contents of the list fragment's adapter with the result. onCreate
 * attaches the adapter before calling initLoader, because onLoadFinished writes straight into
 * mAdapter and would otherwise hit a null field.
 */
package com.syririo.karaokegallery;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.syririo.common.BaseActivity;
import com.syririo.common.JSONUtil;
import com.syririo.karaokegallery.model.Notice;
import com.syririo.karaokegallery.provider.DatabaseHelper;

import java.util.ArrayList;


public class NotificationsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>{
    NotificationsAdapter mAdapter;
    ListFragment mListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.notifications);

        mListFragment = (ListFragment) getSupportFragmentManager().findFragmentById(R.id.list_fragment);
        mAdapter = new NotificationsAdapter(NotificationsActivity.this);
        mListFragment.setListAdapter(mAdapter);

        // Start loading data
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A null projection, selection and sort order ask for all columns of all rows in the
        // provider's default order, so the "json" column looked up later is among them.
        CursorLoader cl = new CursorLoader(NotificationsActivity.this, DatabaseHelper.NoticeTable.CONTENT_URI, null, null, null, null);
        return cl;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {
            // Presizing to the row count avoids regrowth, and an empty cursor gives an empty list,
            // which clears the adapter.
            ArrayList<Notice> list = new ArrayList<Notice>(data.getCount());

            int jsonColIndex = data.getColumnIndex("json");

            // The loop rewinds the cursor itself, so it still reads every row if the cursor was
            // left at another position.
            for (data.moveToFirst(); !data.isAfterLast(); data.moveToNext()) {
                String json = data.getString(jsonColIndex);

                Notice notice = JSONUtil.objectFromJson(json, Notice.class);

                list.add(notice);
            }

            // Update list
            mAdapter.clear();
            // The list is fully built before clear and addAll, so a row that fails to parse throws
            // before the adapter is touched and the old list stays on screen.
            mAdapter.addAll(list);

        } catch (Exception e) {
            // the cursor belongs to the loader, which closes it
            e.printStackTrace();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) { }
}
