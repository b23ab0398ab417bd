/*
 * End-to-end tests of singing a downloaded song. DownloadService fetches the package, and the
 * detail screen starts the karaoke screen in a chosen key. PlayService then plays it while a
 * simulated microphone delivers a steady 440 Hz, and the mix screen saves a record that Home lists
 * and PlayBackView plays with synced lyrics. Background threads do real work, so waitFor polls
 * with real sleeps while idling the main looper, and play advances the looper's clock for timed
 * UI. Static fields of AndroidKaraokeGalleryActivity and the storage folder from Constants outlive
 * a test, which is why device resets the flags and stopSinging ends any recording. Further tests
 * cover player release on destroy, back handling on the mix screen, monitor volume from headset
 * and USB broadcasts, and refusal of a package without lyrics.
 */
package com.syririo.karaokegallery;

import static com.syririo.karaokegallery.StartHomeTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.hardware.usb.UsbManager;
import android.media.MediaPlayer;
import android.media.AudioRecord;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syririo.common.Constants;
import com.syririo.karaokegallery.AndroidKaraokeGalleryActivity.Wav;
import com.syririo.karaokegallery.model.Song;
import com.syririo.karaokegallery.provider.DatabaseHelper;
import com.syririo.karaokegallery.songlist.MyRecordListFragment;
import com.syririo.karaokegallery.songlist.SongDetailActivity;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/** Sing a song downloaded from the stand-in server, mix and save it, play the record. */
@RunWith(RobolectricTestRunner.class)
public class KaraokeTest extends StandInTest {
    /**
     * The folder the karaoke screen works in, where it writes lyrics.ksc, convert.wav and
     * recordSample.wav.
     */
    private final String tmp = Constants.DUDE8_PATH_ROOT + "tmp/";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Collects each AudioRecord given to the source provider so a test can count recordings; the
     * set is thread-safe for additions from any thread.
     */
    private final Set<AudioRecord> recorders = ConcurrentHashMap.newKeySet();

    /** The device: storage kept where Constants first found it (each test gets a new folder, but
     * Constants is loaded once), media 8 s long, and a microphone where a singer holds 440 Hz,
     * delivered in real time. */
    @Before
    public void device() {
        // Both flags are static and would otherwise carry a previous test's headset or USB state.
        AndroidKaraokeGalleryActivity.isPluged = AndroidKaraokeGalleryActivity.isUsbConnected = false;
        // The storage root is the parent of DUDE8_PATH_ROOT, matching the path Constants computed
        // when it loaded.
        ShadowEnvironment.setExternalStorageDirectory(new File(Constants.DUDE8_PATH_ROOT).getParentFile().toPath());
        // Every media source reports a duration of 8000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        ShadowAudioRecord.setSourceProvider(r -> {
            recorders.add(r);
            return new ShadowAudioRecord.AudioRecordSource() {
                int t;

                @Override
                public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
                    try {
                        // Sleeping size / 88 ms paces reads at real time. 16-bit mono at 44100 Hz
                        // is 88200 bytes a second, about 88 per ms, so 4096 bytes sleeps 46 ms.
                        Thread.sleep(size / 88);
                    } catch (InterruptedException e) {
                        // An interrupt while waiting, as when recording stops, returns no bytes.
                        return 0;
                    }
                    // t counts samples across reads, so the sine continues smoothly from one read
                    // to the next. Each sample is stored little-endian, low byte first, and an odd
                    // last byte is left unwritten.
                    for (int i = 0; i + 1 < size; i += 2, t++) {
                        short s = (short) (6000 * Math.sin(2 * Math.PI * 440 * t / 44100));
                        b[off + i] = (byte) s;
                        b[off + i + 1] = (byte) (s >> 8);
                    }
                    return size;
                }
            };
        });
    }

    /** A test that stops singing midway leaves no recording running into the next. */
    @After
    public void stopSinging() {
        // stopRecording is static, so it ends a recording left by any test.
        AndroidKaraokeGalleryActivity.stopRecording();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of 50 ms, about 15 s, before failing. Each round idles the main looper
        // so posted UI work catches up with the background threads.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 300);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void play(long ms) {
        // Moves the main looper's clock forward by ms and runs everything due by then, without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Downloads the song as the song list does, sings it from its detail screen in the second key
     * (2 up), and runs PlayService when the karaoke screen starts it. */
    private AndroidKaraokeGalleryActivity sing() throws Exception {
        Song song = new Song();
        song.id = "dvd933111";
        song.title = "Morning Light";
        // The keys offered are 0, +2 and −2 semitones; sing picks list row 1, which is +2.
        song.pitch_shift = "0,2,-2";
        song.location = System.getProperty("karaoke.server") + "/music/dvd933111.zip";
        // handleIntent runs the download synchronously, so the package is on disk before the
        // detail screen opens.
        Robolectric.buildIntentService(DownloadService.class, new Intent(app, DownloadService.class)
                .putExtra("EXTRA_URL", song.location)
                .putExtra("EXTRA_DEST_FILE_NAME", Constants.DOWNLOAD_PATH + song.generateLocation())
                .putExtra("EXTRA_SONG", song)
                .putExtra("EXTRA_RESULT_RECEIVER", new ResultReceiver(null))).create().handleIntent();
        song.state = Song.STATE_DOWNLOADED; // as a My downloads row passes it
        SongDetailActivity detail = Robolectric.buildActivity(SongDetailActivity.class,
                new Intent(app, SongDetailActivity.class).putExtra("EXTRA_SONG", song)).setup().get();
        // Idling lets the detail screen fill its key list before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView keys = detail.findViewById(R.id.song_detail_keys);
        // getView builds row 1 directly, and its sing button starts the karaoke screen in that
        // key.
        keys.getAdapter().getView(1, null, keys).findViewById(R.id.song_detail_kg).performClick();
        Intent kg = shadowOf(detail).getNextStartedActivity();
        AndroidKaraokeGalleryActivity a = Robolectric.buildActivity(AndroidKaraokeGalleryActivity.class, kg).setup().get();
        Intent[] svc = new Intent[1];
        // The karaoke screen starts PlayService only after its own preparation. Polling drains any
        // earlier started services until that one appears.
        waitFor(() -> (svc[0] = shadowOf(a).getNextStartedService()) != null
                && svc[0].getComponent().getClassName().equals(PlayService.class.getName()));
        // Robolectric does not run started services itself, so PlayService is created and given
        // the intent here.
        Robolectric.buildService(PlayService.class, svc[0]).create().startCommand(0, 1);
        // The enabled finish button marks the karaoke screen as running.
        waitFor(() -> a.findViewById(R.id.karaoke_finish).isEnabled());
        return a;
    }

    /** Sings to the end, a second of it in real time for the microphone; returns the next screen's intent. */
    private static Intent toEnd(AndroidKaraokeGalleryActivity a) throws Exception {
        // The real second gives the paced microphone time to deliver samples before the looper
        // clock jumps past the 8 s media end.
        Thread.sleep(1000);
        play(9000);
        return shadowOf(a).getNextStartedActivity();
    }

    /** Sings, then saves the mix; returns the mix screen, its score dialog showing. */
    private SoundsMixView singAndSave(int... clicks) throws Exception {
        // The mix screen is built from the intent the karaoke screen started when the song ended.
        SoundsMixView mix = Robolectric.buildActivity(SoundsMixView.class, toEnd(sing())).setup().get();
        for (int id : clicks) {
            mix.findViewById(id).performClick();
        }
        mix.findViewById(R.id.sm_save_mix).performClick();
        // A progress dialog shows during the save; the wait ends when a different dialog, the
        // score, is showing.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return mix;
    }

    /** Answers OK to the score and gives BackToHomeTab's intent to a running Home, as the system would. */
    private HomeActivity okToHome(SoundsMixView mix) throws Exception {
        // OK on the score must start Home with CLEAR_TOP.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent back = shadowOf(mix).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // a singleTop Home below takes a CLEAR_TOP intent in onNewIntent
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, app.getPackageManager()
                .getActivityInfo(new ComponentName(app, HomeActivity.class), 0).launchMode);
        // A separately built Home receives the intent through newIntent, as the running Home
        // would.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        StartHomeTest.settle(home.get());
        home.newIntent(back);
        StartHomeTest.settle(home.get());
        return home.get();
    }

    @Test
    public void singAndRecord() throws Exception {
        AndroidKaraokeGalleryActivity a = sing();
        // Row 1's shift reaches the karaoke screen as the string "2".
        assertEquals("2", a.getIntent().getStringExtra("EXTRA_PITCH_SHIFT"));
        assertEquals("Morning Light", a.getTitle());
        assertTrue(new File(tmp + "lyrics.ksc").exists());
        assertEquals("sic", AndroidKaraokeGalleryActivity.lyrics.get(11).text);
        Wav music = AndroidKaraokeGalleryActivity.readWav(Constants.DUDE8_PATH_ROOT + "unzip/music.wav");
        Wav shifted = AndroidKaraokeGalleryActivity.readWav(tmp + "convert.wav");
        // The key-shifted music keeps the original length but differs sample by sample.
        assertEquals(music.data.length, shifted.data.length);
        assertFalse(Arrays.equals(music.data, shifted.data));
        // At 3.7 s the current line is partly sung; the sung part, the whole line and the next
        // line are separate views.
        play(3700);
        assertEquals("...Sing a long song", text(a, R.id.karaoke_line));
        assertEquals("...Sing a ", text(a, R.id.karaoke_line_sung));
        assertEquals("with the music", text(a, R.id.karaoke_next_line));
        // Two more seconds move the highlight into the following line.
        play(2000);
        assertEquals("with the ", text(a, R.id.karaoke_line_sung));

        Intent mix = toEnd(a);
        // A single AudioRecord served the whole song.
        assertEquals("one recording", 1, recorders.size());
        assertTrue(a.isFinishing());
        // Finishing the karaoke screen also stops PlayService.
        assertEquals(PlayService.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());
        assertEquals(SoundsMixView.class.getName(), mix.getComponent().getClassName());
        assertEquals("Morning Light", mix.getStringExtra("songTitle"));
        assertEquals("dvd933111", mix.getStringExtra("passedSongId"));
        // The mix offset passed on is PlayService's static offset.
        assertEquals(PlayService.offset, mix.getLongExtra("mix_offset", -1));
        Wav voice = AndroidKaraokeGalleryActivity.readWav(tmp + "recordSample.wav");
        assertEquals(44100, voice.rate);
        // More than 22050 samples, half a second, were recorded during the real-time second.
        assertTrue(voice.data.length > 44100 / 2);
        // Sample 1 equals the microphone's second generated sample, so the file starts at the
        // first bytes read.
        assertEquals((short) (6000 * Math.sin(2 * Math.PI * 440 / 44100)), voice.data[1]);
    }

    @Test
    public void mixShiftAndSaveIntoMyRecords() throws Exception {
        // Reset cancels the two right moves, so only the final left move counts: one 50 ms step,
        // shown as the voice 50 ms later.
        SoundsMixView mix = singAndSave(R.id.sm_human_move_to_right, R.id.sm_human_move_to_right,
                R.id.sm_reset, R.id.sm_human_move_to_left);
        assertEquals("Morning Light", text(mix, R.id.sm_song_name));
        assertEquals("Voice later 50 ms", text(mix, R.id.sm_lyrics_adjust_text));
        // The saved record is the first row of the records table.
        Cursor c = app.getContentResolver().query(DatabaseHelper.RecordTable.CONTENT_URI,
                new String[]{"title", "song_id", "wav_file"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Morning Light", c.getString(0));
        assertEquals("dvd933111", c.getString(1));
        String wav = c.getString(2);
        // the voice was mixed 50 ms later than recorded
        long offset = mix.getIntent().getLongExtra("mix_offset", 0);
        // Mixing again with the offset reduced by 50 must reproduce the saved file byte for byte;
        // for example, an offset of 300 becomes 250.
        AndroidKaraokeGalleryActivity.mixwav(tmp + "convert.wav", tmp + "recordSample.wav", tmp + "x.wav", (int) offset - 50);
        assertArrayEquals(Files.readAllBytes(Paths.get(tmp + "x.wav")), Files.readAllBytes(Paths.get(wav)));
        // Each record has three companion files named after the wav with these suffixes.
        for (String ext : new String[]{".ksc.zip", ".jpeg", ".score"}) {
            assertTrue(ext, new File(wav + ext).exists());
        }
        // The wav name carries the scores: underscore-separated fields 1 and 2 are accuracy and
        // completeness, which the dialog must show.
        String[] score = new File(wav).getName().replace(".wav", "").split("_");
        String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertEquals("Accuracy:" + score[1] + "\nCompleteness:" + score[2], shown);
        // A steady tone sung throughout must score accuracy above 90 and some completeness.
        assertTrue(shown, Integer.parseInt(score[1]) > 90 && Integer.parseInt(score[2]) > 0);

        HomeActivity home = okToHome(mix);
        // Home returns on navigation tab 2.
        assertEquals(2, home.getSupportActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void playRecordFromMyRecords() throws Exception {
        HomeActivity home = okToHome(singAndSave());
        MyRecordListFragment records = null;
        // The records fragment is found among Home's fragments by its type.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyRecordListFragment) records = (MyRecordListFragment) f;
        }
        ListView list = records.getListView();
        assertEquals(1, list.getCount());
        assertEquals("Morning Light", ((TextView) list.getChildAt(0).findViewById(R.id.song_title)).getText().toString());
        // Clicking the record opens PlayBackView.
        list.performItemClick(list.getChildAt(0), 0, 0);

        PlayBackView pb = (PlayBackView) StartHomeTest.open(home);
        // The title joins song and singer with " - ".
        assertEquals("Morning Light - Ann Lee", pb.getTitle());
        SeekBar bar = pb.findViewById(R.id.music_seek_bar);
        // At 3.2 s the first line is current, and the second line's sung view stays empty until
        // that line begins.
        seek(bar, 3200);
        waitFor(() -> text(pb, R.id.lyricsTxV).startsWith("Sing"));
        assertEquals("Sing a long song", text(pb, R.id.lyricsTotalTxV));
        assertEquals("with the music", text(pb, R.id.lyricsTotalTxV2));
        assertEquals("", text(pb, R.id.lyricsTxV2));
        // At 5.1 s the second line is being sung while the first line stays shown.
        seek(bar, 5100);
        waitFor(() -> text(pb, R.id.lyricsTxV2).startsWith("with"));
        assertEquals("Sing a long song", text(pb, R.id.lyricsTxV));
        // One more second of looper time moves both the highlight and the seek bar past 6000 ms.
        play(1000);
        waitFor(() -> text(pb, R.id.lyricsTxV2).startsWith("with the mu"));
        assertTrue(bar.getProgress() > 6000);
    }

    /** Drags the seek bar to ms. */
    private static void seek(SeekBar bar, int ms) {
        // Calling start and stop tracking around setProgress reproduces a user drag, so the
        // screen's drag handling runs.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(ms);
        drag.onStopTrackingTouch(bar);
    }

    /** Lyrics of one line in tmp/lyrics.ksc, for screens that play files the media stand-in takes as 8 s long. */
    private String lyricsOnly() throws Exception {
        // The folder may not exist yet when a test has not sung.
        new File(tmp).mkdirs();
        // One lyric line from 1 s to 2 s; the file can also serve as the media path because every
        // source reports 8 s.
        Files.write(Paths.get(tmp + "lyrics.ksc"), "karaoke.songname := 'Solo';\nkaraoke.singer := 'Ann';\nkaraoke.add('00:01.000','00:02.000','[la]','1000');\n".getBytes());
        return tmp + "lyrics.ksc";
    }

    @Test
    public void mixScreenGoneOtherwiseThanByBackReleasesItsPlayers() throws Exception {
        lyricsOnly();
        ActivityController<SoundsMixView> c = Robolectric.buildActivity(SoundsMixView.class).setup();
        // The two players are private fields, so they are read by reflection before the screen is
        // torn down.
        MediaPlayer music = ReflectionHelpers.getField(c.get(), "compositionMp"), voice = ReflectionHelpers.getField(c.get(), "hvMp");
        // Leaving through pause, stop and destroy, without back, must release both players to
        // State END.
        c.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(voice).getState());
    }

    @Test
    public void mixScreenKeptAfterBackTakesSeeks() throws Exception {
        lyricsOnly();
        SoundsMixView mix = Robolectric.buildActivity(SoundsMixView.class).setup().get();
        mix.onBackPressed();
        // Cancelling the dialog that back raised keeps the screen, which must still react to seeks
        // and moves.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        seek(mix.findViewById(R.id.sm_music_seek_bar), 1000);
        seek(mix.findViewById(R.id.sm_lyrics_delay_seekbar), 3000);
        mix.findViewById(R.id.sm_human_move_to_right).performClick();
        // The dragged delay and one move right together are shown as the voice 950 ms later.
        assertEquals("Voice later 950 ms", text(mix, R.id.sm_lyrics_adjust_text));
    }

    @Test
    public void playbackGoneOtherwiseThanByBackReleasesItsPlayer() throws Exception {
        String ksc = lyricsOnly();
        ActivityController<PlayBackView> c = Robolectric.buildActivity(PlayBackView.class, new Intent(app, PlayBackView.class)
                .putExtra("kscFilePath", ksc).putExtra("mp3FilePath", ksc)).setup();
        MediaPlayer mp = c.get().mp;
        // Playback must already be running after setup.
        assertTrue(mp.isPlaying());
        c.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
    }

    @Test
    public void headsetAndUsbSetMonitorVolume() throws Exception {
        HomeActivity home = StartHomeTest.home();
        // A headset plugged in before singing gives monitor volume 100.
        home.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        sing();
        assertEquals(100, AndroidKaraokeGalleryActivity.monitorVolume);
        // USB power is reported before the headset is unplugged, so the volume stays at 100 while
        // USB counts as connected.
        home.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        home.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        // A short play lets the posted broadcast handling run before the flags are read.
        play(10);
        assertFalse(AndroidKaraokeGalleryActivity.isPluged);
        assertEquals(100, AndroidKaraokeGalleryActivity.monitorVolume);
        home.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        play(10);
        assertFalse(AndroidKaraokeGalleryActivity.isUsbConnected);
        // With neither headset nor USB, the monitor volume drops to 0.
        assertEquals(0, AndroidKaraokeGalleryActivity.monitorVolume);
    }

    @Test
    public void songWithoutLyricsIsRefused() throws Exception {
        // a package made as the server makes them, holding only the music
        File wav = new File(Constants.DUDE8_PATH_ROOT + "music.wav"), pkg = new File(Constants.DOWNLOAD_PATH + "nolyrics.zip");
        pkg.getParentFile().mkdirs();
        AndroidKaraokeGalleryActivity.writeWav(wav.getPath(), AudioTest.tone(8000, 440, 1, 0, 3000));
        ZipParameters p = new ZipParameters();
        p.setEncryptFiles(true);
        p.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
        // The app's own package password and keyword resources, with the same 16-byte XOR that
        // DecompressTest uses.
        p.setPassword(app.getString(R.string.song_package_password));
        new ZipFile(pkg).addFile(wav, p);
        byte[] b = Files.readAllBytes(pkg.toPath()), key = app.getString(R.string.song_package_keyword).getBytes();
        for (int i = 0; i < b.length; i++) b[i] ^= key[i % 16];
        Files.write(pkg.toPath(), b);
        AndroidKaraokeGalleryActivity a = Robolectric.buildActivity(AndroidKaraokeGalleryActivity.class,
                new Intent(app, AndroidKaraokeGalleryActivity.class).putExtra("localUrl", pkg.getPath())).setup().get();
        // The screen unpacks the package by itself and finishes once it finds no lyrics.
        waitFor(a::isFinishing);
        // The music was extracted, so the refusal comes from the missing lyrics rather than a
        // failed unzip.
        assertTrue(new File(Constants.DUDE8_PATH_ROOT + "unzip/music.wav").exists());
        assertEquals(app.getString(R.string.karaoke_no_song), ShadowToast.getTextOfLatestToast());
        // No playback service was started for the refused song.
        assertNull(shadowOf(a).getNextStartedService());
    }
}
