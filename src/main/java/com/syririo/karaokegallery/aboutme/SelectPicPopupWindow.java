/*
 * Full-screen popup offering take picture, choose local picture and cancel. The two picture items
 * share the click listener passed by the caller, which handles dismissal; cancel dismisses the
 * popup itself.
 */
package com.syririo.karaokegallery.aboutme;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.syririo.karaokegallery.R;

public class SelectPicPopupWindow extends PopupWindow {

	private View mMenuView = null;
	private RelativeLayout takePicRLBtn = null;
	private RelativeLayout localPicRLBtn = null;
	private RelativeLayout cancelRLBtn = null;

	public SelectPicPopupWindow(Activity context,
			OnClickListener itemsOnClick ) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.select_pic_popupwindow, null);
		
		// The three items are found in the inflated menu view, not in the activity.
		takePicRLBtn = (RelativeLayout) mMenuView.findViewById(R.id.take_pic);
		localPicRLBtn = (RelativeLayout) mMenuView.findViewById(R.id.from_local_pic);
		cancelRLBtn = (RelativeLayout) mMenuView.findViewById(R.id.cancel_photo);

		cancelRLBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// 设置按钮监听
		takePicRLBtn.setOnClickListener(itemsOnClick);
		localPicRLBtn.setOnClickListener(itemsOnClick);
		
		/* 设置弹出窗口特征 */
		// 设置视图
		this.setContentView(this.mMenuView);
		// 设置弹出窗体的宽和高
		this.setWidth(LayoutParams.FILL_PARENT);
		this.setHeight(LayoutParams.FILL_PARENT);
	}
}
