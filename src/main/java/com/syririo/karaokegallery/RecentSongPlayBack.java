/*
 * Streams a recorded song from the URL in the launching intent and shows its title, singer name
 * and singer head image, with buttons to like, share or open the singer's profile. onCreate
 * reports the click to the server, creates the MediaPlayer and hands it to LoadStreamAudioTask,
 * which prepares and starts it off the UI thread and schedules playTimer. Every timer tick posts a
 * message to handler, which moves the seek bar and the elapsed-time label while mIsPlaying is
 * true. The play button, the seek bar and the completion listener all update mIsPlaying. Leaving
 * by back or by destroy calls releasePlaybackResource to free the player and timer.
 */
package com.syririo.karaokegallery;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syririo.common.BaseActivity;
import com.syririo.common.Config;
import com.syririo.common.Constants;
import com.syririo.common.FileUtil;
import com.syririo.common.GoogleAdmob;
import com.syririo.karaokegallery.aboutme.ImageDownloader;
import com.syririo.karaokegallery.image.DiskLruCache;
import com.syririo.karaokegallery.login.LoginActivity;
import com.syririo.karaokegallery.login.LoginTokenUtil;
import com.syririo.karaokegallery.model.UploadItem;
import com.syririo.karaokegallery.network.EndPointInformation;
import com.syririo.karaokegallery.network.HttpRequestTask;
import com.syririo.karaokegallery.network.ServerResponseCode;
import com.syririo.karaokegallery.sharing.ShareDialogUtil;
import com.syririo.karaokegallery.userprofile.UserProfileActivity;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class RecentSongPlayBack extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Serves both as the handler's message code and as the timer period in milliseconds, so the
	 * position is refreshed every 10 ms.
	 */
	private static final int SEEKBAR_PROGRESS_UPDATE_INTERVAL = 10;
	
	/**
	 * A daemon timer, so its thread does not keep the process alive; releasePlaybackResource
	 * cancels it and nulls it.
	 */
	private Timer playTimer = new Timer(true);
	/**
	 * Shared between the UI thread, the timer thread and the loading task, and it gates progress
	 * updates. Clearing it stops the bar from moving without touching the player.
	 */
	private boolean mIsPlaying = false;
	
	public MediaPlayer mp = null;
	private TextView startTimeLabel = null;
	private TextView endTimeLabel = null;
	private SeekBar musicSeekBar = null;
	private ImageView playerBtn = null;
	private int musicTotalLen = 0;
	private String streamUrl = null;
	private String songName = null;
	private String regName = null;
	private String headImageUrl = null;
	private String recordId = null;
	private String userId = null;
	
	private TextView songNameTv = null;
	private TextView regNameTv = null;
	private RelativeLayout userProfileClick = null;
	
	private static final int REQUEST_CODE_LOGIN = 257;
	private static final int REQUEST_CODE_SHARE_SONG = 258;
	
	private GoogleAdmob googleAd = null;

    /**
     * Runs on the UI thread, where the seek bar and label may be changed. It reads the live player
     * position in milliseconds, which matches the seek bar's range once its max is set to the
     * duration.
     */
    final Handler handler = new Handler(){
        public void handleMessage(Message msg) {
        	int curLyricsPos = 0;
            switch (msg.what) {
            case SEEKBAR_PROGRESS_UPDATE_INTERVAL:
				if(mp != null && mIsPlaying)
				{					
					curLyricsPos = mp.getCurrentPosition();
					musicSeekBar.setProgress(curLyricsPos);
					//set Text View
					startTimeLabel.setText(getTimeFromMillisec(curLyricsPos));
				}
                break;
            }
            super.handleMessage(msg);
        }
    };
    
    TimerTask playTimerTask = new TimerTask(){
		@Override
		public void run()
		{
			// Checked here too, so no message is queued while paused or while the user is dragging
			// the seek bar.
			if (mIsPlaying)
			{
				Message message  = new Message();
				message.what = SEEKBAR_PROGRESS_UPDATE_INTERVAL;
				handler.sendMessage(message);
			}
		}
    };
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recent_song_playback);
		
		googleAd = new GoogleAdmob(this, R.id.google_ad);

		Intent intent = this.getIntent();
		streamUrl = intent.getStringExtra("playUrl");
		songName = intent.getStringExtra("songName");
		regName = intent.getStringExtra("regName");
		headImageUrl = intent.getStringExtra("headImageUrl");
		recordId = intent.getStringExtra("recordId");
		userId = intent.getStringExtra("userId");
		
		songNameTv = (TextView) findViewById(R.id.recent_song_name);
		regNameTv = (TextView) findViewById(R.id.recent_reg_name);
		songNameTv.setText(songName);
		regNameTv.setText(regName);
		
		View likeBtn = findViewById(R.id.like_btn);
		likeBtn.setOnClickListener(this);
		
		View shareBtn = findViewById(R.id.share_btn);
		shareBtn.setOnClickListener(this);
		
		// Clicking the singer area closes this screen before opening the profile, passing on the
		// same name, head image URL and user id.
		RelativeLayout userProfileClick = (RelativeLayout)findViewById(R.id.user_profile_clickable);
		userProfileClick.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				RecentSongPlayBack.this.finish();
				Intent i = new Intent(v.getContext(), UserProfileActivity.class);
				i.putExtra("regName", regName);
				i.putExtra("headImageUrl", headImageUrl);
				i.putExtra("userId", userId);
				startActivity(i);
			}
		});
		
		// The head image is cached under a file path derived from its URL in a tmp directory;
		// ImageDownloader fills the view asynchronously.
		if(headImageUrl != null && !headImageUrl.isEmpty()){
			String headImgPath = FileUtil.createDirectories(Constants.DUDE8_PATH_ROOT + "tmp");
			String headImageCacheFile = DiskLruCache.createFilePath(new File(headImgPath), headImageUrl);			
			new ImageDownloader(this, (ImageView)findViewById(R.id.head_image), headImageCacheFile).execute(headImageUrl);
		}
		
		// An empty URL only shows a toast. No player, completion listener or controls are set up,
		// so mp stays null.
		if(streamUrl.isEmpty()) {
			Toast.makeText(this, R.string.playback_no_db_found, Toast.LENGTH_SHORT).show();
		} else {
			// Reports the view to the server before streaming starts; the request has no listener,
			// so its response is ignored.
			updateSongClickedStatus(recordId);
			mIsPlaying = false;
			mp = new MediaPlayer();
			LoadStreamAudioTask loadStreamTask = new LoadStreamAudioTask(this);
			loadStreamTask.execute(streamUrl);
			
			//set music play complete listener
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
				@Override
				public void onCompletion(MediaPlayer mp) {
					mIsPlaying = false;
					playerBtn.setImageResource(R.drawable.play_button);
				}
			});
			
			initComponents();
			// The end label is filled later, in onPostExecute, once the duration is known.
			startTimeLabel.setText(getTimeFromMillisec(0));		
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.like_btn:
				updateSongLikeStatus(recordId);
				break;
			case R.id.share_btn:				
				shareSong();
				break;
		}
	}
	
	/**
	 * Sharing needs a non-empty login token. Without one, the user is sent to log in, and
	 * onActivityResult calls this again after a successful login.
	 */
	private void shareSong(){
		String token = LoginTokenUtil.getLoginToken(this);		
		if(token != null && !token.equals("")){
			UploadItem upItem = new UploadItem("", songName, streamUrl, "", "");
			ShareDialogUtil.isShareOtherPersonSong = true;
			ShareDialogUtil.buildShareDialog(RecentSongPlayBack.this, upItem);
		}else{
			Toast.makeText(this, R.string.info_text_token_is_null_when_share, Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(this, LoginActivity.class);				
			startActivityForResult(intent, REQUEST_CODE_SHARE_SONG);
		}
	}
	
	private void updateSongClickedStatus(String recordId){
		JSONObject json = new JSONObject();
		try {
			// If the JSON cannot be built, the request is skipped entirely.
			json.put("recordId", recordId);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		// Update song clicked status
		HttpRequestTask hr = new HttpRequestTask(this);
		hr.setTaskProperty(json.toString(), "POST");
		hr.execute(EndPointInformation.ENDPOINT_URL_CLICKED_SONG);
	}
	
	/**
	 * Follows the same login-then-retry path as shareSong, under its own request code, and posts
	 * the record id together with the user's token.
	 */
	private void updateSongLikeStatus(String recordId) {
		String token = LoginTokenUtil.getLoginToken(this);		
		if(token != null && !token.equals("")){
			JSONObject json = new JSONObject();
			try {
				json.put("recordId", recordId);
				json.put("8dudeToken", LoginTokenUtil.get8dudeToken(this));
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			HttpRequestTask hr = new HttpRequestTask(this);
			hr.setTaskProperty(json.toString(), "POST");
			hr.addListener(new POSTRequestListener());
			hr.execute(EndPointInformation.ENDPOINT_URL_LIKE_SONG);
		}else{
			Toast.makeText(this, R.string.info_text_token_is_null_when_like, Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(this, LoginActivity.class);				
			startActivityForResult(intent, REQUEST_CODE_LOGIN);
		}
	}

	/**
	 * Success and "already liked" codes get fixed messages; any other code shows the server's
	 * "message" text. A malformed response is only printed.
	 */
	private class POSTRequestListener implements HttpRequestTask.HttpRequestTaskListener{
		@Override
		public void ServerResponse(String jsonStr) {
			try {
				JSONObject json = new JSONObject(jsonStr);
				String code = json.getString("code");			
				if(code.equals(ServerResponseCode.LIKE_SONG_POST_SUCCESS)){
					Toast.makeText(RecentSongPlayBack.this, R.string.info_text_like_song_successfully, Toast.LENGTH_SHORT).show();
				}else if(code.equals(ServerResponseCode.LIKE_SONG_POST_EXISTS)){
					Toast.makeText(RecentSongPlayBack.this, R.string.info_text_like_song_exists, Toast.LENGTH_SHORT).show();
				}else{
					String msg = json.getString("message");
					Toast.makeText(RecentSongPlayBack.this, msg, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {					
				e.printStackTrace();
			}			
		}		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		// Stop the media player and timer
		releasePlaybackResource();		
	}
	
    /**
     * Clears the flag first so that any tick already queued does nothing. Nulling playTimer and mp
     * makes a second call, such as onDestroy after onBackPressed, a no-op.
     */
    private void releasePlaybackResource()
    {	
    	mIsPlaying = false;
		
		if (playTimer != null) { 
			playTimer.cancel();
			playTimer = null;
		}
		
		if (mp != null) {		
			// Stop is called only on a playing player; reset and release follow in every case.
			if (mp.isPlaying())
				mp.stop();
			mp.reset();
			mp.release();
			mp = null;
		}
		
		System.gc();
    }
	
	private void initComponents() {
		startTimeLabel = (TextView) findViewById(R.id.start_time_label);
		endTimeLabel = (TextView) findViewById(R.id.end_time_label);
		
		playerBtn = (ImageView) findViewById(R.id.player_process_btn);
		playerBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(mp != null)
				{
					// Toggles the player and the icon together, then flips the flag, so the timer
					// resumes or halts updates to match.
					if (mIsPlaying) {
						playerBtn.setImageResource(R.drawable.play_button);
						mp.pause();
					} else {
						playerBtn.setImageResource(R.drawable.pause_button);
						mp.start();
					}
					mIsPlaying = !mIsPlaying;
				}
			}
		});
		
		musicSeekBar = (SeekBar) findViewById(R.id.music_seek_bar);
		musicSeekBar.setOnSeekBarChangeListener(new SeekBarListener());
	}
	
	/**
	 * Minutes are not capped at 59: 125000 ms gives min 2 and sec 125 - 120 = 5, shown as "02:05",
	 * and 3600000 ms shows "60:00".
	 */
	private String getTimeFromMillisec(int millisec) {
		int min = millisec / 60 / 1000;
		int sec = millisec / 1000 - min * 60;
		String s = String.format("%02d:%02d", min, sec);
		return s;		
	}
	
	private class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int curPos, boolean fromUser) {
			
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Dragging suspends handler updates so the bar is not pulled back under the user's
			// finger.
			if (musicSeekBar == seekBar) {
				mIsPlaying = false;
			}
		}
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (musicSeekBar == seekBar) {
				// Progress is in milliseconds because the max is the duration. The flag is
				// restored from the player's real state, so a track paused before the drag stays
				// paused.
				mp.seekTo(musicSeekBar.getProgress());
				mIsPlaying = mp.isPlaying();
			}
		}		
	}
	
	@Override
	protected void onResume() {
	    googleAd.resume();
	    super.onResume();
	}
	
	@Override
	protected void onPause() {
	    googleAd.pause();
	    super.onPause();
	}
	
	@Override
	protected void onDestroy() 
	{
		releasePlaybackResource();	
		googleAd.destroy();
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful login replays the action that required it; any other result is
		// ignored.
		if(resultCode == LoginActivity.RESULT_LOGIN_SUCCESS)
		{
			switch(requestCode)
			{
				case REQUEST_CODE_LOGIN:
					updateSongLikeStatus(recordId);					
					break;
				case REQUEST_CODE_SHARE_SONG:					
					shareSong();
					break;
			}
		}
	}
	
	private class LoadStreamAudioTask extends AsyncTask<String, Void, Void> {
		private Context context = null;
		private ProgressDialog dialog = null;
		
		public LoadStreamAudioTask(Context ctx) {
			context = ctx;
		}
		
		@Override
		protected void onPreExecute() {			
			dialog = new ProgressDialog(context);
			dialog.setMessage(context.getResources().getString(R.string.streaming_play_waitting));
			dialog.show();
			super.onPreExecute();
		}

		/**
		 * prepare on a network stream blocks, which is why it runs here rather than on the UI
		 * thread.
		 */
		@Override
		protected Void doInBackground(String... params) {
			String streamUrl = params[0];
			// back on the UI thread may release and null the fields meanwhile: keep this task's own
			MediaPlayer mp = RecentSongPlayBack.this.mp;
			Timer playTimer = RecentSongPlayBack.this.playTimer;
			
			try {			
				if (mp == null) {
					if (Config.debug)
						Log.i("RecentSongPlayBack", "Cancel Stream loading task.");

					// When the player is already gone, the task is cancelled, so AsyncTask calls
					// onCancelled instead of onPostExecute.
					cancel(true);
				} else {
					// Set the media player audio stream type
					mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		
					// Set the media player data source
					mp.setDataSource(streamUrl);
		
					// Prepare the media player
					mp.prepare();				
									
					// Written here and read in onPostExecute; AsyncTask makes this write visible
					// on the UI thread. If preparing fails, the value stays 0.
					musicTotalLen = mp.getDuration();
									
					// Start the media player
					mp.start();
					
					// start timer task for process
					playTimer.schedule(playTimerTask, 0, SEEKBAR_PROGRESS_UPDATE_INTERVAL);
					
					//initialize the music status
					mIsPlaying = true;
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				handler.post(new Runnable() { // a toast needs the UI thread
					public void run() {
						Toast.makeText(context, R.string.streaming_play_failed, Toast.LENGTH_SHORT).show();
					}
				});
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {			
			// On failure musicTotalLen is 0, so the bar has no range and the end label reads
			// "00:00".
			musicSeekBar.setMax(musicTotalLen);			
			endTimeLabel.setText(getTimeFromMillisec(musicTotalLen));			
			
			if (dialog.isShowing())
				dialog.dismiss();

			super.onPostExecute(result);
		}
	}
}
