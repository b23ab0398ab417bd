/*
 * Runs DataSyncIntentService synchronously: sync builds the bundle the app's callers build, lets
 * requestSync start the service, then takes the started intent and runs it on the test thread
 * before idling the main looper. Results are read back from the content provider through column,
 * while server and post seed or inspect the server directly. The field more holds the last
 * EXTRA_MORE_RESULTS_AVAILABLE flag the receiver got, so paging checks reset it to null and wait
 * for it.
 */
package com.syririo.karaokegallery.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import com.syririo.karaokegallery.R;
import com.syririo.karaokegallery.StandInTest;
import com.syririo.karaokegallery.provider.DatabaseHelper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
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
import org.robolectric.shadows.ShadowToast;

/** Each sync type as the app's callers start DataSyncIntentService, read back from the provider. */
@RunWith(RobolectricTestRunner.class)
public class DataSyncTest extends StandInTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Boxed so null can mean no reply yet; it keeps its value across sync calls in one test.
     */
    private final Boolean[] more = new Boolean[1];

    /** Starts the service as DataSyncIntentService.requestSync does and runs the started intent. */
    private void sync(int type, String... extras) {
        Bundle data = new Bundle();
        data.putInt("EXTRA_SYNC_TYPE", type);
        data.putParcelable("EXTRA_RESULT_RECEIVER", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int code, Bundle result) {
                more[0] = result.getBoolean("EXTRA_MORE_RESULTS_AVAILABLE");
            }
        });
        // Extras come as key, value pairs, so ("recordId", "", "createDate", "") adds two strings;
        // an odd count throws on the missing value.
        for (int i = 0; i < extras.length; i += 2) {
            data.putString(extras[i], extras[i + 1]);
        }
        DataSyncIntentService.requestSync(app, data);
        Robolectric.buildIntentService(DataSyncIntentService.class, shadowOf(app).getNextStartedService())
                .create().handleIntent();
        // Runs what the service posted to the main thread, such as toasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 50 ms, about five seconds; on timeout it returns quietly and the
        // next assertion reports the failure.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<String> column(Uri uri, String column, String where) {
        List<String> values = new ArrayList<>();
        // Sorting by _id gives insertion order; where is raw SQL passed to the provider.
        try (Cursor c = app.getContentResolver().query(uri, new String[] {column}, where, null, "_id")) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    static String server(String path) {
        return System.getProperty("karaoke.server") + path;
    }

    /**
     * The reply must be a JSON object or JSONObject throws.
     */
    static JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(server(path)).openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        return new JSONObject(new String(conn.getInputStream().readAllBytes(), "UTF-8"));
    }

    @Test
    public void homeSyncsFillCategoriesHotSongsAndNotices() throws Exception {
        sync(DataSyncIntentService.DATASYNC_TYPE_CATEGORY);
        sync(DataSyncIntentService.DATASYNC_TYPE_HOT_SONG);
        sync(DataSyncIntentService.DATASYNC_TYPE_NOTICE);
        assertEquals(List.of("Pop", "Folk"), column(DatabaseHelper.CategoryTable.CONTENT_URI, "category", null));
        assertTrue(column(DatabaseHelper.CategoryTable.CONTENT_URI, "artists", null).get(0).contains("Ann Lee"));
        // The hot-song rows keep each song as one json column, so only their count is checked.
        assertEquals(4, column(DatabaseHelper.HotSongTable.CONTENT_URI, "json", null).size());
        assertEquals(List.of("1", "2"), column(DatabaseHelper.NoticeTable.CONTENT_URI, "version", null));
        // later syncs ask only for newer notices: the server's empty reply keeps the table
        sync(DataSyncIntentService.DATASYNC_TYPE_NOTICE);
        assertEquals(2, column(DatabaseHelper.NoticeTable.CONTENT_URI, "version", null).size());
    }

    @Test
    public void artistSongsAndSearchFillSongTableUnderTheirKey() {
        // The search key goes in as EXTRA_SYNC_SEARCH_KEY and comes back as the artist_name of
        // each stored row.
        sync(DataSyncIntentService.DATASYNC_TYPE_SONG_OF_ARTIST, "EXTRA_SYNC_SEARCH_KEY", "Ann Lee");
        assertEquals(List.of("Morning Light", "River Song"),
                column(DatabaseHelper.SongTable.CONTENT_URI, "title", "artist_name='Ann Lee'"));
        // Both songs fit in one reply, so the receiver hears that there are no more.
        assertFalse(more[0]);
        sync(DataSyncIntentService.DATASYNC_TYPE_SEARCH, "EXTRA_SYNC_SEARCH_KEY", "river");
        // Search results are filed under the search text itself, here "river", not under the
        // song's artist.
        assertEquals(List.of("River Song"), column(DatabaseHelper.SongTable.CONTENT_URI, "title", "artist_name='river'"));
    }

    @Test
    public void feedbackIsStoredByServer() throws Exception {
        sync(DataSyncIntentService.DATASYNC_TYPE_FEEDBACK, "EXTRA_SONG_ID", "dvd933111", "EXTRA_TITLE", "Morning Light",
                "EXTRA_SELECTED_REASON", "Wrong lyrics", "EXTRA_INPUTTED_REASON", "line 2 & more");
        JSONArray stored = new JSONArray(new String(new URL(server("/audiorecorder/feedbacks")).openStream().readAllBytes(), "UTF-8"));
        JSONObject feedback = stored.getJSONObject(0);
        // The four extras come back as songId, title, reason and comment, with the ampersand kept
        // as typed.
        assertEquals("dvd933111 Morning Light Wrong lyrics line 2 & more", feedback.getString("songId") + " "
                + feedback.getString("title") + " " + feedback.getString("reason") + " " + feedback.getString("comment"));
    }

    @Test
    public void plazaListsFillRecentSongTableInTheirOrder() throws Exception {
        // Records are posted in order, so One, Two and Three get record ids 1, 2 and 3; the like
        // goes to Two and the click to One.
        String token = post("/ADMService/registeruser", new JSONObject().put("action", "signUp").put("regType", "email")
                .put("email", "amy@mail.test").put("password", "pw").put("regName", "Amy")).getString("8dudeToken");
        for (String song : new String[] {"One", "Two", "Three"}) {
            post("/ADMService/record", new JSONObject().put("8dudeToken", token).put("songName", song).put("score", "80"));
        }
        post("/ADMService/record/like", new JSONObject().put("8dudeToken", token).put("recordId", "2"));
        post("/ADMService/record/click", new JSONObject().put("recordId", "1"));
        sync(DataSyncIntentService.DATASYNC_TYPE_RECENT_SONG, "recordId", "", "createDate", "");
        sync(DataSyncIntentService.DATASYNC_TYPE_TOP_LIKE_SONG, "recordId", "", "like", "");
        sync(DataSyncIntentService.DATASYNC_TYPE_HIGH_CLICK_SONG, "recordId", "", "click", "");
        Uri table = DatabaseHelper.RecentSongTable.CONTENT_URI;
        // Inserts happen off the test thread, so the test waits for 9 rows, three lists of three
        // records.
        await(() -> column(table, "songName", null).size() == 9);
        // Newest first: Three, Two, One.
        assertEquals(List.of("Three", "Two", "One"), column(table, "songName", "tableType=1"));
        // The like on record 2 puts Two first.
        assertEquals(List.of("Two", "Three", "One"), column(table, "songName", "tableType=3"));
        // The click on record 1 puts One first.
        assertEquals(List.of("One", "Three", "Two"), column(table, "songName", "tableType=2"));
        assertEquals("Amy", column(table, "regName", null).get(0));
        // the next page after the oldest record held is empty: no more results, nothing added
        more[0] = null;
        // Asks for the page after record 1, the oldest one held.
        sync(DataSyncIntentService.DATASYNC_TYPE_RECENT_SONG, "recordId", "1", "createDate", "x");
        await(() -> more[0] != null);
        assertFalse(more[0]);
        assertEquals(9, column(table, "songName", null).size());
    }

    @Test
    public void failedRequestsLeaveTablesAndTellTheUser() throws Exception {
        String[] reply = new String[1];
        HttpRequestTask task = new HttpRequestTask(app);
        task.addListener(json -> reply[0] = json);
        task.execute(server("/audiorecorder/nothing"));
        await(() -> reply[0] != null);
        // A missing path gives the listener an empty string, not null.
        assertEquals("", reply[0]);

        String live = System.getProperty("karaoke.server");
        // Port 0 picks a free port, and closing the socket leaves nothing listening there, so
        // connections are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("karaoke.server", "http://127.0.0.1:" + closed.getLocalPort());
        }
        try {
            sync(DataSyncIntentService.DATASYNC_TYPE_CATEGORY);
            assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
            sync(DataSyncIntentService.DATASYNC_TYPE_RECENT_SONG, "recordId", "", "createDate", "");
            // There is no reply to wait for, so a fixed pause lets any late insert land before the
            // table is checked.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(column(DatabaseHelper.RecentSongTable.CONTENT_URI, "songName", null).isEmpty());
        } finally {
            // Restores the server url so later tests reach the live server again.
            System.setProperty("karaoke.server", live);
        }
    }
}
