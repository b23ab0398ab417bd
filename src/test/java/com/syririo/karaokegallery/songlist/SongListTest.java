/*
 * Tests for browsing, searching, song detail, downloading, paying with offer-wall points and the
 * My downloads tab. The local settle drives a screen by laying it out at 480 by 800, idling the
 * main looper and running any started IntentService synchronously. It repeats until a condition
 * holds or 100 rounds pass, without failing on timeout. open, click, position and action reach
 * screens and rows as a user would, and songs flattens an adapter into a "title / artist; " string
 * for one-line comparison. Test data comes from the server named by karaoke.server.
 */
package com.syririo.karaokegallery.songlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.IntentService;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syririo.common.Constants;
import com.syririo.common.OfferWallAdsMgr;
import com.syririo.karaokegallery.AndroidKaraokeGalleryActivity;
import com.syririo.karaokegallery.ArtistsActivity;
import com.syririo.karaokegallery.DownloadService;
import com.syririo.karaokegallery.FeedbackActivity;
import com.syririo.karaokegallery.HomeActivity;
import com.syririo.karaokegallery.R;
import com.syririo.karaokegallery.StandInTest;
import com.syririo.karaokegallery.model.Song;
import com.syririo.karaokegallery.provider.DatabaseHelper.DownloadTable;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyNotifier;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Browse, search, song detail, download and My downloads, on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SongListTest extends StandInTest {

    /** Lays the screen out, runs the services it started and lets loaders and tasks finish, until done. */
    @SuppressWarnings("unchecked")
    static void settle(Activity a, BooleanSupplier done) throws Exception {
        // At least 3 rounds always run, even when done already holds, so late work can land. At
        // most 100 rounds run (about 5 s of sleep). With done returning false, all 100 rounds run.
        // No assertion follows, so callers check the result themselves.
        for (int k = 0; k < 100 && (k < 3 || !done.getAsBoolean()); k++) {
            View d = a.getWindow().getDecorView();
            // A ListView creates its row views only during layout, so a fixed exact size is
            // imposed each round for children and visible positions to exist.
            d.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            d.layout(0, 0, 480, 800);
            shadowOf(Looper.getMainLooper()).idle();
            Intent i;
            // Each started service is removed from the queue. IntentService subclasses are created
            // and handle the intent on this thread; any other service is dropped.
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                Class<?> c = Class.forName(i.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(c)) {
                    Robolectric.buildIntentService((Class<IntentService>) c, i).create().handleIntent();
                }
            }
            // Real time for other threads, followed by another idle so their posted results reach
            // the views in the same round.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the screen the activity last started, as the system would. */
    static <T extends Activity> T open(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails if the last started activity is not the expected screen, instead of building the
        // wrong one.
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    static void click(AdapterView<?> list, int position) {
        // Children exist only for visible rows, so position must be on screen; the child index is
        // the position minus the first visible one.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
    }

    /**
     * Only visible rows are searched. The result is an adapter position, or -1 if the text is not
     * on screen yet, which lets settle poll on it.
     */
    static int position(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.text1);
            if (t != null && text.contentEquals(t.getText())) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }

    static String songs(SongListAdapter adapter) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < adapter.getSongCout(); i++) {
            s.append(adapter.getItem(i).title).append(" / ").append(adapter.getItem(i).artist).append("; ");
        }
        return s.toString();
    }

    /**
     * The artist name serves as both the screen title and the browse filter. The method returns
     * once the first songs have arrived.
     */
    static SongBrowseListActivity artist(String name) throws Exception {
        SongBrowseListActivity a = Robolectric.buildActivity(SongBrowseListActivity.class, new Intent()
                .putExtra("EXTRA_TITLE", name).putExtra("EXTRA_BROWSING_ARTIST_NAME", name)).setup().get();
        settle(a, () -> a.mFragment.mAdapter.getSongCout() > 0);
        return a;
    }

    static TextView action(ListView list, int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.song_action);
    }

    static SearchActivity search(SearchActivity a, String text) throws Exception {
        EditText box = a.findViewById(R.id.search_text);
        box.setText(text);
        // The search runs from the keyboard's search action, not from a button.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // For a search with no match this condition never holds, so settle runs all 100 rounds and
        // returns, and the caller then checks for the empty list.
        settle(a, () -> results(a).mAdapter != null && results(a).mAdapter.getSongCout() > 0);
        return a;
    }

    static SongBrowseListActivity.BrowseListFragment results(SearchActivity a) {
        return (SongBrowseListActivity.BrowseListFragment) a.getSupportFragmentManager().findFragmentById(R.id.search_results);
    }

    @Test
    public void browsesToAnArtistsSongs() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView categories = home.findViewById(android.R.id.list);
        settle(home, () -> position(categories, "Pop") >= 0);
        click(categories, position(categories, "Pop"));
        ArtistsActivity artists = open(home, ArtistsActivity.class);
        ListView artistList = artists.findViewById(android.R.id.list);
        settle(artists, () -> position(artistList, "Ben Wu") >= 0);
        click(artistList, position(artistList, "Ben Wu"));
        SongBrowseListActivity songs = open(artists, SongBrowseListActivity.class);
        // Ben Wu has exactly two songs, shown in the order compared below.
        settle(songs, () -> songs.mFragment.mAdapter.getSongCout() == 2);
        assertEquals("Ben Wu", songs.getSupportActionBar().getTitle());
        assertEquals("Blue Evening / Ben Wu; Paper Boats / Ben Wu; ", songs(songs.mFragment.mAdapter));
        ImageView picture = songs.mFragment.getListView().getChildAt(0).findViewById(R.id.song_picture);
        // The thumbnail loads asynchronously after the rows appear.
        settle(songs, () -> picture.getDrawable() != null);
        assertNotNull("thumbnail from the server", picture.getDrawable());
    }

    @Test
    public void scrollingToTheEndPagesUntilTheServerHasNoMore() throws Exception {
        SongBrowseListActivity songs = artist("Cara Lin");
        SongListAdapter adapter = songs.mFragment.mAdapter;
        ListView list = songs.mFragment.getListView();
        // The first page holds 30 songs, more than fit at 800 pixels high, which the next line
        // checks.
        settle(songs, () -> adapter.getSongCout() == 30);
        assertTrue(list.getLastVisiblePosition() < 30);
        // The first scroll to the end loads the 31st song. The second must load nothing more,
        // because the server has no more songs.
        for (int scroll = 0; scroll < 2; scroll++) {
            list.setSelection(adapter.getSongCout() - 1);
            settle(songs, () -> adapter.getSongCout() == 31);
        }
        assertEquals(31, adapter.getSongCout());
        assertEquals("Hill Road 30", adapter.getItem(30).title);
        // On the last visible row, the progress view is hidden once paging has ended.
        assertEquals(View.INVISIBLE, list.getChildAt(list.getChildCount() - 1).findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void searchFromTheMenuListsMatchingTitles() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView menu = home.findViewById(R.id.slide_menu_list);
        // Selecting the switch item opens the slide menu, whose entry at position 3 opens search.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.slide_menu_switch));
        settle(home, menu::isShown);
        click(menu, 3);
        SearchActivity a = search(open(home, SearchActivity.class), "morning");
        assertEquals("Morning Light / Ann Lee; Morning Rain / Cara Lin; ", songs(results(a).mAdapter));
    }

    @Test
    public void aSearchWithNoMatchShowsAnEmptyList() throws Exception {
        SearchActivity a = search(Robolectric.buildActivity(SearchActivity.class).setup().get(), "zzz");
        ListView list = results(a).getListView();
        assertEquals(0, results(a).mAdapter.getSongCout());
        // No spinner is left on the first row of the empty list.
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void aFreeSongDownloadsIntoMyDownloadsAndIsSungInAChosenKey() throws Exception {
        SongBrowseListActivity songs = artist("Ann Lee");
        ListView list = songs.mFragment.getListView();
        TextView button = action(list, 0);
        // Row 0 of Ann Lee is Morning Light, which can be downloaded without a prompt.
        assertEquals("Morning Light Download", songs.mFragment.mAdapter.getItem(0).title + " " + button.getText());
        button.performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        List<String> shown = new ArrayList<>();
        // Every text the button shows from here on is recorded, so progress steps can be checked
        // after the fact.
        button.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        // The download runs synchronously on this thread, and settle then lets its progress
        // updates reach the button.
        Robolectric.buildIntentService(DownloadService.class, started).create().handleIntent();
        settle(songs, () -> false);
        // 99% must appear after at least one earlier text, so progress was shown in steps before
        // Sing.
        assertTrue(shown.toString(), shown.indexOf("99%") > 0);
        assertEquals("Sing", button.getText().toString());
        // Robolectric gives each test its own storage, which the app's statics keep from their first test
        String file = started.getStringExtra("EXTRA_DEST_FILE_NAME");
        // Over 1000 bytes, so a real archive was downloaded, not an empty file.
        assertTrue(file.endsWith("/.dude8/download/dvd933111.zip") && new File(file).length() > 1000);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Tab 1 is My downloads.
        home.getSupportActionBar().selectTab(home.getSupportActionBar().getTabAt(1));
        settle(home, () -> false);
        MyDownloadListFragment downloads = null;
        // Keeps the last MyDownloadListFragment found; null stays if none is attached, and the
        // next assertion then fails.
        for (Object f : home.getSupportFragmentManager().getFragments()) {
            downloads = f instanceof MyDownloadListFragment ? (MyDownloadListFragment) f : downloads;
        }
        assertEquals("Morning Light / Ann Lee; ", songs(downloads.mAdapter));
        click(downloads.getListView(), 0);
        SongDetailActivity detail = open(home, SongDetailActivity.class);
        ListView keys = detail.findViewById(R.id.song_detail_keys);
        // The detail screen lists three keys, and row 1 is key 2.
        settle(detail, () -> keys.getChildCount() == 3);
        assertEquals("Morning Light (key 2)", ((Song) keys.getItemAtPosition(1)).title);
        keys.getChildAt(1).findViewById(R.id.song_detail_kg).performClick();
        Intent sing = open(detail, AndroidKaraokeGalleryActivity.class).getIntent();
        assertEquals("2", sing.getStringExtra("EXTRA_PITCH_SHIFT"));
        // The path is built from Constants.DOWNLOAD_PATH, which can differ from this test's own
        // storage as the comment above explains.
        assertEquals(Constants.DOWNLOAD_PATH + "dvd933111.zip", sing.getStringExtra("localUrl"));
    }

    @Test
    public void aHotSongOpensItsDetailWhichDownloadsAndSendsFeedback() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AdapterView<?> cover = home.findViewById(R.id.cover_flow);
        settle(home, () -> cover.getCount() > 0);
        int blueEvening = 0;
        // Searches the cover flow by title, since the hot songs' order is not fixed by the test.
        while (!"Blue Evening".equals(((Song) cover.getItemAtPosition(blueEvening)).title)) {
            blueEvening++;
        }
        cover.setSelection(blueEvening);
        settle(home, () -> false);
        click(cover, blueEvening);
        SongDetailActivity detail = open(home, SongDetailActivity.class);
        settle(detail, () -> false);
        assertEquals("Blue Evening", detail.getSupportActionBar().getTitle());
        TextView download = detail.findViewById(R.id.song_detail_song).findViewById(R.id.song_action);
        assertEquals("Download", download.getText());
        // from here on the screen is laid out at its own size, as on a device
        detail.getWindow().getDecorView().requestLayout();
        // Only the looper is advanced from here on, because settle would force the 480 by 800 size
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        download.performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Robolectric.buildIntentService(DownloadService.class, started).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Sing", download.getText().toString());

        // Menu item 1 opens feedback, which shows its form as an alert dialog.
        shadowOf(detail).clickMenuItem(1);
        FeedbackActivity feedback = open(detail, FeedbackActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // the reason checked at first is kept
        String reason = feedback.getResources().getStringArray(R.array.common_feedbacks)[0];
        // The comment goes into the first EditText found in the dialog.
        editText(dialog.getWindow().getDecorView()).setText("Too quiet");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(feedback, feedback::isFinishing);
        try (InputStream in = new URL(System.getProperty("karaoke.server") + "/audiorecorder/feedbacks").openStream()) {
            JSONObject kept = new JSONArray(new String(in.readAllBytes(), "UTF-8")).getJSONObject(0);
            // The server keeps the song id, title, the reason checked at first and the comment,
            // compared here as one space-joined string.
            assertEquals("dvd933113 Blue Evening " + reason + " Too quiet", kept.getString("songId") + " "
                    + kept.getString("title") + " " + kept.getString("reason") + " " + kept.getString("comment"));
        }
    }

    /**
     * Depth-first search in child order. It returns the first EditText found, or null if there is
     * none.
     */
    static EditText editText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = editText(((ViewGroup) v).getChildAt(i));
            if (e != null) {
                return e;
            }
        }
        return null;
    }

    @Test
    public void aSongThatIsNotFreeSpendsOfferWallPoints() throws Exception {
        // Turning the Chinese offer wall off makes OfferWallAdsMgr use the TapjoyConnect points
        // set up below.
        OfferWallAdsMgr.setChineseOfferWall(false);
        TapjoyConnect.requestTapjoyConnect(RuntimeEnvironment.getApplication());
        int[] total = new int[1];
        // Five more points than a song costs. The notifier records the new total and passes it to
        // OfferWallAdsMgr, so the app sees enough points.
        TapjoyConnect.getTapjoyConnectInstance().awardTapPoints(OfferWallAdsMgr.costPerSong() + 5, new TapjoyNotifier() {
            public void getUpdatePoints(String currencyName, int pointTotal) {
                total[0] = pointTotal;
                OfferWallAdsMgr.updatePoints(pointTotal, RuntimeEnvironment.getApplication());
            }

            public void getUpdatePointsFailed(String error) {
            }
        });
        SongBrowseListActivity songs = artist("Ann Lee");
        // Row 1 of Ann Lee is a song that costs 10 coins, so clicking it asks for confirmation
        // instead of downloading.
        TextView button = action(songs.mFragment.getListView(), 1);
        button.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This song costs 10 coins. Download it?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(songs, () -> "Sing".contentEquals(button.getText()));
        // Exactly the song's price is spent: the app's points must be the awarded total minus 10.
        assertEquals(total[0] - 10, OfferWallAdsMgr.queryPoints(songs));
        Cursor c = songs.getContentResolver().query(DownloadTable.CONTENT_URI, new String[] {"song_id"}, null, null, null);
        // The first download row is the song that was paid for.
        assertTrue(c.moveToFirst() && "dvd933112".equals(c.getString(0)));
        c.close();
    }

    @Test
    public void withTooFewPointsTheOfferWallIsOfferedAndNothingDownloads() throws Exception {
        // This test awards no points, so row 1 of Ben Wu cannot be paid for and the offer wall is
        // proposed.
        SongBrowseListActivity songs = artist("Ben Wu");
        TextView button = action(songs.mFragment.getListView(), 1);
        button.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Not enough coins. Open the offer wall to earn more?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(songs, () -> false);
        // The offer wall cannot open here, so the app says so in a toast.
        assertEquals("Offer wall not available", ShadowToast.getTextOfLatestToast());
        // Nothing was started and nothing recorded: no service, no change to the button, no
        // download row.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals("Download", button.getText());
        Cursor c = songs.getContentResolver().query(DownloadTable.CONTENT_URI, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
    }
}
