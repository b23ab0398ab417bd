/*
 * Binds RecentSong items into list rows and, when a DataSource is supplied, adds one extra
 * trailing row that shows a loading spinner. Rendering that trailing row in getView calls
 * DataSource.loadNewData while the keepOnAppending flag is set, so scrolling to the end drives
 * paging. stopAppending and restartAppending flip that flag and redraw the list. Thumbnails come
 * from an ImageFetcher registered with this adapter, which reads each row's head image URL back
 * through getImageData and getImageCount. Callers should use getSongCout for the real number of
 * songs, because getCount includes the trailing row.
 */
package com.syririo.karaokegallery.plazza;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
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

public class RecentSongListAdapter extends DudeArrayAdapter<RecentSong> implements
        ImageWorker.ImageWorkerAdapter {
    private static final String IMAGE_CACHE_DIR = "thumbs";

    private LayoutInflater layoutInflater;
    private Handler handler;
    private View pendingView = null;
    private RecentSongListAdapter.DataSource dataSource;
    /**
     * When false, the trailing row hides its spinner and no longer requests data; it starts false
     * if no DataSource was given.
     */
    private AtomicBoolean keepOnAppending = new AtomicBoolean(true);
	private ImageFetcher mImageWorker;
	private int mImageThumbSize;

    public interface DataSource {
        public void loadNewData();
    }
    
    /**
     * The thumbnail size is read from the dimension resource before the fetcher is built, so the
     * fetcher gets that pixel size; its cache is named "recentsonglist".
     */
    public RecentSongListAdapter(Context context, RecentSongListAdapter.DataSource dataSource) {
        super(context, R.layout.recent_song_list_item);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.dataSource = dataSource;
        if (dataSource == null) {
            keepOnAppending.set(false);
        }
        handler = new Handler();
        ImageCache.ImageCacheParams cacheParams =
                new ImageCache.ImageCacheParams("recentsonglist");
        mImageThumbSize = context.getResources().getDimensionPixelSize(R.dimen.song_thumbnail_size);
        mImageWorker = new ImageFetcher(context, mImageThumbSize);
        mImageWorker.setAdapter(this);
        mImageWorker.setImageCache(new ImageCache(context, cacheParams));
    }

    public RecentSongListAdapter(Context context) {
        this(context, null);
    }

    class RecentSongListViewHolder {
        TextView title;
        TextView author;
        ImageView songPicture;
        TextView likeNumber;
        TextView clickNumber;
        TextView songScore;
        TextView createDate;
        RecentSong rSong;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // With a data source, the position equal to the song count is the trailing row; for
        // example, 10 songs make position 10 the loading row.
        if (position == super.getCount()) {
            return getPendingView(parent);
        }
        View currentView = convertView;
        RecentSongListViewHolder viewHolder;
        // A recycled view already carries its holder as a tag, so child views are looked up only
        // when a new row is inflated.
        if (convertView == null) {
        	currentView = layoutInflater.inflate(R.layout.recent_song_list_item, parent, false);
        	viewHolder = new RecentSongListViewHolder();
        	
            viewHolder.title = (TextView)currentView.findViewById(R.id.song_title);
            viewHolder.author = (TextView)currentView.findViewById(R.id.song_artist);
            viewHolder.songPicture = (ImageView)currentView.findViewById(R.id.song_picture);
            viewHolder.likeNumber = (TextView)currentView.findViewById(R.id.like_number_tv);
            viewHolder.clickNumber = (TextView)currentView.findViewById(R.id.click_number_tv);
            viewHolder.songScore = (TextView)currentView.findViewById(R.id.song_score_tv);
            viewHolder.createDate = (TextView)currentView.findViewById(R.id.song_create_date);
        	currentView.setTag(viewHolder);
        } else {
            viewHolder = (RecentSongListViewHolder)convertView.getTag();
        }

        RecentSong rsong = getItem(position);
        viewHolder.rSong = rsong;
        viewHolder.title.setText(rsong.songName);
        viewHolder.author.setText(rsong.regName);
        viewHolder.createDate.setText(formatCreateDate(rsong.timeStamp));
        viewHolder.songScore.setText(rsong.score);
        // Blank or whitespace-only like and click counts are shown as empty text, so a recycled
        // row never keeps an earlier song's numbers.
        if (rsong.like != null && !rsong.like.trim().isEmpty()) {
            viewHolder.likeNumber.setText(rsong.like);
        } else {
            viewHolder.likeNumber.setText("");
        }
        if (rsong.click != null && !rsong.click.trim().isEmpty()) {
            viewHolder.clickNumber.setText(rsong.click);
        } else {
            viewHolder.clickNumber.setText("");
        }
        
        // The placeholder background is set only when there is no URL; loadImage is still called
        // for every row.
        if(rsong.headImageUrl == null || rsong.headImageUrl.isEmpty()) {
            viewHolder.songPicture.setBackgroundResource(R.drawable.karaoke1);
        }
        mImageWorker.loadImage(position, viewHolder.songPicture);
        return currentView;
    }

    /**
     * The loading view is inflated once and reused, and each time it is rendered while appending
     * is on, another loadNewData request goes out.
     */
    private View getPendingView(ViewGroup parent) {
        if (pendingView == null) {
            pendingView = layoutInflater.
                    inflate(R.layout.song_loading_item, parent, false);
        }
        if (keepOnAppending.get()) {
            if (dataSource != null) {
                dataSource.loadNewData();
            }
            pendingView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
        } else {
            pendingView.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
        }

        return pendingView;
    }

    @Override
    public int getViewTypeCount() {
        // One extra view type keeps the loading row from being recycled as a song row.
        return super.getViewTypeCount() + 1;
    }

    @Override
    public RecentSong getItem(int position) {
        // Positions at or past the song count, such as the trailing row, yield null instead of
        // throwing.
        if (position >= super.getCount()) {
            return null;
        }
        return super.getItem(position);
    }

    @Override
    public int getItemViewType(int position) {
        // The trailing row takes the last type index, which is the one added by getViewTypeCount.
        if (position == super.getCount()) {
            return getViewTypeCount() - 1;
        }
        return super.getItemViewType(position);
    }

    @Override
    public int getCount() {
        // The extra slot exists only with a data source; without one, the count equals the number
        // of songs.
        return (dataSource != null ? super.getCount() + 1 : super.getCount());
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // The trailing row cannot be clicked or selected.
        return position != super.getCount();
    }
    
    public int getSongCout() {
        return super.getCount();
    }
    
    public void restartAppending() {
        keepOnAppending.set(true);
        notifyDataSetChanged();
    }

    public void stopAppending() {
        keepOnAppending.set(false);
        notifyDataSetChanged();
    }

	@Override
	public Object getImageData(int num) {
		// This reads the parent item directly, so num must be below the song count.
		return super.getItem(num).headImageUrl;
	}

	@Override
	public int getImageCount() {
		return getSongCout();
	}
	
    /**
     * Parses the value as epoch milliseconds and formats it as "yyyy-MM-dd HH:mm" in the device's
     * current time zone.
     */
    private String formatCreateDate(String timeStamp) {
    	String createDate = "";
    	try {
			long ts = Long.valueOf(timeStamp);
	    	Date dateTime = new Date(ts);
	    	Calendar cal = Calendar.getInstance();
	    	TimeZone tz = cal.getTimeZone();
	    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	    	sdf.setTimeZone(tz);
			createDate = sdf.format(dateTime);
		} catch (Exception e) {
			Log.e("formatCreateDate", "parse Create Date wrong");
		}
    	return createDate;
    }

}
