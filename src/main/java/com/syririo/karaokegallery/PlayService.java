/*
 * Plays one accompaniment track from the static uri and ties its start and pause to recording in
 * AndroidKaraokeGalleryActivity. onCreate builds and prepares the player. onPrepared makes the
 * first play-or-pause decision and then sets prepared; each later onStart repeats that decision
 * from the shared static flags. Playback starts on a worker thread, which first starts recording
 * when setrecord is on, then starts the player under the service's monitor and stores the measured
 * lag in offset. onDestroy releases the player under that same monitor.
 */
package com.syririo.karaokegallery;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

/*
 * Plays the accompaniment for a recording session with a media player and
 * starts recording together with playback.
 */
public class PlayService extends Service implements MediaPlayer.OnPreparedListener
{
	private static final String TAG = "Dude8 PlayService";
	public static final boolean debug_info = true;
	MediaPlayer player;
	/**
	 * uri, delta, setdelta and setrecord are only read in this class, so uri must hold the track
	 * before the service is created. previous_delta and prepared are written here to remember the
	 * last seek target and whether the player is ready.
	 */
	static Uri uri = null;
	static int delta = 0;
	static int previous_delta = -1;
	static boolean setdelta = false;
	static boolean setrecord = false;
	static boolean prepared = false; 
	/**
	 * Written by the playback threads and read from other threads, hence volatile.
	 */
	static volatile long offset = 0;
	
	@Override
	public IBinder onBind(Intent intent)
	{		
		return null;
	}

	@Override
	public void onCreate()
	{		
		Log.d(TAG, "=============onCreate uri is " + uri);
		try{
			player = new MediaPlayer();
			// If this or prepare throws, the error is only logged and prepared is never set, so
			// onStart will never start playback.
			player.setDataSource(this, uri);
			player.setLooping(false); // Set looping 
			player.setOnPreparedListener(this);
	    	player.prepare();
		}catch(Exception e)
		{
			Log.e(TAG, "cannot play " + uri, e);
		}
	}
	
	@Override
	public synchronized void onDestroy()
	{
		Log.d(TAG, "============onDestroy");
		if(player != null)
		{
			player.stop();
			player.reset();
			player.release();
			player = null;
		}
	}
	
	@Override
	public void onStart(Intent intent, int startid)
	{
		Log.d(TAG, "onStart at delta is " + delta + " previous_delta is " + previous_delta
				+ " setDelta is " + setdelta + " setRecord is " + setrecord + " prepared is " 
				+ prepared + " offset is " + offset);
		
		if(player != null)
		{
			Bundle extras = null;
			if(intent != null){
				extras = intent.getExtras();
			}
			String type = null;
			if(extras != null){
				type = extras.getString("type");
			}
			Log.w(TAG, "!!!!!!!!!!!!!" + "Music player on start type is  " + type);
			if(setdelta)	// pause music player
			{
				Toast.makeText(PlayService.this, R.string.pause_button, Toast.LENGTH_LONG).show();
				player.pause();
				// A pause from onStart stops recording only when the "type" extra is missing or
				// equals "kg", ignoring case.
				if(type == null || type.equalsIgnoreCase("kg")){
					AndroidKaraokeGalleryActivity.stopRecording();
				}
			}else if(prepared == true && (delta != previous_delta || delta == 0))
			{
				Toast.makeText(PlayService.this, R.string.play_button, Toast.LENGTH_LONG).show();
				player.seekTo(delta);
				previous_delta = delta;
				final Thread thread = new Thread()
				{
					@Override
					public void run()
					{
						long time_record_begin = System.currentTimeMillis();
						if(setrecord)
						{
							AndroidKaraokeGalleryActivity.startRecording();
						}
						long time_record_end = System.currentTimeMillis();
						synchronized (PlayService.this) { // onDestroy may have released the player meanwhile
							if (player != null) player.start();
						}
						long time_play_end = System.currentTimeMillis();
						
						// Counts half the recording start time plus the full player start time: 40
						// ms to start recording and 10 ms to start the player give 40/2 + 10 = 30
						// ms.
						offset = (time_record_end - time_record_begin)/2 + (time_play_end - time_record_end);
						Log.w(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@" + "-----" + "recording delay " + (time_record_end - time_record_begin) + " start play delay " + (time_play_end-time_record_end) + " " + "------offset: " + offset);
					}
				};
				thread.start();
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		Log.d(TAG, "==================onPrepared");
		if(player != null)
		{
			if(setdelta)	// pause music player
			{
				Toast.makeText(PlayService.this, R.string.pause_button, Toast.LENGTH_LONG).show();
				player.pause();
				// Unlike onStart, this pause always stops recording, and prepared stays false on
				// this branch.
				AndroidKaraokeGalleryActivity.stopRecording();
			}else
			{
				if(delta == 0 || delta != previous_delta)	// user click Play Button to start
				{
					Toast.makeText(PlayService.this, R.string.play_button, Toast.LENGTH_LONG).show();
					player.seekTo(delta);
					previous_delta = delta;

					final Thread thread = new Thread()
					{
						@Override
						public void run()
						{
							long time_record_begin = System.currentTimeMillis();
							if(setrecord)
							{
								AndroidKaraokeGalleryActivity.startRecording();
							}
							long time_record_end = System.currentTimeMillis();
							synchronized (PlayService.this) { // onDestroy may have released the player meanwhile
								if (player != null) player.start();
							}
							long time_play_end = System.currentTimeMillis();
							
							offset = (time_record_end - time_record_begin)/2 + (time_play_end - time_record_end);
							// Only this first start also begins lyric rendering, right after
							// offset is stored.
							AndroidKaraokeGalleryActivity.getInstance().startRenderLyric();
							Log.w(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@" + "-----" + "recording delay " + (time_record_end - time_record_begin) + " start play delay " + (time_play_end-time_record_end) + " " + "------offset: " + offset);
						}
					};
					
					thread.start();
				}
				Log.d(TAG, "set Prepared to be true");
				// Playback from onStart waits for this flag, so nothing plays until this first
				// decision has run.
				prepared = true;
			}
		}
	}

}
