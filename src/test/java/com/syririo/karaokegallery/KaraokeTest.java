package com.syririo.karaokegallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.ResultReceiver;
import android.widget.TextView;

import com.syririo.common.Constants;
import com.syririo.karaokegallery.model.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Sing a song downloaded from the stand-in server, mix and save it, play the record. */
@RunWith(RobolectricTestRunner.class)
public class KaraokeTest extends StandInTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final String tmp = Constants.DUDE8_PATH_ROOT + "tmp/";

    /** The device: storage where Constants first found it, media 8 s long, a microphone where a
     * singer holds 440 Hz, delivered in real time. */
    @Before
    public void device() {
        ShadowEnvironment.setExternalStorageDirectory(new File(Constants.DUDE8_PATH_ROOT).getParentFile().toPath());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
            int t;

            @Override
            public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
                try {
                    Thread.sleep(size / 88);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i + 1 < size; i += 2, t++) {
                    short s = (short) (6000 * Math.sin(2 * Math.PI * 440 * t / 44100));
                    b[off + i] = (byte) s;
                    b[off + i + 1] = (byte) (s >> 8);
                }
                return size;
            }
        });
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Downloads the song as the song list does, then opens its KG button's screen in a key 2 up. */
    private AndroidKaraokeGalleryActivity openKaraoke() throws Exception {
        Song song = new Song();
        song.id = "dvd933111";
        song.title = "Morning Light";
        song.artist = "Ann Lee";
        song.pitch_shift = "2";
        song.location = System.getProperty("karaoke.server") + "/music/dvd933111.zip";
        Robolectric.buildIntentService(DownloadService.class, new Intent(app, DownloadService.class)
                .putExtra("EXTRA_URL", song.location)
                .putExtra("EXTRA_DEST_FILE_NAME", Constants.DOWNLOAD_PATH + song.generateLocation())
                .putExtra("EXTRA_SONG", song)
                .putExtra("EXTRA_RESULT_RECEIVER", new ResultReceiver(null))).create().handleIntent();
        Intent kg = new Intent(app, AndroidKaraokeGalleryActivity.class)
                .putExtra("localUrl", Constants.DOWNLOAD_PATH + song.generateLocation()).putExtra("type", "kg")
                .putExtra("EXTRA_SONG_ID", song.generateSongId()).putExtra("EXTRA_PITCH_SHIFT", song.pitch_shift);
        return Robolectric.buildActivity(AndroidKaraokeGalleryActivity.class, kg).setup().get();
    }

    @Test
    public void singAndRecord() throws Exception {
        AndroidKaraokeGalleryActivity a = openKaraoke();
        Intent[] svc = new Intent[1];
        System.out.println("dl " + new File(Constants.DOWNLOAD_PATH + "dvd933111.zip").length() + " toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 40; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
        System.out.println("fin " + a.isFinishing() + " toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast()+ " unzip " + java.util.Arrays.toString(new File(Constants.DUDE8_PATH_ROOT + "unzip").list()));
        waitFor(() -> (svc[0] = shadowOf(a).getNextStartedService()) != null);
        System.out.println("lyrics " + AndroidKaraokeGalleryActivity.lyrics.size() + " title " + a.getTitle() + " unzip " + java.util.Arrays.toString(new File(Constants.DUDE8_PATH_ROOT + "unzip").list()));
        for (com.syririo.midi.LyricsEvent e : AndroidKaraokeGalleryActivity.lyrics) System.out.println(e.timestamp + " [" + e.text + "]");
        System.out.println(AndroidKaraokeGalleryActivity.readWav(tmp + "convert.wav").data.length + " " + AndroidKaraokeGalleryActivity.readWav(Constants.DUDE8_PATH_ROOT + "unzip/music.wav").data.length);
        System.out.println("ext " + android.os.Environment.getExternalStorageDirectory() + " root " + Constants.DUDE8_PATH_ROOT);
        Robolectric.buildService(PlayService.class, svc[0]).create().startCommand(0, 1);
        waitFor(() -> text(a, R.id.karaoke_line).length() > 0);
        System.out.println("prepared " + PlayService.prepared + " offset " + PlayService.offset);
        for (int k = 0; k < 14; k++) {
            play(500);
            System.out.println("line [" + text(a, R.id.karaoke_line) + "] sung [" + text(a, R.id.karaoke_line_sung) + "] next [" + text(a, R.id.karaoke_next_line) + "]");
        }
        Thread.sleep(1000);
        play(2000);
        Intent mix = shadowOf(a).getNextStartedActivity();
        System.out.println("mix " + mix + " " + mix.getExtras() + " finishing " + a.isFinishing());
        System.out.println("rec " + AndroidKaraokeGalleryActivity.readWav(tmp + "recordSample.wav").data.length);
    }

}
