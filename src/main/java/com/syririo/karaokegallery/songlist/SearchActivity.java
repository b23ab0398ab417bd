/*
 * On each editor action with non-blank text, hides the keyboard and shows a new BrowseListFragment
 * in the results area, replacing the previous results. The fragment is set to the search sync type
 * with the typed title as its key.
 */
package com.syririo.karaokegallery.songlist;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.syririo.common.BaseActivity;
import com.syririo.karaokegallery.R;
import com.syririo.karaokegallery.network.DataSyncIntentService;

public class SearchActivity extends BaseActivity implements TextView.OnEditorActionListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionbar = getSupportActionBar();
		actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.search);
		((TextView) findViewById(R.id.search_text)).setOnEditorActionListener(this);
	}

	/** Lists the songs whose title matches the typed text, in a new list for each search. */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		String title = v.getText().toString().trim();
		// Blank or whitespace-only text is not handled here; returning false leaves the action to
		// the default handling.
		if (title.length() == 0) {
			return false;
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

		SongBrowseListActivity.BrowseListFragment fragment = new SongBrowseListActivity.BrowseListFragment();
		// Both fields are set before the transaction is committed, so the fragment has them before
		// it is attached.
		fragment.syncType = DataSyncIntentService.DATASYNC_TYPE_SEARCH;
		fragment.searchKey = title;
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.search_results, fragment).commit();
		return true;
	}
}
