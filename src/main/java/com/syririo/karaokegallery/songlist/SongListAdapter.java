/*
 * Binds Song items to list rows with title, artist, thumbnail and an action button. It uses the
 * same endless-scrolling footer as the detail adapter: when a DataSource is supplied, one extra
 * disabled row is added whose drawing asks for more data while appending is on. On each bind,
 * SongDownloadingManager attaches any running download receiver to the row holder, and then the
 * button is set for the song's state. Tapping the button either starts a download or opens
 * AndroidKaraokeGalleryActivity for a downloaded song. A download goes straight ahead for free
 * songs; otherwise a points check may spend offer-wall points after a confirmation dialog.
 * Thumbnails load through an ImageFetcher, which reads URLs back from this adapter through the
 * ImageWorkerAdapter methods.
 */
package com.syririo.karaokegallery.songlist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syririo.common.Config;
import com.syririo.common.Constants;
import com.syririo.common.GoogleAdmob;
import com.syririo.common.OfferWallAdsMgr;
import com.syririo.common.widget.DudeArrayAdapter;
import com.syririo.karaokegallery.AndroidKaraokeGalleryActivity;
import com.syririo.karaokegallery.R;
import com.syririo.karaokegallery.image.ImageCache;
import com.syririo.karaokegallery.image.ImageFetcher;
import com.syririo.karaokegallery.image.ImageWorker;
import com.syririo.karaokegallery.model.Song;
import com.tapjoy.TapjoySpendPointsNotifier;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base adapter to support endless scrolling.
 * 
 */
public class SongListAdapter extends DudeArrayAdapter<Song> implements
	ImageWorker.ImageWorkerAdapter, TapjoySpendPointsNotifier {

	private static final String IMAGE_CACHE_DIR = "thumbs";
	
	private LayoutInflater layoutInflater;
	private DataSource dataSource;
	private Handler handler;
	private ImageFetcher mImageWorker;
	/**
	 * Thumbnail edge size in pixels, read from a dimension resource and passed to the fetcher.
	 */
	private int mImageThumbSize;
	
	private View pendingView = null;
	
	private AtomicBoolean keepOnAppending = new AtomicBoolean(true);
	
	// tapjoy related code
	private TapjoySpendPointsNotifier spendPointsNotifier = this;
	private Context mContext;
	
	public interface DataSource {
		void loadNewData();
	}

	public SongListAdapter(Context context, DataSource dataSource) {
		super(context, R.layout.song_list_item);
		layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.dataSource = dataSource;
		if (dataSource == null) {
			keepOnAppending.set(false);
		}
		handler = new Handler();
		
        // Set the cache paramters
        ImageCache.ImageCacheParams cacheParams = 
                new ImageCache.ImageCacheParams("songlist");
        
        // The ImageFetcher takes care of loading images into our UI
        mImageThumbSize = context.getResources().getDimensionPixelSize(
        		R.dimen.song_thumbnail_size);
        
        // The fetcher gets this adapter so it can look up thumbnail data by position, and it gets
        // an ImageCache built from parameters named "songlist".
        mImageWorker = new ImageFetcher(context, mImageThumbSize);
        mImageWorker.setAdapter(this);
        mImageWorker.setImageCache(new ImageCache(context, cacheParams));
        
        mContext = context;
	}
	
	public SongListAdapter(Context context) {
		this(context, null);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// Position equal to the stored song count is the footer row.
		if (position == super.getCount()) {
			view = getPendingView(parent);
		} else {
			SongListViewHolder viewHolder;

			if (convertView == null) {
				view = layoutInflater.inflate(R.layout.song_list_item,
						parent, false);
				viewHolder = new SongListViewHolder();
				viewHolder.title = (TextView) view.findViewById(R.id.song_title);
				viewHolder.artistName = (TextView) view.findViewById(R.id.song_artist);
				viewHolder.songPicture = (ImageView) view.findViewById(R.id.song_picture);
				viewHolder.actionButton = (Button) view.findViewById(R.id.song_action);
				view.setTag(viewHolder);
			} else {
				view = convertView;
				viewHolder = (SongListViewHolder) convertView.getTag();
			}
			
			final Song song = getItem(position);
			final SongListViewHolder holder = viewHolder;
			viewHolder.song = song;
			viewHolder.title.setText(song.title);
			viewHolder.artistName.setText(song.artist);
			viewHolder.actionButton.setClickable(true);
			// In the default state the button offers a download, with a download icon for free
			// songs and a lock icon for the rest.
			if (song.state == Song.STATE_DEFAULT) {
				viewHolder.actionButton.setText(R.string.song_action_download);
				if (song.isFreeSong()) {
					viewHolder.actionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_download,0,0,0);
				} else {
					viewHolder.actionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock,0,0,0);
				}
			}
			
			// This runs after the default labels so that a stored receiver that has not started
			// yet can replace them with the waiting label. A true result means holder.receiver was
			// just set, so it is not null here.
			if (SongDownloadingManager.getInstance().updateDownloadStatus(song, viewHolder)
					&& !viewHolder.receiver.isStarted()) {
				viewHolder.actionButton.setText(R.string.song_action_downloading_wait);
				viewHolder.actionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_download,0,0,0);
			}
			
			// The downloaded state is applied last, so its label and icon replace any set above.
			if (song.state == Song.STATE_DOWNLOADED) {
				viewHolder.actionButton.setText(R.string.song_action_kg);
				viewHolder.actionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sing,0,0,0);
			}
			
			viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The state is read when the button is tapped, not when the row was bound.
					// After downloadSong sets STATE_DOWNLOAD_WAIT, further taps fall to the
					// default branch and do nothing.
					switch (song.state) {
					case Song.STATE_DEFAULT:
						startSongDownload(holder, song, (Button)v);
						break;
					case Song.STATE_DOWNLOADED:
						if(Config.debug){
							Log.d("SongListAdapter", "$$$$$$$$$$$$$$$$$$$$ songLocation is " + song.generateLocation() + " songId is " + song.generateSongId());
						}
						Intent intent = new Intent(getContext(), AndroidKaraokeGalleryActivity.class);
						intent.putExtra("localUrl", Constants.DOWNLOAD_PATH + song.generateLocation());
						intent.putExtra("type", "kg");
						intent.putExtra("EXTRA_SONG_ID", song.generateSongId());
						getContext().startActivity(intent);
						break;
					default:
						break;
					}
				}
				
				private void startSongDownload(SongListViewHolder viewHolder, final Song song, final Button button) {
					// Since && binds tighter than ||, the download goes ahead without points when
					// the song is free, or when Play Services is available and ads are disabled.
					if (song.isFreeSong() || 
							(GoogleAdmob.isGooglePlayServiceAvailable(mContext)) && (!GoogleAdmob.isAdsEnabled())) {
						downloadSong(viewHolder, song, button);
					} else {
						final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
						final int needPoints = OfferWallAdsMgr.costPerSong();
						int curPoints = OfferWallAdsMgr.queryPoints(getContext());
						// If a song costs 10 points and 4 are held, the offer-wall dialog opens;
						// with 10 or more held, the spend confirmation is shown instead.
						if (needPoints > curPoints) {
							// not enough points, open tapjoy offer wall
							builder.setMessage(R.string.ad_offerwall_open_confirm_question);
							builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									OfferWallAdsMgr.openOfferWall(getContext());
								}
							})
							.setNegativeButton(R.string.cancel, 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// User cancelled the dialog
									}
								});
							Dialog dialog = builder.create();
							dialog.show();
						} else {
							// The message is the first string, the cost and the second string,
							// joined by spaces.
							String tip = getContext().getResources().getString(R.string.point_spending1)
									+ " " + needPoints + " " +
									getContext().getResources().getString(R.string.point_spending2);
							builder.setMessage(tip);
							builder.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// Chooses one of two OfferWallAdsMgr spend calls; only the
										// second passes this adapter as the notifier for
										// getSpendPointsResponse. The download starts right after
										// the spend call, without waiting for a response.
										if(OfferWallAdsMgr.isChinese()) {
											OfferWallAdsMgr.spendPoints(getContext(), needPoints);
										} else {
											OfferWallAdsMgr.spendPoints(spendPointsNotifier, needPoints, mContext);
										}
										// start download
										downloadSong(viewHolder, song, button);
									}});
							builder.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// User cancelled the dialog
									}});
                            Dialog dialog = builder.create();
                            dialog.show();
						}
					}
				}	
			});
			
			// The image is requested by position; the fetcher reads its source through
			// getImageData.
			mImageWorker.loadImage(position, viewHolder.songPicture);
		}
		return view;
	}
	
	/**
	 * Passes the adapter's handler, created on the thread that built the adapter, to the receiver.
	 * It also disables the button and sets STATE_DOWNLOAD_WAIT so later taps are ignored.
	 */
	private void downloadSong(SongListViewHolder viewHolder, Song song,
			final Button button) {
		// start download
		SongDownloadingManager.getInstance().download(getContext(), song, viewHolder, handler);
		button.setText(R.string.song_action_downloading_wait);
		button.setClickable(false);
		song.state = Song.STATE_DOWNLOAD_WAIT;
	}

	@Override
	public void getSpendPointsResponse(String currencyName, int pointTotal) {
		if(Config.debug){
			Log.i("SongListAdapter", "spend Points = " + pointTotal);
		}
		// Stores the point total reported after a successful spend.
		OfferWallAdsMgr.updatePoints(pointTotal, mContext);
	}
	
	@Override
	public void getSpendPointsResponseFailed(String errMsg) {
		if(Config.debug){
			Log.i("SongListAdapter", "Failed to spend points, " + errMsg);
		}
	}
	
	private View getPendingView(ViewGroup parent) {
		if (pendingView == null) {
			pendingView = layoutInflater.inflate(R.layout.song_loading_item, parent, false);
		}
		
		// As in the detail adapter, drawing the footer while appending is on calls loadNewData.
		if (keepOnAppending.get()) {
			if (dataSource != null)
				dataSource.loadNewData();
			pendingView.findViewById(R.id.progress)
					.setVisibility(View.VISIBLE);
		} else {
			pendingView.findViewById(R.id.progress)
					.setVisibility(View.INVISIBLE);
		}
		
		return pendingView;
	}
	
	public int getViewTypeCount () {
		return super.getViewTypeCount() + 1;
	}
	
	public Song getItem(int position) {
		// Returns null for the footer position.
		return position >= super.getCount() ? null : super.getItem(position);
	}
	
	public int getItemViewType (int position) {
		return position == super.getCount()? getViewTypeCount() - 1: super.getItemViewType(position);
	}
	
	public int getCount () {
		// The footer counts only when a DataSource was supplied.
		return dataSource != null ? super.getCount() + 1: super.getCount();
	}
	
	public boolean areAllItemsEnabled () {
		return false;
	}
	
	public boolean isEnabled (int position) {
		return position == super.getCount() ? false : true;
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
		// Reads super.getItem directly, so num must be below getImageCount().
		return super.getItem(num).thumbnail;
	}

	@Override
	public int getImageCount() {
		// Excludes the footer, so the fetcher never asks for an image at the footer position.
		return getSongCout();
	}
}
