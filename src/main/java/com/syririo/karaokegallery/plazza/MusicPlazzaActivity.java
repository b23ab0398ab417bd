/*
 * Links three action-bar tabs to a ViewPager in both directions: choosing a tab moves the pager,
 * and swiping the pager selects the matching tab. Each side only forwards a position to the other,
 * so tab index and page index must mean the same screen.
 */
package com.syririo.karaokegallery.plazza;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;

import com.syririo.common.BaseActivity;
import com.syririo.karaokegallery.R;

/**
 * The music plaza: recent, most played and most liked records, one tab each, kept in step with
 * the pager.
 */
public class MusicPlazzaActivity extends BaseActivity implements ActionBar.TabListener,
		ViewPager.OnPageChangeListener {

	private ViewPager mViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plazza_tabs);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(new PlazzaTabsPagerAdapter(getSupportFragmentManager()));
		// The listener is set before any tab exists. The first addTab selects tab 0 and calls
		// onTabSelected, which only sets the pager to page 0, where it already is.
		mViewPager.setOnPageChangeListener(this);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Same order as PlazzaTabsPagerAdapter's positions.
		actionBar.addTab(actionBar.newTab().setText(R.string.plazza_tab_recent)
				.setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(R.string.plazza_tab_most_played)
				.setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(R.string.plazza_tab_most_liked)
				.setTabListener(this));
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Selecting the tab calls onTabSelected, which sets the pager to the page it already
		// shows. That does not select a new page, so the round trip stops there.
		getSupportActionBar().setSelectedNavigationItem(position);
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// The tab position is used directly as the page index.
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
