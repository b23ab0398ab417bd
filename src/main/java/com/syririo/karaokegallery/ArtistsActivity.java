/*
 * Shows the artist names stored as a JSON string array in one category row, and opens a song list
 * for the tapped artist. The activity requires EXTRA_ROWID, passes it to the list fragment
 * declared in its layout, and forwards resume, pause and destroy to its ad view. The fragment's
 * loader queries that category row by id with a single artists column and builds the adapter from
 * the first row.
 */
package com.syririo.karaokegallery;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.syririo.common.BaseActivity;
import com.syririo.common.GoogleAdmob;
import com.syririo.common.GoogleAnalyticsManager;
import com.syririo.common.JSONUtil;
import com.syririo.karaokegallery.provider.DatabaseHelper;
import com.syririo.karaokegallery.songlist.SongBrowseListActivity;

import java.util.ArrayList;
import java.util.Arrays;

public class ArtistsActivity extends BaseActivity {
	private static final String TAG = "ArtistListActivity";

	long rowid;
	private GoogleAdmob googleAd = null;

	@Override
	protected void onResume() {
		// googleAd is created in onCreate, which the framework runs before onResume.
		googleAd.resume();
		super.onResume();
		GoogleAnalyticsManager.getInstance().trackPageView("artist_list");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.artists);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// -1 serves as the absent marker, so a missing extra stops creation with an exception.
		rowid = getIntent().getLongExtra("EXTRA_ROWID", -1);
		if (rowid == -1) {
			throw new IllegalArgumentException(
					"no row id passed for ArtistsActivity");
		}
		if (!TextUtils.isEmpty(getIntent().getStringExtra("EXTRA_TITLE"))) {
			getSupportActionBar().setTitle(
					getIntent().getStringExtra("EXTRA_TITLE"));
		}

		// The fragment builds its loader URI from rowid, so rowid has to be set here.
		ArtistListFragment listFragment = (ArtistListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.artists_list);
		listFragment.rowid = rowid;
		googleAd = new GoogleAdmob(this, R.id.google_ad);
	}

	@Override
	protected void onPause() {
		googleAd.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		googleAd.destroy();
		super.onDestroy();
	}

	public static class ArtistListFragment extends ListFragment
			implements LoaderManager.LoaderCallbacks<Cursor> {
		final String[] mProjection = { "artists" };
		ArrayAdapter<String> mAdapter;
		long rowid;

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			setHasOptionsMenu(false);

			mAdapter = new ArrayAdapter<String>(getActivity(),
					R.layout.artist_list_item, R.id.text1, new ArrayList<String>());
			// The list stays hidden until onLoadFinished finds a row, so an empty cursor leaves it
			// hidden.
			setListShown(false);
			getLoaderManager().initLoader(0 /* loader id */, null /* bundle */,
					this /* LoaderCallbacks */);

		}

		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			Uri uri = ContentUris.withAppendedId(
					DatabaseHelper.CategoryTable.CONTENT_ID_URI_BASE, rowid);
			return new CursorLoader(getActivity(), uri, mProjection, null, null,
					null);
		}

		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			if (cursor.moveToFirst()) {
				// Column 0 is the only projected column, artists, holding a JSON array such as
				// ["A","B"] that becomes two list rows.
				String json = cursor.getString(0);
				String[] artists = JSONUtil.objectFromJson(json, String[].class);
				mAdapter = new ArrayAdapter<String>(getActivity(),
						R.layout.artist_list_item, R.id.text1, new ArrayList<String>(Arrays.asList(artists)));
				setListAdapter(mAdapter);
				setListShown(true);
			}
		}

		public void onLoaderReset(Loader<Cursor> loader) {
			// Clearing works because the adapters are backed by an ArrayList, not the fixed-size
			// view that Arrays.asList returns.
			mAdapter.clear();
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			String artistName = mAdapter.getItem(position);
			Intent intent = new Intent(getActivity(), SongBrowseListActivity.class);
			// The name serves as both the next screen's title and its artist filter.
			intent.putExtra("EXTRA_TITLE", artistName);
			intent.putExtra("EXTRA_BROWSING_ARTIST_NAME", artistName);
			getActivity().startActivity(intent);
			
		}
	}
}
