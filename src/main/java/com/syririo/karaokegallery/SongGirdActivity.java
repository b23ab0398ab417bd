/*
 * Shows songs in a grid through LargePictureSongAdapter. It reads the list from DudeCache under
 * the extra_cache_key intent extra, and finishes at once when no key is given.
 */
package com.syririo.karaokegallery;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.GridView;

import com.syririo.common.BaseActivity;
import com.syririo.common.DudeCache;
import com.syririo.karaokegallery.model.Song;

import java.util.List;

/**
 * 显示大图片的GridView
 */
public class SongGirdActivity extends BaseActivity {

	GridView mGrid;
	LargePictureSongAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.song_gird);
		mGrid = (GridView) findViewById(R.id.gird);

		String cacheKey = getIntent().getStringExtra("extra_cache_key");
		if (TextUtils.isEmpty(cacheKey)) {
			finish();
		} else {
			// The cast is unchecked, so the object cached under this key must be a List of Song.
			List<Song> songList = (List<Song>) DudeCache.getIntance().get(cacheKey);
			mAdapter = new LargePictureSongAdapter(this, songList, false);
			mGrid.setAdapter(mAdapter);
		}
	}
}
