/*
 * Adapts a list of songs to either coverflow items showing artist and title on separate views, or
 * large list items showing "artist-title" on one line, chosen once in the constructor. getView
 * reuses recycled views through a ViewHolder kept in the view's tag and asks an ImageFetcher to
 * load each item's picture by position. The fetcher is registered with this adapter, which answers
 * getImageData with the song's big thumbnail, falling back to the plain thumbnail.
 */
package com.syririo.karaokegallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syririo.karaokegallery.image.ImageCache;
import com.syririo.karaokegallery.image.ImageFetcher;
import com.syririo.karaokegallery.image.ImageWorker;
import com.syririo.karaokegallery.model.Song;

import java.util.List;

public class LargePictureSongAdapter extends ArrayAdapter<Song> implements ImageWorker.ImageWorkerAdapter {

    /**
     * In coverflow mode artist and title are set, otherwise text is; image is set in both.
     */
    static class ViewHolder {
        ImageView image;
        TextView artist;
        TextView title;
        TextView text;// artist and title on one line
    }

    private ImageFetcher mImageWorker;
    private boolean mCoverFlow;
    private Context mContext;

    public LargePictureSongAdapter(Context context,
            List<Song> songList, boolean coverflow) {
        // Resource id -1, because getView inflates its own layouts.
        super(context, -1, songList);

        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
                "songlist");

        int mImageThumbSize = 160;

        mImageWorker = new ImageFetcher(context, mImageThumbSize);
        mImageWorker.setAdapter(this);
        mImageWorker.setImageCache(new ImageCache(context, cacheParams));
        
        mContext = context;

        // Fixed for the adapter's lifetime, so a recycled view always has a holder of the matching
        // mode.
        mCoverFlow = coverflow;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            if (mCoverFlow) {
                view = LayoutInflater.from(mContext).inflate(R.layout.song_coverflow_item, parent, false);
                holder.artist = (TextView) view.findViewById(R.id.hot_song_artist);
                holder.title = (TextView) view.findViewById(R.id.hot_song_title);
                holder.image = (ImageView) view.findViewById(R.id.song_large_picture);
            } else {
                view = LayoutInflater.from(mContext).inflate(R.layout.song_list_item_large, parent, false);
                holder.text = (TextView) view.findViewById(R.id.hot_song_header);
                holder.image = (ImageView) view.findViewById(R.id.song_large_picture);
            }

            view.setTag(holder);
        } else {
            // A recycled view already holds its ViewHolder in its tag from the first inflation.
            holder = (ViewHolder) view.getTag();
        }

        Song song = getItem(position);
        if (mCoverFlow) {
            holder.artist.setText(song.artist);
            holder.title.setText(song.title);
        } else {
            // An artist "A" and title "B" show as "A-B".
            holder.text.setText(song.artist + "-" + song.title);
        }

        // The request carries only the position; the picture source comes back through
        // getImageData.
        mImageWorker.loadImage(position, holder.image);

        return view;
    }
    
    @Override
    public Object getImageData(int num) {
        Song item = getItem(num);
        // Prefers bigThumbnail and uses thumbnail only when bigThumbnail is null.
        return item.bigThumbnail == null ? item.thumbnail : item.bigThumbnail;
    }

    @Override
    public int getImageCount() {
        return getCount();
    }

}
