/*
 * Tests for the screen that plays a shared record from the plaza. Each test starts with a fresh
 * server holding one MP3 object and tells ShadowMediaPlayer how long that stream plays. openNewest
 * has a user ann share records, opens the plaza and then the newest row, and waits until playback
 * runs. The tests then check click and like counts on the server, the login round trip for an
 * unsigned user, the share dialog, and the singer's paged record list. open starts the screen
 * directly with a stream URL, so load failure and leaving during load can be tested without the
 * plaza.
 */
package com.syririo.karaokegallery.plazza;

import static com.syririo.karaokegallery.plazza.MusicPlazzaTest.rows;
import static com.syririo.karaokegallery.plazza.MusicPlazzaTest.song;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.syririo.karaokegallery.R;
import com.syririo.karaokegallery.RecentSongPlayBack;
import com.syririo.karaokegallery.login.LoginTokenUtil;
import com.syririo.karaokegallery.userprofile.UserProfileActivity;
import com.syririo.karaokegallery.userprofile.UserSongListFragment;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RecentSongPlayBackTest extends PlazzaFixture {
    /**
     * Only compared byte for byte with what the server serves; playback itself uses the MediaInfo
     * registered in freshServer, so these bytes are never decoded.
     */
    static final byte[] MP3 = "ID3 a shared record".getBytes();
    String url;

    @Before
    public void freshServer() throws Exception {
        startServer();
        // The object URL sits inside the bucket created first in the loop below.
        url = System.getProperty("karaoke.server") + "/8dudebucket/ann/song.mp3";
        // The bucket must exist before the object is written to it, hence this order: the bucket
        // gets an empty body and the object gets MP3.
        for (String to : new String[] {System.getProperty("karaoke.server") + "/8dudebucket", url}) {
            HttpURLConnection put = (HttpURLConnection) new URL(to).openConnection();
            put.setRequestMethod("PUT");
            put.setDoOutput(true);
            put.getOutputStream().write(to.equals(url) ? MP3 : new byte[0]);
            // Reading the response code forces the request to be sent and completed.
            put.getResponseCode();
        }
        // ShadowMediaPlayer reports a 4000 ms duration with no preparation delay for this URL, so
        // the player can start at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(4000, 0));
    }

    /** ann shares the records, then the plaza's first row is opened. */
    RecentSongPlayBack openNewest(int records) throws Exception {
        // The sign-up reply carries the token under 8dudeToken, which the record posts below must
        // present.
        String ann = signUp("ann").getString("8dudeToken");
        for (int i = 1; i <= records; i++) {
            // Each post adds one shared record named Song 1, Song 2 and so on, all pointing at the
            // same MP3 URL.
            post("/ADMService/record", "{8dudeToken:'" + ann + "',songName:'Song " + i + "',score:'80',url:'" + url + "'}");
        }
        MusicPlazzaActivity plaza = Robolectric.buildActivity(MusicPlazzaActivity.class).setup().get();
        final ListView recent = list(plaza, RecentSongListCursorFragment.class);
        // Waits until the recent list shows exactly as many rows as records were posted, so row 0
        // is the newest one.
        settle(() -> rows(recent) == records);
        recent.performItemClick(recent.getChildAt(0), 0, 0);
        final RecentSongPlayBack screen = Robolectric.buildActivity(RecentSongPlayBack.class,
                shadowOf(plaza).getNextStartedActivity()).setup().get();
        // The screen is ready only once its player reports playing, after the stream has been
        // prepared.
        settle(() -> screen.mp.isPlaying());
        return screen;
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Asks the named record list for a single entry and returns one field of it. With one shared
     * record, the "click" and "like" lists both return that record.
     */
    static String newest(String list, String field) throws Exception {
        return get("/ADMService/recordlist/" + list + "?number=1").getJSONArray("rstArray").getJSONObject(0).getString(field);
    }

    @Test
    public void rowStreamsCountsAClickAndLikesAfterSignIn() throws Exception {
        signUp("bob");
        RecentSongPlayBack screen = openNewest(1);
        assertArrayEquals(MP3, fetch(url));
        // BooleanSupplier cannot throw checked exceptions, so server errors are rethrown as
        // AssertionError, failing the test at once instead of being retried.
        settle(() -> {
            try {
                return newest("click", "click").equals("1");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        screen.findViewById(R.id.like_btn).performClick();
        assertEquals(text(R.string.info_text_token_is_null_when_like), ShadowToast.getTextOfLatestToast());
        // The like started the login screen for a result; that intent is signed in on, and its
        // result code is fed back to the playback screen with no data.
        ShadowActivity.IntentForResult login = shadowOf(screen).getNextStartedActivityForResult();
        Activity signIn = signInOnScreen(login.intent, "bob");
        shadowOf(screen).receiveResult(login.intent, shadowOf(signIn).getResultCode(), null);
        // The like is retried only after the login result arrives, so the success toast proves the
        // token now saved is used.
        settle(() -> text(R.string.info_text_like_song_successfully).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", newest("like", "like"));
    }

    @Test
    public void secondLikeSaysAlreadyLiked() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Saving the sign-up reply as the access token makes bob signed in before the screen
        // opens, so no login screen appears.
        LoginTokenUtil.saveAccessToken(app, signUp("bob").toString());
        RecentSongPlayBack screen = openNewest(1);
        screen.findViewById(R.id.like_btn).performClick();
        settle(() -> text(R.string.info_text_like_song_successfully).equals(ShadowToast.getTextOfLatestToast()));
        screen.findViewById(R.id.like_btn).performClick();
        // The second like must be refused by the server, and the count below stays at 1.
        settle(() -> text(R.string.info_text_like_song_exists).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", newest("like", "like"));
    }

    @Test
    public void shareOffersFourChoicesAndTheSingerOpensTheirPagedRecords() throws Exception {
        LoginTokenUtil.saveAccessToken(RuntimeEnvironment.getApplication(), signUp("bob").toString());
        // Twelve records are more than one page, so the profile list must load a second page.
        RecentSongPlayBack screen = openNewest(12);
        screen.findViewById(R.id.share_btn).performClick();
        // The share dialog on this screen offers four choices.
        assertEquals(4, dialogList().getCount());

        screen.findViewById(R.id.user_profile_clickable).performClick();
        Intent singer = shadowOf(screen).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), singer.getComponent().getClassName());
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, singer).setup().get();
        assertEquals("ann", ((TextView) profile.findViewById(R.id.user_profile_reg_name)).getText().toString());
        final ListView songs = list(profile, UserSongListFragment.class);
        // The first page shows 10 rows.
        settle(() -> rows(songs) == 10);
        // Selecting the last row of the first page triggers the next page, which brings the total
        // to 12.
        songs.setSelection(9);
        settle(() -> rows(songs) == 12);
        // Records are listed newest first: Song 12 at the top, Song 1 at the bottom.
        assertEquals("Song 12", song(songs, 0));
        assertEquals("Song 1", song(songs, 11));
    }

    /** The screen of a row whose stream is at streamUrl, opened from the plaza. */
    RecentSongPlayBack open(String streamUrl) {
        // The extras playUrl, songName and recordId are all the screen needs to start streaming,
        // so the plaza is not involved.
        return Robolectric.buildActivity(RecentSongPlayBack.class, new Intent(RuntimeEnvironment.getApplication(), RecentSongPlayBack.class)
                .putExtra("playUrl", streamUrl).putExtra("songName", "Song 1").putExtra("recordId", "1")).setup().get();
    }

    @Test
    public void streamThatFailsToLoadSaysSo() throws Exception {
        // Preparing this data source throws the given IOException, which the screen must report
        // with the streaming_play_failed toast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url + ".gone"), new IOException("no such stream"));
        open(url + ".gone");
        settle(() -> text(R.string.streaming_play_failed).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void backWhileTheStreamLoadsLeavesQuietly() throws Exception {
        CountDownLatch loading = new CountDownLatch(1), back = new CountDownLatch(1);
        // The provider blocks preparation until back is released. It must run off the test thread,
        // or back.await() would hang the test before onBackPressed is reached.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            loading.countDown();
            try {
                back.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return new ShadowMediaPlayer.MediaInfo(4000, 0);
        });
        RecentSongPlayBack screen = open(url + ".slow");
        // Captured right after opening, while the stream is still loading, so this is the loading
        // dialog.
        Dialog loadingDialog = ShadowDialog.getLatestDialog();
        // The loading latch reaching zero shows that preparation has started and is now blocked.
        settle(() -> loading.getCount() == 0);
        // Back is pressed while preparation is still blocked; releasing it afterwards checks that
        // a load finishing late does not leave the dialog up.
        screen.onBackPressed();
        back.countDown();
        settle(() -> !loadingDialog.isShowing());
    }
}
