/*
 * Lists every row of the download table with the shared song projection, without paging.
 */
package com.syririo.karaokegallery.songlist;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.syririo.karaokegallery.provider.DatabaseHelper.DownloadTable;

/** The downloaded songs; a row opens the song's detail. */
public class MyDownloadListFragment extends SongListCursorFragment {

	@Override
	protected boolean supportEndlessScrolling() {
		return false;
	}

	@Override
	protected Loader<Cursor> createCursorLoader(int loaderId, Bundle args) {
		// No selection or sort order, so all downloads come back in the provider's default order.
		return new CursorLoader(getActivity(), DownloadTable.CONTENT_URI, sProjection,
				null, null, null);
	}
}
