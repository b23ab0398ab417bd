/*
 * Uses a single ImageView as the whole content, with no layout resource. The file is decoded at
 * full size on the UI thread; if it cannot be decoded, decodeFile returns null and the view stays
 * empty.
 */
package com.syririo.karaokegallery.myalbum;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.syririo.common.BaseActivity;

/** Shows the album picture whose path is the extra "picture_name". */
public class AlbumPictureView extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView picture = new ImageView(this);
		picture.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("picture_name")));
		setContentView(picture);
	}
}
