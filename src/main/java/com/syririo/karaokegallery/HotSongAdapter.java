/*
 * Shows songs as pages of a ViewPager, each page built from hot_song_item with the song's artist
 * and title, and its picture requested from an ImageFetcher by position. The fetcher is registered
 * with this adapter, which answers getImageData and getImageCount for those positions from the
 * current song list. swapData replaces the list and refreshes the pager. Tapping a page caches the
 * whole list under a timestamped key and opens SongGirdActivity with that key.
 */
package com.syririo.karaokegallery;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syririo.common.DudeCache;
import com.syririo.karaokegallery.image.ImageCache;
import com.syririo.karaokegallery.image.ImageFetcher;
import com.syririo.karaokegallery.image.ImageWorker;
import com.syririo.karaokegallery.model.Song;

import java.util.List;

public class HotSongAdapter extends PagerAdapter implements ImageWorker.ImageWorkerAdapter{
    /**
     * Built once in the constructor with a 160 thumbnail size and a cache named "songlist";
     * loadImage gets only a position and a view.
     */
    private ImageFetcher mImageWorker;
    private Context mContext;
    private List<Song> mSongList;
    private LayoutInflater inflater;

    public HotSongAdapter(Context context) {
        mContext = context;
        inflater = LayoutInflater.from(mContext);

        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams("songlist");

        int mImageThumbSize = 160;

        mImageWorker = new ImageFetcher(context, mImageThumbSize);
        mImageWorker.setAdapter(this);
        mImageWorker.setImageCache(new ImageCache(context, cacheParams));

    }

    /**
     * Keeps the given list reference as is; passing null makes getCount return 0, so the pager
     * shows no pages.
     */
    public void swapData(List<Song> cursor) {
        mSongList = cursor;
        notifyDataSetChanged();
    }

    @Override
    public float getPageWidth(int position) {
      // Each page takes 0.3 of the pager's width, so about three pages show side by side.
      return 0.3f;
    }

    @Override
    public int getCount() {
        return mSongList == null ? 0 : mSongList.size();
    }

    @Override
    public Object instantiateItem ( ViewGroup collection, final int position) {
        View view = inflater.inflate(R.layout.hot_song_item, collection, false);

        ImageView image = (ImageView) view.findViewById(R.id.song_large_picture);

        TextView artist = (TextView) view.findViewById(R.id.hot_song_artist);
        TextView title = (TextView) view.findViewById(R.id.hot_song_title);

        // Without a list the inflated page is still added and clickable, but its text and image
        // stay unset.
        if(mSongList!=null){
            Song song = mSongList.get(position);
            artist.setText(song.artist);
            title.setText(song.title);

            mImageWorker.loadImage(position, image);
        }

        // The position is captured in the listener, so a click reports the position the page was
        // built for.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HotSongAdapter.this.onItemClicked(position);
            }
        });

        // Returning the same view it adds lets isViewFromObject match pages by identity.
        collection.addView(view,0);
        return view;
    }

    /**
     * The position is not used; the whole list is cached, not only the tapped song.
     */
    protected void onItemClicked(int position) {
        Intent intent = new Intent(mContext, SongGirdActivity.class);
        // The key is "hotsong" plus the current millisecond time, so at time 12345 it is
        // "hotsong12345".
        String cacheKey = "hotsong" + System.currentTimeMillis();
        DudeCache.getIntance().put(cacheKey, mSongList);
        intent.putExtra("extra_cache_key", cacheKey);
        mContext.startActivity(intent);
    }

    @Override
    public void destroyItem(View collection, int position, Object view) {
        ((ViewPager) collection).removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }


    @Override
    public Object getImageData(int num) {
        // Gives the song's bigThumbnail, or null while no list is set.
        return mSongList != null ? mSongList.get(num).bigThumbnail : null;
    }

    @Override
    public int getImageCount() {
        return getCount();
    }
}
