/*
 * Plays an mp3 file with MediaPlayer and shows karaoke lyrics from a KSC file, with both paths
 * taken from intent extras. A daemon Timer ticks every 10 ms. While mIsPlaying is true, each tick
 * posts a message to a Handler on the main thread. That Handler moves the seek bar, updates the
 * elapsed-time label and redraws two lyric lines from the player's position. The play button, the
 * seek bar and the completion listener all change mIsPlaying, which switches these updates on and
 * off. The player and timer are released both on back press and in onDestroy.
 */
package com.syririo.karaokegallery;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syririo.common.BaseActivity;
import com.syririo.common.FileUtil;
import com.syririo.common.GoogleAdmob;
import com.syririo.karaokegallery.ringdroid.KscLyricsParser;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class PlayBackView extends BaseActivity{
    private KscLyricsParser kscLyrics = null;
    /**
     * Passing true makes this a daemon timer, so its thread does not keep the process alive; it is
     * cancelled on back press and in onDestroy.
     */
    private Timer  lyriscTimer = new Timer(true); //lyrics time run timer
    /**
     * Shared between the timer thread and the main thread; it is false while paused, finished, or
     * while the seek bar thumb is being dragged.
     */
    private boolean mIsPlaying = false;
    public  MediaPlayer mp = null;

    private TextView lyricsTxV = null; // text view obj
    private TextView lyricsTotalTxV = null;
    private TextView lyricsTxV2 = null;
    private TextView lyricsTotalTxV2 = null;
    private TextView startTimeLabel = null;
    private TextView endTimeLabel = null;

    private SeekBar musicSeekBar = null;
    private ImageView playerBtn = null;
    /**
     * Length in milliseconds from getDuration; it stays 0 if prepare failed, which leaves the seek
     * bar maximum and end label at 0.
     */
    private int  musicTotalLen = 0;

    private String mp3FilePath = null;
    private String kscFilePath = null;

    private GoogleAdmob googleAd = null;

    static final int LYRICS_DISPLAY_TIMER_MSG_ID = 10;

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and may touch views.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LYRICS_DISPLAY_TIMER_MSG_ID:
                    // The state is checked again here because playback may have paused or been
                    // released between posting and handling.
                    if( mp != null && mIsPlaying){
                        int curLyricsPos = mp.getCurrentPosition();
                        musicSeekBar.setProgress(curLyricsPos);
                        startTimeLabel.setText(getTimeFromMillisec(curLyricsPos));
                        showLyricsText(curLyricsPos);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }; // end handler

    /**
     * Runs on the timer thread and touches no views; it only posts a message.
     */
    TimerTask lyriscTimerTask = new TimerTask() {
        public void run() {
            if( mIsPlaying ){
                Message message = new Message();
                message.what = LYRICS_DISPLAY_TIMER_MSG_ID; // lyrics display timer message
                handler.sendMessage(message);
            }
        }
    }; // end TimerTask

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.playback_view);

        // Google Admob: using xml layout without adding to view hierarchy programmatically
        googleAd = new GoogleAdmob(this, R.id.google_ad);
        // Ads are hidden by collapsing the view to zero height, not by removing it.
        if (!GoogleAdmob.isAdsEnabled())
            googleAd.setHeight(0);

        if (GoogleAdmob.isFailedToLoadAds()) {
            googleAd.setHeight(0);
        }

        Intent masterView = getIntent();
        kscFilePath = masterView.getStringExtra("kscFilePath");
        mp3FilePath = masterView.getStringExtra("mp3FilePath");

        // With an empty path, or a missing file below, no player is created and registerControler
        // never runs, so the lyric views stay null and showLyricsText does nothing.
        if ((kscFilePath.isEmpty() || mp3FilePath.isEmpty())) {
            Toast.makeText(this, R.string.playback_no_db_found, Toast.LENGTH_SHORT).show();
        } else {
            if (!FileUtil.isExistFile(kscFilePath) || !FileUtil.isExistFile(mp3FilePath)) {
                Toast.makeText(this, R.string.playback_no_file_found, Toast.LENGTH_SHORT).show();
            } else {
                kscLyrics = new KscLyricsParser( kscFilePath, "UTF-8");
                if (kscLyrics != null)
                    ((TextView) findViewById(R.id.song_name)).setText(kscLyrics.getSongName());

                mIsPlaying = false;

                mp = new MediaPlayer();

                try {
                    mp.setDataSource(mp3FilePath);
                    mp.prepare();

                    musicTotalLen = mp.getDuration();
                    mp.start();
                    // The schedule starts with no delay, but mIsPlaying is set only after this
                    // line, so early ticks post nothing; if prepare throws, neither line runs.
                    lyriscTimer.schedule(lyriscTimerTask, 0, 10); // refresh every 10 ms
                    mIsPlaying = true;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    Toast.makeText(this, R.string.streaming_play_failed, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }

                // Only resets the button icon; registerControler assigns playerBtn later in this
                // same onCreate, before any callback can reach this thread.
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mIsPlaying = false;

                        //player status : play state
                        playerBtn.setImageResource( R.drawable.play_button );
                    }
                });

                registerControler();

                // musicTotalLen was filled in by the prepare step above, so the end label shows
                // the real length.
                startTimeLabel.setText(getTimeFromMillisec(0));
                endTimeLabel.setText(getTimeFromMillisec(musicTotalLen));

                setWindowTitle();
            }
        }
    }

    private void setWindowTitle() {
        setTitle( kscLyrics.getSongName() + " - " + kscLyrics.getSingerName() );
    }

    @Override 
    public void onBackPressed() {
        // super finishes the activity; onDestroy repeats this cleanup, but mp is set to null here,
        // so the player is not released twice.
        super.onBackPressed();
        mIsPlaying = false;
        if( lyriscTimer != null ) lyriscTimer.cancel();
        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;
        }//end if
        System.gc();
    }

    private void registerControler()
    {
        lyricsTxV = (TextView)findViewById(R.id.lyricsTxV);
        lyricsTotalTxV = (TextView)findViewById(R.id.lyricsTotalTxV);
        lyricsTxV2 = (TextView)findViewById(R.id.lyricsTxV2);
        lyricsTotalTxV2 = (TextView)findViewById(R.id.lyricsTotalTxV2);
        startTimeLabel = (TextView)findViewById(R.id.start_time_label);
        endTimeLabel = (TextView)findViewById(R.id.end_time_label);

        playerBtn = (ImageView) findViewById(R.id.player_process_btn);
        playerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 if (mp != null) {
                     if (mIsPlaying) {
                         //player status : pause state
                         playerBtn.setImageResource( R.drawable.play_button );
                         mp.pause();
                     } else {
                         //player status : play state
                         playerBtn.setImageResource( R.drawable.pause_button );
                         mp.start();
                     }
                     // Flipped after the action, so it matches the state the player was just put
                     // into.
                     mIsPlaying = !mIsPlaying;
                 }
            }
        });

        musicSeekBar = (SeekBar) findViewById(R.id.music_seek_bar);
        // The maximum is in milliseconds, so progress values are player positions that can go to
        // seekTo as they are.
        musicSeekBar.setMax(musicTotalLen);
        musicSeekBar.setOnSeekBarChangeListener(new SeekBarListener());
    }

    private class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int curPos, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (musicSeekBar == seekBar) {
                // Stops timer updates from moving the thumb while the user drags it.
                mIsPlaying = false;
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (musicSeekBar == seekBar) {
                mp.seekTo(musicSeekBar.getProgress());
                // Taken back from the player, so a session paused or finished before the drag
                // stays paused after the seek.
                mIsPlaying = mp.isPlaying();
            }
        }
    }

    /**
     * Example: 125300 ms gives min = 2 and sec = 125 - 120 = 5, so "02:05".
     */
    private String getTimeFromMillisec(int millisec){
        int min = millisec/60000;
        int sec = millisec/1000 - min*60;
        String s = String.format("%02d:%02d", min, sec);
        return s;
    }

    private void showLyricsText(int curLyricsPos){
        // lyricsTxV is null until registerControler has run.
        if (lyricsTxV != null) {
            int lineNum = kscLyrics.getLineNumberFromCurPlayingTime(curLyricsPos); // store row info
            // A negative line number leaves the views showing what they showed before.
            if( lineNum  >= 0 ){
                    // lines are shown in pairs: even line on top, odd line below
                    int maxLine = kscLyrics.getLyricsLineCount();
                    int l = (lineNum/2)*2;
                    lyricsTxV.setText("");
                    lyricsTxV2.setText("");
                    // On an even line the top highlight is filled later by the sung-words text. On
                    // an odd line the top line is finished, so its full text goes into both top
                    // views.
                    if( l==lineNum ){
                        lyricsTotalTxV.setText(kscLyrics.getLineLyrics(l));
                    }
                    else {
                        lyricsTotalTxV.setText(kscLyrics.getLineLyrics(l));
                        lyricsTxV.setText(kscLyrics.getLineLyrics(l));
                    }//end if
                    // The bottom line is blank when the pair has no odd partner, as at the end of
                    // a song with an odd line count.
                    if (l+1 < maxLine)
                        lyricsTotalTxV2.setText(kscLyrics.getLineLyrics(l+1));
                    else
                        lyricsTotalTxV2.setText("");
                    if (lineNum%2 == 0) {
                        String ss = kscLyrics.getDisWordsFromCurPlayingTime(lineNum, curLyricsPos);
                        lyricsTxV.setText(ss);
                    } else {
                        String ss = kscLyrics.getDisWordsFromCurPlayingTime( lineNum, curLyricsPos );
                        lyricsTxV2.setText(ss);
                    }//end inner if
            }// end if
        }// end if
    } // end method

    @Override
    protected void onResume() {
        // The ad view is resumed and paused together with the activity.
        googleAd.resume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        googleAd.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // finished otherwise than by back (rotation, the system): stop and free the player and timer too
        mIsPlaying = false;
        if( lyriscTimer != null ) lyriscTimer.cancel();
        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;
        }
        // The ad is destroyed only here, because this runs however the activity ends.
        googleAd.destroy();
        super.onDestroy();
    }

}
