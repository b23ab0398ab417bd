/*
 * Backs the recent-song list, adding one extra footer row that asks its DataSource for more data
 * whenever it is displayed. When a DataSource is given, getCount reports the songs plus one and
 * the last position is the footer. The footer has its own view type and is never enabled. Song
 * rows are bound through a view holder, and images are loaded by an ImageFetcher that reads URLs
 * back through getImageData and getImageCount. restartAppending and stopAppending flip a shared
 * flag that decides whether the footer loads more and shows its spinner.
 */
package com.syririo.karaokegallery.songlist;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syririo.common.widget.DudeArrayAdapter;
import com.syririo.karaokegallery.R;
import com.syririo.karaokegallery.image.ImageCache;
import com.syririo.karaokegallery.image.ImageFetcher;
import com.syririo.karaokegallery.image.ImageWorker;
import com.syririo.karaokegallery.model.RecentSong;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

public class RecentSongListAdapter extends DudeArrayAdapter<RecentSong> implements ImageWorker.ImageWorkerAdapter
{

    public interface DataSource
    {
        void loadNewData();
    }

    class RecentSongListViewHolder
    {
        RecentSong rSong;
        TextView title;
        TextView author;
        ImageView songPicture;
        TextView createDate;
    }

    private static final String IMAGE_CACHE_DIR = "thumbs";

    private LayoutInflater layoutInflater;
    private View pendingView = null;
    /**
     * An AtomicBoolean so the flag can be flipped from outside while the list reads it during
     * redraws.
     */
    private AtomicBoolean keepOnAppending = new AtomicBoolean(true);
    private DataSource dataSource;
    private Handler handler;

    private int mImageThumbSize;

    private ImageFetcher mImageWorker;
    
	public RecentSongListAdapter(Context context)
    {
        this(context, null);
    }

    public RecentSongListAdapter(Context context, DataSource dataSource)
    {
        super(context, R.layout.recent_song_list_item);
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.dataSource = dataSource;
        if (dataSource == null)
        {
            // Without a data source there is nothing to append, so the footer is marked as
            // finished.
            keepOnAppending.set(false);
        }
        this.handler = new Handler();

        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams("recentsonglist");

        mImageThumbSize =
                context.getResources().getDimensionPixelSize(R.dimen.song_thumbnail_size);
        mImageWorker = new ImageFetcher(context, mImageThumbSize);
        // The fetcher calls back into this adapter through the ImageWorkerAdapter methods to look
        // up image data by position.
        mImageWorker.setAdapter(this);
        mImageWorker.setImageCache(new ImageCache(context, cacheParams));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The footer sits one past the real songs, e.g. position 10 when there are 10 songs.
        if (position == super.getCount()) return getPendingView(parent);
        RecentSongListViewHolder viewHolder;
        View recentSongView;
        if (convertView == null)
        {
            recentSongView =
                    this.layoutInflater.inflate(R.layout.recent_song_list_item, parent, false);
            viewHolder = new RecentSongListViewHolder();
            viewHolder.title = (TextView) recentSongView.findViewById(R.id.song_title);
            viewHolder.author = (TextView) recentSongView.findViewById(R.id.song_artist);
            viewHolder.songPicture = (ImageView) recentSongView.findViewById(R.id.song_picture);
            viewHolder.createDate = (TextView) recentSongView.findViewById(R.id.song_create_date);
            recentSongView.setBackgroundResource(android.R.drawable.list_selector_background);
            // The holder is stored on the view so a recycled convertView skips the findViewById
            // lookups.
            recentSongView.setTag(viewHolder);
        }
        else
        {
            recentSongView = convertView;
            viewHolder = (RecentSongListViewHolder) convertView.getTag();
        }
        RecentSong rsong = getItem(position);
        viewHolder.rSong = rsong;
        viewHolder.title.setText(rsong.songName);
        viewHolder.author.setText(rsong.regName);
        viewHolder.createDate.setText(formatCreateDate(rsong.timeStamp));
        if (rsong.headImageUrl.isEmpty())
        {
            // Rows with no image URL get a default background; loadImage is still called for every
            // row.
            viewHolder.songPicture.setBackgroundResource(R.drawable.karaoke1);
        }
        mImageWorker.loadImage(position, viewHolder.songPicture);        
        return recentSongView;
    }

    private View getPendingView(ViewGroup parent)
    {
        // The footer view is inflated once and reused at each later display.
        if (pendingView == null)
        {
            pendingView = this.layoutInflater.inflate(R.layout.song_loading_item, parent, false);
        }
        if (keepOnAppending.get())
        {
            if (dataSource != null)
            {
                // Calling this every time the footer is drawn with appending on is what triggers
                // paging, so the data source must tolerate repeated calls.
                dataSource.loadNewData();
            }
            pendingView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
        }
        else
        {
            pendingView.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
        }
        return pendingView;
    }

    @Override
    public int getViewTypeCount()
    {
        // The extra type keeps the footer from being recycled as a song row or the reverse.
        return super.getViewTypeCount() + 1;
    }

    @Override
    public RecentSong getItem(int position)
    {
        // The footer position and anything past it return null instead of throwing.
        return position >= super.getCount() ? null : super.getItem(position);
    }

    @Override
    public int getItemViewType(int position)
    {
        // The footer takes the last type index, which is the one added in getViewTypeCount.
        return position == super.getCount() ? getViewTypeCount() - 1 : super.getItemViewType(position);
    }

    @Override
    public int getCount()
    {
        // e.g. 10 songs with a data source gives 11; without one it gives 10 and no footer row.
        return dataSource != null ? super.getCount() + 1 : super.getCount();
    }

    public boolean areAllItemsEnabled()
    {
        return false;
    }

    public boolean isEnabled(int position)
    {
        // The footer is never clickable; every song row is.
        return position != super.getCount();
    }

    /**
     * Counts only real songs, leaving out the footer that getCount may add.
     */
    public int getSongCout()
    {
        return super.getCount();
    }

    public void restartAppending()
    {
        keepOnAppending.set(true);
        // Notifying makes the list redraw the footer, which then picks up the new flag.
        notifyDataSetChanged();
    }

    public void stopAppending()
    {
        keepOnAppending.set(false);
        notifyDataSetChanged();
    }

    @Override
    public Object getImageData(int num)
    {
        // Reads from the superclass so a footer position is never looked up through the
        // null-returning getItem override.
        return super.getItem(num).headImageUrl;
    }

    @Override
    public int getImageCount()
    {
        return getSongCout();
    }
    
    private String formatCreateDate(String timeStamp)
    {
        // The timestamp is taken as epoch milliseconds, and a non-numeric value throws
        // NumberFormatException.
        long ts = Long.valueOf(timeStamp);
        Date dateTime = new Date(ts);
    	final Calendar cal = Calendar.getInstance();
        final TimeZone tz = cal.getTimeZone();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Formats in the device's default time zone, e.g. "0" becomes "1970-01-01 00:00" on a
        // device set to UTC.
        sdf.setTimeZone(tz);
        String formattedDate = sdf.format(dateTime);
        return formattedDate;
    }

}
