/*
 * Supplies the rows of the slide-out menu: an icon and a title per entry, held as SlidingMenuData
 * in a Vector. The constructor fills the entries once from a string array. getView shows each
 * entry using a view holder on recycled rows, and updateAdapterData lets callers swap an entry's
 * icon and title by id.
 */
package com.syririo.karaokegallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syririo.common.GoogleAdmob;

import java.util.Vector;

public class SlideMenuListViewAdapter extends BaseAdapter
{

	private LayoutInflater mInflater = null;
	private Vector<SlidingMenuData> slidingMenuData = new Vector<SlidingMenuData>();

	public SlideMenuListViewAdapter(Context context)
	{
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		initSlidingMenuData(context);
	}

	public void initSlidingMenuData(Context ctx)
	{

		// Each entry's id is its index into this array, so ids stay fixed even when an entry is
		// left out.
		String[] SlideMenuTitlesList = ctx.getResources().getStringArray(
				R.array.slide_menu_text_array);

		// login
		slidingMenuData.add(new SlidingMenuData(SlideMenuTitlesList[0],
				R.drawable.slide_login, 0));

		// settings
		slidingMenuData.add(new SlidingMenuData(SlideMenuTitlesList[1],
				R.drawable.slide_setting, 1));

		// hot music
		slidingMenuData.add(new SlidingMenuData(SlideMenuTitlesList[2],
				R.drawable.slide_hotmusic, 2));

		// search
		slidingMenuData.add(new SlidingMenuData(SlideMenuTitlesList[3],
				R.drawable.slide_search, 3));

		// shop
		slidingMenuData.add(new SlidingMenuData(SlideMenuTitlesList[4],
				R.drawable.slide_money, 4));

		// The subscription entry exists only when Google Play services are available. Without them
		// there are 8 rows, and position 5 is "about me" with id 6.
		if(GoogleAdmob.isGooglePlayServiceAvailable(ctx)){
			// subscription
			slidingMenuData.add(new SlidingMenuData(SlideMenuTitlesList[5],
					R.drawable.slide_subscription, 5));
		}

		// about me
		slidingMenuData.add(new SlidingMenuData(SlideMenuTitlesList[6],
				R.drawable.slide_info, 6));

		// high score
		slidingMenuData.add(new SlidingMenuData(SlideMenuTitlesList[7],
				R.drawable.slide_highscore, 7));
		
		// exit
		slidingMenuData.add(new SlidingMenuData(SlideMenuTitlesList[8],
				R.drawable.slide_shutdown, 8));
		
	}

	public int getCount()
	{
		return slidingMenuData.size();
	}

	/**
	 * Always returns null; callers must identify rows through getItemId.
	 */
	public Object getItem(int arg0)
	{
		return null;
	}

	/**
	 * Returns the entry's fixed id rather than its position, which is what tells entries apart
	 * once the subscription row is missing.
	 */
	public long getItemId(int position)
	{
		SlidingMenuData data = slidingMenuData.get(position);
		return data.getId();
	}

	public int getViewTypeCount()
	{
		return super.getViewTypeCount();
	}

	public int getItemViewType(int position)
	{
		return super.getItemViewType(position);
	}

	/**
	 * Changes every entry with a matching id; an unknown id changes nothing. It does not call
	 * notifyDataSetChanged itself.
	 */
	public void updateAdapterData(int id, int resImgId, String title)
	{
		for (int i = 0; i < slidingMenuData.size(); i++)
		{
			SlidingMenuData data = slidingMenuData.get(i);
			if (data.getId() == id)
			{

				data.setIconResId(resImgId);
				data.setTitle(title);
			}
		}
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{

		SlideMenuItemViewHolder holder = null;

		// The holder is stored as the view's tag, so a recycled row skips the findViewById
		// lookups.
		if (convertView == null)
		{

			holder = new SlideMenuItemViewHolder();
			convertView = mInflater.inflate(R.layout.drawer_list_item, null);

			holder.icon = (ImageView) convertView
					.findViewById(R.id.slide_menu_pic);
			holder.title = (TextView) convertView
					.findViewById(R.id.slide_menu_text);

			convertView.setTag(holder);
		}
		else
		{
			holder = (SlideMenuItemViewHolder) convertView.getTag();
		}

		SlidingMenuData data = slidingMenuData.get(position);

		holder.icon.setImageResource(data.getIconResId());
		holder.title.setText(data.getTitle());

		return convertView;
	}

	class SlideMenuItemViewHolder
	{
		public ImageView icon;
		public TextView title;
	}
}
