/*
 * Shows help as swipeable pages, one question and its answer per page, taken from two parallel
 * string arrays. The adapter pairs the arrays by index and creates a fragment for each page. The
 * state pager adapter may destroy off-screen fragments and recreate them later, so each fragment
 * reads its texts from its arguments bundle. The tab and page listener methods do nothing.
 */
package com.syririo.karaokegallery;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syririo.common.BaseActivity;

public class HelpActivity extends BaseActivity implements
		ActionBar.TabListener, ViewPager.OnPageChangeListener {
	private ViewPager mViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help2);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(new HelpViewAdapater(getSupportFragmentManager(),
				this));
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {

	}

	static class HelpViewAdapater extends FragmentStatePagerAdapter {
		Context mContext;
		String[] questions;
		String[] answers;

		public HelpViewAdapater(FragmentManager fm, Context context) {
			super(fm);
			mContext = context;
			questions = mContext.getResources().getStringArray(
					R.array.questions);
			answers = mContext.getResources().getStringArray(R.array.answers);
			// Indexes must line up, so unequal lengths stop the pager from being set up. The page
			// count comes from questions alone.
			if (questions.length != answers.length) {
				throw new IllegalStateException(
						" question and answers do not match");
			}
		}

		@Override
		public Fragment getItem(int position) {
			return QAFragment.newInstsance(questions[position],
					answers[position]);
		}

		@Override
		public int getCount() {
			return questions.length;
		}

	}

	public static class QAFragment extends Fragment {
		String question;
		String answer;

		public static QAFragment newInstsance(String question, String answer) {
			QAFragment f = new QAFragment();
			// Passing the texts as arguments lets the framework rebuild the fragment through its
			// no-argument constructor and still find them.
			Bundle args = new Bundle();
			args.putString("question", question);
			args.putString("answer", answer);
			f.setArguments(args);
			return f;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// The texts are read on each view creation, so a restored fragment, whose fields start
			// empty, still shows them.
			question = getArguments().getString("question");
			answer = getArguments().getString("answer");
			View view = inflater.inflate(R.layout.qa, container, false);
			TextView tq = (TextView) view.findViewById(R.id.question);
			tq.setText(question);
			TextView ta = (TextView) view.findViewById(R.id.answer);
			ta.setText(answer);
			return view;
		}
	}
}
