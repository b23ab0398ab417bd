/*
 * Plays a prepared accompaniment WAV and a recorded voice WAV side by side, lets the user shift
 * the voice in time against the accompaniment, then mixes, scores and saves the result. onCreate
 * builds file paths from external storage and intent extras, then initPlayingSound prepares and
 * starts two MediaPlayers and a 10 ms timer. The timer posts messages to a main-thread Handler,
 * which moves the seek bar, the time label and the karaoke lyrics. Each reposition of the voice
 * player adds the user offset plus baseMixOffset to the accompaniment position. Back or save
 * releases both players and the timer before mixTask mixes, rates, copies files and inserts a
 * database row in the background.
 */
package com.syririo.karaokegallery;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syririo.common.BaseActivity;
import com.syririo.common.GoogleAdmob;
import com.syririo.karaokegallery.model.Song;
import com.syririo.karaokegallery.provider.DatabaseHelper;
import com.syririo.karaokegallery.ringdroid.KscLyricsParser;
import com.syririo.midi.LyricsEvent;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class SoundsMixView extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Message id that the timer task posts and the handler matches on.
	 */
	static final int LYRICS_DISPLAY_TIMER_MSG_ID = 10;

	/**
	 * Half-width in ms of the voice shift range: the adjust bar spans 0..8000, and progress 4000
	 * means no user shift.
	 */
	private static final int HUMAN_VOICE_ADJUST_RANGE = 4000;
	/**
	 * Shift in ms applied by each press of the left or right button.
	 */
	private static final int HUMAN_VOICE_ADJUST_BTN_INTERVAL = 50;
	
	private String filepath_root = "";
	
	private KscLyricsParser kscLyrics = null;

	//定义歌词显示的定时器与任务
	private Timer lyricsTimer;

	//定义当前歌曲播放状态
	private boolean mIsPlaying = false;

	//定义MediaPlayer resource
	private MediaPlayer compositionMp = null;
	private MediaPlayer hvMp = null;
	private TextView lyricsTxV = null;
	private TextView lyricsTotalTxV = null;
	private TextView lyricsTxV2 = null;
	private TextView lyricsTotalTxV2 = null;
	private TextView humanVoiceAdjustTv = null;
	private TextView startTimeLabel = null;
	private TextView endTimeLabel = null;
	private SeekBar musicSeekBar = null;
	private SeekBar  humanVoiceAdjustSeekBar = null;
	private ImageView playerBtn = null;
    

    /**
     * Voice recording length in ms, read after prepare; it is the music seek bar's max and the end
     * label, and stays 0 if preparing fails.
     */
    private int humanVoiceTotalLen = 0;

    
    /**
     * User shift in ms, kept within -4000..4000; adjust bar progress is always this value plus
     * 4000.
     */
    private  int curHumanVoiceSeebarOffset = 0;
    private  String compositionFilePath = null;
    private  String kscFilePath = null;
    
    
    private String extendSdPath = "";
    private String humanVoiceFilePath = "";
    private String filepath_root_lyrics = "";
    private String filepath_root_image = "";
    
    private String passed_songId = "";
    
    private Vector<LyricsEvent> songLyrics = null;
    private String songTitle="";
    
    /**
     * Shift from the "mix_offset" extra, added to the user shift whenever the voice player is
     * positioned and when mixing.
     */
    private long baseMixOffset = 0;


	private GoogleAdmob googleAd = null;

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sounds_mix_view);

		googleAd = new GoogleAdmob(this, R.id.google_ad);
		if (!GoogleAdmob.isAdsEnabled()) {
			googleAd.setHeight(0);
		}
		if (GoogleAdmob.isFailedToLoadAds()) {
			googleAd.setHeight(0);
		}
        // All working files live under one hidden folder on external storage; mixTask reuses
        // filepath_root for the same tmp files.
        extendSdPath = Environment.getExternalStorageDirectory().getAbsolutePath();	
        filepath_root = extendSdPath + "/.dude8";
        filepath_root_lyrics = filepath_root + "/unzip/lyrics_ksc.zip";
        filepath_root_image = filepath_root + "/unzip/image-1.jpeg";
        
        Intent intent = getIntent();
        songTitle = intent.getStringExtra("songTitle");
        passed_songId = intent.getStringExtra("passedSongId");
        // Defaults to 0 when the extra is absent.
        baseMixOffset = intent.getLongExtra("mix_offset", 0);
        // Lyrics events come from a static field and are later passed to the singing rater in
        // mixTask.
        songLyrics = AndroidKaraokeGalleryActivity.lyrics;
        
        compositionFilePath = extendSdPath + "/.dude8/tmp/convert.wav";
        humanVoiceFilePath = extendSdPath + "/.dude8/tmp/recordSample.wav";
        kscFilePath = extendSdPath + "/.dude8/tmp/lyrics.ksc";
        
        Log.i("SoundsMixView", "passed_songId: " + passed_songId + " #### baseMixOffset: " + baseMixOffset);

        initPlayingSound();
    }
    
    
    private void initPlayingSound() {
    	
    	 // The parser reads the lyrics file up front; showLyricsText and setWindowTitle depend on
    	 // it.
    	 kscLyrics = new KscLyricsParser(kscFilePath, "UTF-8");
    	 mIsPlaying = false; 
    	 
    	 // Timer(true) runs on a daemon thread, so it does not hold the process alive.
    	 lyricsTimer = new Timer(true); // 开启多线程定时器
    	
    	 
	     compositionMp = new MediaPlayer();
	     hvMp = new MediaPlayer();
	     
	     // If any step throws, playback and the timer are skipped, mIsPlaying stays false, and
	     // only an IOException shows a toast.
	     try {
			compositionMp.setDataSource(compositionFilePath);
			hvMp.setDataSource(humanVoiceFilePath);
			// Both players are prepared before either starts, so the two starts follow each other
			// with little delay.
			compositionMp.prepare();
			hvMp.prepare();

	    	// The voice length, not the accompaniment length, defines the timeline shown in the
	    	// UI.
	    	humanVoiceTotalLen = hvMp.getDuration();
			compositionMp.start();
			hvMp.start();
			// Ticks every 10 ms from now on, but each tick posts only while mIsPlaying is true.
			lyricsTimer.schedule(lyricsTimerTask, 0, 10);	
    		mIsPlaying = true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			Toast.makeText(this, R.string.streaming_play_failed, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
		
		compositionMp.setOnCompletionListener(new MediaPlayerCompleteListener());
		hvMp.setOnCompletionListener(new MediaPlayerCompleteListener());
		
		// Must run before the label and text calls below, because it looks up the views they write
		// to; it also sets the seek bar max from humanVoiceTotalLen, so it follows prepare.
		registerControler();
		setHumanVoiceAdjustText();
		startTimeLabel.setText(getTimeFromMillisec(0));
		endTimeLabel.setText(getTimeFromMillisec(humanVoiceTotalLen));
		setWindowTitle();
    }
    
    

	@Override
	public void onClick(View v){
		switch(v.getId()){
			case R.id.sm_player_process_btn:
				playSwitchBtn();
				break;
			case R.id.sm_human_move_to_left:
				humanVoiceMoveLeftBtn();
			break;
			case R.id.sm_human_move_to_right:
				humanVoiceMoveRightBtn();
			break;
			// Reset puts the adjust bar at its midpoint, so only baseMixOffset is left between the
			// two players.
			case R.id.sm_reset:
				//重置人声位置
				curHumanVoiceSeebarOffset = 0;
				setHumanVoiceAdjustText();
				humanVoiceAdjustSeekBar.setProgress(HUMAN_VOICE_ADJUST_RANGE);
				if(hvMp != null)
					hvMp.seekTo(musicSeekBar.getProgress() + (int)baseMixOffset);
				Toast.makeText(this, R.string.mixwav_reset_adjust, Toast.LENGTH_SHORT).show(); 
			break;
			case R.id.sm_save_mix:
				// Playback and the timer stop before the background mix begins.
				releaseMediaPlayerResouces();
				new mixTask().execute((String)null);
			break;
		}
		
	}
	
	private void setWindowTitle(){
		//设置歌名
		setTitle(getResources().getString(R.string.merge_voice_title));
		((TextView)findViewById(R.id.sm_song_name)).setText(kscLyrics.getSongName());
	}   
	
	
	/**
	 * Back stops playback first, then asks whether to save; either choice leaves with the players
	 * already released.
	 */
	public void onBackPressed() {
		releaseMediaPlayerResouces();
		showSaveTipDiaglog();
	}
	
	private void showSaveTipDiaglog(){
		// 存盘提示
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getString(R.string.save_mixwav_diaglog_title));
				builder.setMessage(getResources().getString(R.string.save_mixwav_diaglog_tip));
				// Saving runs mixTask, which returns to the record tab once the row is inserted.
				builder.setPositiveButton(getResources().getString(R.string.save_mixwav_diaglog_save),new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
						        dialog.dismiss();
								new mixTask().execute((String)null);
							}
						});
				
				// Discarding skips mixing and goes straight back to the download tab.
				builder.setNegativeButton(getResources().getString(R.string.save_mixwav_diaglog_giveup),new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
						          dialog.dismiss();
								  HomeActivity.BackToHomeTab(SoundsMixView.this, HomeActivity.TAB_MY_DOWNLOAD);
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
	}
	
    /**
     * mIsPlaying is cleared first, so a timer tick still pending posts nothing; the nulled fields
     * make later calls such as onDestroy skip the players, and a second Timer.cancel has no
     * effect.
     */
    private void releaseMediaPlayerResouces(){
    	mIsPlaying = false;
       	if(lyricsTimer != null){
    		lyricsTimer.cancel();
    	}

    	if(compositionMp != null){
    		compositionMp.stop();
    		compositionMp.release();
			compositionMp = null;
    	}
    	
    	if(hvMp != null){
    		hvMp.stop();
    		hvMp.release();
    		hvMp = null;
    	}
    	
    	System.gc();
    }
    
    /**
     * Pauses or resumes both players together; the button image shows the action the next press
     * will take.
     */
    private void playSwitchBtn(){
	    if(compositionMp != null)
		{
			if(mIsPlaying == true)
			{
				playerBtn.setImageResource(R.drawable.play_button);
				compositionMp.pause();
				hvMp.pause();
			}else
			{
				playerBtn.setImageResource(R.drawable.pause_button);
				compositionMp.start();
				hvMp.start();
		    }
			mIsPlaying = !mIsPlaying;
		}
	}
 
   /**
    * Example: progress 4000 gives nPos 3950 and offset -50, and the bar goes to 3950; progress 30
    * gives nPos -20, so the offset clamps to -4000 and the bar goes to 0.
    */
   private void humanVoiceMoveLeftBtn()
   {	
   		int pos = humanVoiceAdjustSeekBar.getProgress();
   		//因为adjust范围是0～8000，所以为了让中间位置定义为0，所以减去4000，这样默认位置就是中间
   		int nPos =  pos  - HUMAN_VOICE_ADJUST_BTN_INTERVAL; 
   		if( nPos < 0){
   			curHumanVoiceSeebarOffset = -HUMAN_VOICE_ADJUST_RANGE;
   		}else{
   			curHumanVoiceSeebarOffset = nPos-HUMAN_VOICE_ADJUST_RANGE;  
   		}
   		
   		// Writes the bar back from the clamped offset, so bar and offset stay consistent.
   		humanVoiceAdjustSeekBar.setProgress(curHumanVoiceSeebarOffset + HUMAN_VOICE_ADJUST_RANGE);
   		setHumanVoiceAdjustText();
   		// The voice is placed at the accompaniment position plus the total shift, so a positive
   		// shift plays a later part of the voice.
   		if(hvMp != null)
   			hvMp.seekTo(musicSeekBar.getProgress() + this.getCurrentHumanVoiceOffset());
    }
   
   /**
    * Example: progress 7980 gives nPos 8030, which is at least 8000, so the offset clamps to +4000
    * and the bar goes to 8000.
    */
   private void humanVoiceMoveRightBtn()
   {	
   		int pos = humanVoiceAdjustSeekBar.getProgress();
   		int nPos =  pos  + HUMAN_VOICE_ADJUST_BTN_INTERVAL; 
   		if( nPos >= HUMAN_VOICE_ADJUST_RANGE*2){
   			//上限为4000,因为中间的4000才是0
   			curHumanVoiceSeebarOffset = HUMAN_VOICE_ADJUST_RANGE;
   		}else{
   			curHumanVoiceSeebarOffset = nPos-HUMAN_VOICE_ADJUST_RANGE;  
   		}
   		
   		humanVoiceAdjustSeekBar.setProgress(curHumanVoiceSeebarOffset + HUMAN_VOICE_ADJUST_RANGE);
   		setHumanVoiceAdjustText();
   		if(hvMp != null)
   			hvMp.seekTo(musicSeekBar.getProgress() + this.getCurrentHumanVoiceOffset());
    }
   
   private void registerControler()
   {
      lyricsTxV = (TextView)findViewById(R.id.sm_lyricsTxV);
      lyricsTotalTxV = (TextView)findViewById(R.id.sm_lyricsTotalTxV);
      lyricsTxV2 = (TextView)findViewById(R.id.sm_lyricsTxV2);
      lyricsTotalTxV2 = (TextView)findViewById(R.id.sm_lyricsTotalTxV2);
      
      startTimeLabel = (TextView)findViewById(R.id.sm_start_time_label);
      endTimeLabel = (TextView)findViewById(R.id.sm_end_time_label);
      humanVoiceAdjustTv = (TextView)findViewById(R.id.sm_lyrics_adjust_text);
      playerBtn = (ImageView)findViewById(R.id.sm_player_process_btn);
      //默认歌曲播放
      
      playerBtn.setOnClickListener(this);
      
      //向左按钮
      findViewById(R.id.sm_human_move_to_left).setOnClickListener(this);
      
      //向右按钮
      findViewById(R.id.sm_human_move_to_right).setOnClickListener(this);
      
      //重置按钮
      findViewById(R.id.sm_reset).setOnClickListener(this);
      
      //存盘按钮
      findViewById(R.id.sm_save_mix).setOnClickListener(this);
     
      
      //定义musicSeekBar
      musicSeekBar = (SeekBar)findViewById(R.id.sm_music_seek_bar);
      // The max is in ms, so bar progress can be passed directly to seekTo.
      musicSeekBar.setMax(humanVoiceTotalLen);
      musicSeekBar.setOnSeekBarChangeListener(new SeekBarListener());
      
      //歌词调整seekbar
      humanVoiceAdjustSeekBar = (SeekBar)findViewById(R.id.sm_lyrics_delay_seekbar);
      //每次变化50ms
      humanVoiceAdjustSeekBar.setMax(HUMAN_VOICE_ADJUST_RANGE*2);
      // Starts at the midpoint, meaning no user shift.
      humanVoiceAdjustSeekBar.setProgress(HUMAN_VOICE_ADJUST_RANGE);
      
      humanVoiceAdjustSeekBar.setOnSeekBarChangeListener(new SeekBarListener());
      
   }
   
   //定时器
   
   final Handler handler = new Handler() {
       // Runs on the main thread, because the Handler is created as the activity is constructed
       // there; this makes the view updates below legal.
       public void handleMessage(Message msg) {
           switch (msg.what) {
              case LYRICS_DISPLAY_TIMER_MSG_ID:
            	   // The null check covers messages still queued after the players are released.
            	   if(compositionMp != null && mIsPlaying){
            		   int curLyricsPos = compositionMp.getCurrentPosition();
            		   musicSeekBar.setProgress(curLyricsPos);
            		   showLyricsText(curLyricsPos);
            		   startTimeLabel.setText(getTimeFromMillisec(curLyricsPos));
               	   }
                  break;
           }
           super.handleMessage(msg);
       }
   };
   
   /**
    * Runs on the timer thread and never touches views; it only posts messages for the handler.
    */
   TimerTask lyricsTimerTask = new TimerTask() {
	    @Override  
	    public void run() {  
	        if(mIsPlaying)	{
	        	Message message = new Message();  
		        message.what = LYRICS_DISPLAY_TIMER_MSG_ID;
		        handler.sendMessage(message);
	        }
	    }  
	}; 
	
	/**
	 * Example: 125000 ms gives minute 2 and second 125 - 120 = 5, shown as "02:05".
	 */
	private String getTimeFromMillisec (int ms){
		int minute= ms/(1000 * 60);
		int second = ms/1000 - minute * 60;
		String time = String.format("%02d:%02d",minute,second);
		return time;
	}
	
	   /**
	    * One class serves both seek bars; each callback checks which bar fired.
	    */
	   private class SeekBarListener implements SeekBar.OnSeekBarChangeListener{
			// SeekBar进度改变事件
			public void onProgressChanged(SeekBar seekBar, int curPos,
					boolean fromUser) {
	
			}
	
			// SeekBar开始滑动
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Stops timer-driven updates during a drag, so the handler does not move the thumb
				// under the user's finger.
				if(musicSeekBar == seekBar){
					mIsPlaying = false;
				}
			}
	
			// SeekBar停止滑动
			public void onStopTrackingTouch(SeekBar seekBar) {          
				// Both players jump to the dragged position, and the voice gets the total shift
				// added; mIsPlaying is restored from the accompaniment's state, so a paused
				// session stays paused.
				if(musicSeekBar == seekBar && compositionMp != null){
					
					compositionMp.seekTo(musicSeekBar.getProgress());
				    hvMp.seekTo(musicSeekBar.getProgress() + getCurrentHumanVoiceOffset());
		      	    mIsPlaying = compositionMp.isPlaying();
				} 
				
				// Example: dropping the adjust thumb at 4500 sets the user shift to +500 ms and
				// repositions the voice.
				if(humanVoiceAdjustSeekBar == seekBar){
					int pos = humanVoiceAdjustSeekBar.getProgress();
					curHumanVoiceSeebarOffset = pos - HUMAN_VOICE_ADJUST_RANGE;
					setHumanVoiceAdjustText();
					if(hvMp != null)
						hvMp.seekTo(musicSeekBar.getProgress() + getCurrentHumanVoiceOffset());
				}
	
			}
	
		}
	   
	   /**
	    * Zero shows the default tip; otherwise the direction text plus the absolute value, so -150
	    * shows the backward text with 150.
	    */
	   private void setHumanVoiceAdjustText() {
		    if(curHumanVoiceSeebarOffset == 0){
		    	humanVoiceAdjustTv.setText(R.string.lyrics_ajust_tip_string);
		    }else{
				String s = "";
				if(curHumanVoiceSeebarOffset > 0){
					s = String.format("%s %d %s", getString(R.string.lyrics_ajust_forward_string), curHumanVoiceSeebarOffset, getString(R.string.lyrics_ajust_unit));
				}else{
					s = String.format("%s %d %s", getString(R.string.lyrics_ajust_backward_string), curHumanVoiceSeebarOffset * -1, getString(R.string.lyrics_ajust_unit));
				}
				humanVoiceAdjustTv.setText(s);
		    }
	   }
	   
	   
	   private void showLyricsText(int curLyricsPos){
		   if(  lyricsTxV != null ){
				int lineNum = kscLyrics.getLineNumberFromCurPlayingTime(curLyricsPos);
				// A negative line number leaves the views unchanged.
				if(lineNum >= 0 ){
					int maxLine = kscLyrics.getLyricsLineCount();
					int l = lineNum/2 * 2;
					lyricsTxV.setText("");
					lyricsTxV2.setText("");
					if( l== lineNum ){
						lyricsTotalTxV.setText(kscLyrics.getLineLyrics(l));
					}else{
						lyricsTotalTxV.setText(kscLyrics.getLineLyrics(l));
						lyricsTxV.setText(kscLyrics.getLineLyrics(l));
					}
					
					//check if the last line.
					if(l+1 < maxLine){
						lyricsTotalTxV2.setText(kscLyrics.getLineLyrics(l+1));
					}else{
						lyricsTotalTxV2.setText("");
					}
					
					if(lineNum %2  == 0 ){
						String ss = kscLyrics.getDisWordsFromCurPlayingTime(lineNum, curLyricsPos);
						lyricsTxV.setText(ss);
					}else{
						String ss = kscLyrics.getDisWordsFromCurPlayingTime(lineNum, curLyricsPos);
						lyricsTxV2.setText(ss);
					}
				}   
		   }	   
	   }
	   
	   /**
	    * When either track ends, both players rewind to 0 and pause, and the button shows play
	    * again.
	    */
	   class MediaPlayerCompleteListener implements MediaPlayer.OnCompletionListener{
			@Override
			public void onCompletion(MediaPlayer mp) {
				mIsPlaying = false;
				playerBtn.setImageResource(R.drawable.play_button);
				compositionMp.seekTo(0);
				hvMp.seekTo(0);
				compositionMp.pause();
				hvMp.pause();
			}
	   }
	   
	   
	   /**
	    * Total shift in ms used for every voice seek and for the mix.
	    */
	   private int getCurrentHumanVoiceOffset(){
		   return curHumanVoiceSeebarOffset + (int)baseMixOffset;
	   }
	   
	   
	   
	   /**
	    * Finds the download row by song id, falling back to title when the id is empty or no row
	    * matches, and copies its descriptive columns into a new recording row. Returns true only
	    * if a row was found and the insert ran without throwing.
	    */
	   private boolean updateDataBase(String songId, String songTitle, String wavFilename, long time){
		   boolean res = false;
		   Cursor songCursor = null;
		   try{
			   if(!TextUtils.isEmpty(songId)){
				   songCursor = getContentResolver().query(DatabaseHelper.DownloadTable.CONTENT_URI, 
						   null,
						   "song_id = ?",
						   new String[]{songId},
						   null);
			   }
			   // The first cursor is closed before the fallback query replaces it.
			   if(TextUtils.isEmpty(songId) || songCursor == null || songCursor.getCount() == 0){
				   if(songCursor != null){
					   songCursor.close();
				   }
				   songCursor = getContentResolver().query(DatabaseHelper.DownloadTable.CONTENT_URI, 
						   null,
						   "title = ?",
						   new String[]{songTitle},
						   null);
			   }
			   if(songCursor != null && songCursor.moveToFirst()){
				   //insert record
				   ContentValues values = new ContentValues();
				   // Each call copies one named column of the current row into values under the
				   // same key.
				   DatabaseUtils.cursorStringToContentValues(songCursor, "artist_name_server", values);
				   DatabaseUtils.cursorStringToContentValues(songCursor, "artist_name", values);
				   DatabaseUtils.cursorStringToContentValues(songCursor, "location", values);
				   DatabaseUtils.cursorStringToContentValues(songCursor, "picture_url", values);
				   DatabaseUtils.cursorStringToContentValues(songCursor, "song_id", values);
				   DatabaseUtils.cursorStringToContentValues(songCursor, "title", values);
				   values.put("downloaded", Song.STATE_RECORD);
				   values.put("wav_file", wavFilename);
				   values.put("timestamp", time);
				   values.put("pitch_shifts", "0");
				   getContentResolver().insert(DatabaseHelper.RecordTable.CONTENT_URI, values);
				   res = true;
			   }
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if(songCursor != null){
					songCursor.close();
				}
			}
		   return res;
	   }
		
	   /**
	    * Mixes, rates and saves in the background behind a progress dialog, then reports the
	    * scores and navigates to the record tab.
	    */
	   private class mixTask extends AsyncTask<String, Void, String> 
	   {

	       private final ProgressDialog dialog = new ProgressDialog(SoundsMixView.this);
           /**
            * Set in doInBackground and read in onPostExecute; AsyncTask orders these, so the read
            * sees the value.
            */
           private boolean inserted = false;
           /**
            * When it holds two entries, they are shown as accuracy and completeness.
            */
           private Vector<Integer> results =new Vector<Integer>();
	
		   @Override
		   protected void onPreExecute() { 
			   
			  dialog.setMessage(getString(R.string.mix_progress));
		      dialog.show();
		   }

		 
		   @Override
		   protected String doInBackground(String...arg0) {
		   	//获取当前系统时间换成keytime字符串
        	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            // date feeds the file name; wavtime is the millisecond timestamp stored in the
            // database row.
            Date date = new Date(System.currentTimeMillis());
            long wavtime = System.currentTimeMillis();

		   	 // Writes the mixed file using the current total shift, so the saved mix matches the
		   	 // alignment the user heard.
		   	 AndroidKaraokeGalleryActivity.mixwav(filepath_root + "/tmp/convert.wav",
					   filepath_root + "/tmp/recordSample.wav", 
					   filepath_root + "/tmp/8dude_mixrecord.wav", 
					   getCurrentHumanVoiceOffset());
		     
	    		   	 
           	   	//产生pitch文件
           	   long time = System.currentTimeMillis();   
       	   // Pitch extraction, segmentation and rating run in this order because each reads the
       	   // file the previous step wrote.
       	   AndroidKaraokeGalleryActivity.getPitch(filepath_root + "/tmp/recordSample.wav", 
        		   filepath_root + "/tmp/1.pitch");
              //对pitch文件分割
              AndroidKaraokeGalleryActivity.pitchSeg(filepath_root + "/tmp/1.pitch");
              //获得打分文件
              results = AndroidKaraokeUtils.rateSinging(filepath_root + "/tmp/1.pitch", 
            		  songLyrics, 
            		  filepath_root + "/tmp/1.score");

              String wavFilename = "";
              
              // Example: results 80 and 90 give a name ending in "_80_90.wav"; otherwise the name
              // ends right after the formatted date.
              if(results.size()==2){
            	   wavFilename = filepath_root + "/recording/" + songTitle + dateFormat.format(date) + "_" + String.valueOf(results.get(0)) +"_"+String.valueOf(results.get(1)) + ".wav";
              }else {
            	   wavFilename = filepath_root + "/recording/" + songTitle + dateFormat.format(date) + ".wav";
              }
              
              // Companion lyrics, image and score files use the wav name as their prefix.
              AndroidKaraokeUtils.copyFile(new File(filepath_root_lyrics), new File(wavFilename + ".ksc.zip"));
              AndroidKaraokeUtils.copyFile(new File(filepath_root_image), new File(wavFilename + ".jpeg"));
              AndroidKaraokeUtils.copyFile(new File(filepath_root + "/tmp/8dude_mixrecord.wav"), new File(wavFilename));
              AndroidKaraokeUtils.copyFile(new File(filepath_root + "/tmp/1.score"), new File(wavFilename+".score"));
              inserted = updateDataBase(passed_songId,songTitle,wavFilename,wavtime);
              
    		  return null;
		   }
		
		
		   @Override
		   protected void onPostExecute(final String result) {
			   if (dialog.isShowing()) {
		         dialog.dismiss();
		       }
		       // Runs whether or not the insert succeeded; when it failed, the dialog closes and
		       // the activity stays open.
		       AndroidKaraokeGalleryActivity.refreshRecord();
		       if(inserted){
		    	   // With scores, navigation waits for OK on a dialog that cannot be cancelled.
		    	   if(results.size()==2){
					   new AlertDialog.Builder(SoundsMixView.this).setMessage(getString(R.string.accuracy)
		        			   			+":"+String.valueOf(results.get(0))+"\n"
		                   			   +getString(R.string.completeness)
		                   			   +":"+String.valueOf(results.get(1)))
		                     .setCancelable(false)
							   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
							          public void onClick(DialogInterface dialog, int id) {
								      		HomeActivity.BackToHomeTab(SoundsMixView.this, HomeActivity.TAB_MY_RECORD);
							          }
							       })
							      .show();
		    	   }else{
		    		   HomeActivity.BackToHomeTab(SoundsMixView.this, HomeActivity.TAB_MY_RECORD);
		    	   }
			       
		       }
		   }
   }
	   
	
   /**
    * The ad follows the activity lifecycle, so resume and pause are forwarded to it.
    */
   protected void onResume() {
		googleAd.resume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		googleAd.pause();
		super.onPause();
	}

	/* Called before the activity is destroyed. */
	@Override
	protected void onDestroy() {
		// Players and lyrics timer, when not already released by back or save
		releaseMediaPlayerResouces();
		// Destroy the AdView.
		googleAd.destroy();
		super.onDestroy();
	}
}
