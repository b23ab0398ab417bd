/*
 * Loads Song objects in the background from a content URI, parsing each row's json column into a
 * Song. The constructor registers a content observer on the URI and its descendants, so a change
 * there forces a fresh load, and onReset unregisters it. Each load keeps its cursor in mCursor,
 * and deliverResult closes and clears it before handing the list on.
 */
package com.syririo.common.widget;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import com.syririo.common.JSONUtil;
import com.syririo.karaokegallery.model.Song;

import java.util.ArrayList;
import java.util.List;

public class SongLoader extends AsyncTaskLoader<List<Song>> {

	protected Context mContext;
	Uri mUri;
	Cursor mCursor;
	String[] mProjection;
	String mSelection;
	String[] mSelectionArgs;
	String mSortOrder;
	 final Loader<List<Song>>.ForceLoadContentObserver mObserver;

	public SongLoader(Context context, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		super(context);

		mContext = context;

		mUri = uri;
		mProjection = projection;
		mSelection = selection;
		mSelectionArgs = selectionArgs;
		mSortOrder = sortOrder;
		mObserver = new ForceLoadContentObserver();
		mContext.getContentResolver().registerContentObserver(mUri, true, mObserver);
	}

	@Override
	public List<Song> loadInBackground() {
		mCursor = mContext.getContentResolver().query(mUri, mProjection, mSelection, mSelectionArgs, mSortOrder);
		List<Song> results = new ArrayList<Song>();
		if (mCursor != null) {
			// The query must return a column named json, because getColumnIndex gives -1 when the
			// column is absent.
			int index = mCursor.getColumnIndex("json");
			while (mCursor.moveToNext()) {
				String json = mCursor.getString(index);
				results.add(JSONUtil.objectFromJson(json, Song.class));
			}
		}
		return results;
	}

	@Override
	public void deliverResult(List<Song> data) {
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
		super.deliverResult(data);
	}

	@Override
	protected void onStartLoading() {
		// After any delivered result mCursor is null again, so each start triggers a new load.
		if (mCursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		mContext.getContentResolver().unregisterContentObserver(mObserver);
	}

}
