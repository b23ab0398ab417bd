/*
 * Array adapter that draws each `ShareItem` as a row with an icon and a title from the given
 * layout. It uses the view-holder pattern: a recycled row keeps its looked-up child views in its
 * tag, so `findViewById` runs only when a row is first inflated.
 */
package com.syririo.karaokegallery.sharing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syririo.karaokegallery.R;
import com.syririo.karaokegallery.model.ShareItem;

public class ShareListAdapter extends ArrayAdapter<ShareItem> {

	Context context; 
	int layoutResourceId;    
	ShareItem data[] = null;
	private LayoutInflater inflater;

	public ShareListAdapter(Context context, int layoutResourceId, ShareItem[] data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
		this.inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View row = convertView;
		ShareItemHolder holder;

		// A null `convertView` means nothing can be recycled, so the row is inflated and its
		// holder attached. Otherwise the holder stored earlier is reused.
		if(row == null) {
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new ShareItemHolder();
			holder.imgIcon = (ImageView)row.findViewById(R.id.share_imgIcon);
			holder.txtTitle = (TextView)row.findViewById(R.id.share_txtTitle);

			row.setTag(holder);
		} else {
			holder = (ShareItemHolder)row.getTag();
		}

		// Reads from the adapter's own array reference, so position must stay within the array
		// passed to the constructor.
		ShareItem shareItem = data[position];
		holder.txtTitle.setText(shareItem.title);
		holder.imgIcon.setImageResource(shareItem.icon);

		return row;
	}

	/**
	 * Caches the two child views of one row; it is static, so it holds no reference to the
	 * adapter.
	 */
	static class ShareItemHolder	{
		ImageView imgIcon;
		TextView txtTitle;
	}
}
