/*
 * Helpers shared by the plaza and sharing tests. They talk to the server named by the
 * karaoke.server system property, drive the app through Robolectric until a condition holds, and
 * find lists on screens and in dialogs. They can also leave a recorded song on disk and in the
 * record table, and sign in on the login screen. settle is the common waiting step: signInOnScreen
 * and the tests call it after each action whose effect arrives through DataSyncIntentService, the
 * main looper or other threads.
 */
package com.syririo.karaokegallery.plazza;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.syririo.common.Constants;
import com.syririo.karaokegallery.R;
import com.syririo.karaokegallery.StandInTest;
import com.syririo.karaokegallery.login.LoginActivity;
import com.syririo.karaokegallery.network.DataSyncIntentService;
import com.syririo.karaokegallery.provider.DatabaseHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/** What the plaza and sharing tests share: server calls, waiting, a saved record, signing in. */
abstract class PlazzaFixture extends StandInTest {

    /**
     * Reads the whole response body at once, so it suits only small replies.
     */
    static byte[] fetch(String url) throws Exception {
        return new URL(url).openStream().readAllBytes();
    }

    /**
     * The path is appended to the karaoke.server base URL, and the reply must be a JSON object
     * decoded as UTF-8, or the JSONObject constructor throws.
     */
    static JSONObject get(String path) throws Exception {
        return new JSONObject(new String(fetch(System.getProperty("karaoke.server") + path), "UTF-8"));
    }

    static JSONObject post(String path, String json) throws Exception {
        // Writing to the output stream after setDoOutput(true) makes HttpURLConnection send a
        // POST. A non-success reply makes getInputStream throw IOException instead of returning a
        // body.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("karaoke.server") + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(json.getBytes("UTF-8"));
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
    }

    /** Signs a new user up; the reply is what the app keeps as its login token. */
    static JSONObject signUp(String name) throws Exception {
        // The name serves as both regName and the local part of the email. The fixed password must
        // match the one signInOnScreen types.
        return post("/ADMService/registeruser", "{action:'signUp',regType:'8dude',email:'" + name
                + "@mail.example',password:'secret12',regName:'" + name + "'}");
    }

    /** Runs started DataSyncIntentService intents and the main looper until done (20 s at most). */
    static void settle(BooleanSupplier done) throws Exception {
        // Each round drains the started-service queue, then advances the main looper 50 ms and
        // sleeps 50 ms of real time so other threads can progress. 400 rounds of 50 ms sleep give
        // the 20 s limit.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            // getNextStartedService removes each intent it returns, so intents for services other
            // than DataSyncIntentService are dropped here, not left for later.
            for (Intent sync; (sync = app.getNextStartedService()) != null; ) {
                // Matching sync intents run synchronously on this thread, so their database or
                // server effects are visible before done is checked again.
                if (sync.getComponent().getClassName().equals(DataSyncIntentService.class.getName())) {
                    Robolectric.buildIntentService(DataSyncIntentService.class, sync).handleIntent();
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // The condition is checked once more after the loop, so a test fails with "timed out"
        // instead of going on in a half-finished state.
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Returns the list of the first attached fragment of the given type, or null if none is
     * attached.
     */
    static ListView list(FragmentActivity activity, Class<? extends Fragment> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                // The cast requires the type to be a ListFragment subclass; any other type throws
                // ClassCastException here.
                return ((android.support.v4.app.ListFragment) f).getListView();
            }
        }
        return null;
    }

    /** The list in the latest dialog (the share dialog's choices). */
    static ListView dialogList() {
        // Breadth-first walk from the latest dialog's decor view, so the shallowest ListView is
        // returned. The dialog must contain one.
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>();
        views.add(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        while (!(views.peek() instanceof ListView)) {
            View v = views.poll();
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                views.add(((ViewGroup) v).getChildAt(i));
            }
        }
        return (ListView) views.peek();
    }

    /** A record as the mix screen's Save leaves it: WAV, lyrics, picture, score and its row. */
    static String saveRecord(Context ctx, String title) throws Exception {
        // The record lives in Constants.RECORD_PATH under a name built from the title, and the
        // returned path is the key the other files and the database row hang on.
        String wav = Constants.RECORD_PATH + title + "20240102030405_80_90.wav";
        new File(Constants.RECORD_PATH).mkdirs();
        // Half a second of mono 16-bit audio: 22050 samples of 2 bytes each, 44100 bytes in all.
        byte[] pcm = new byte[2 * 22050];
        for (int i = 0; i < pcm.length / 2; i++) {
            // A sine of amplitude 8000, well inside the short range, written low byte first as WAV
            // requires.
            short s = (short) (8000 * Math.sin(i * 0.06));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        // The standard 44-byte RIFF/WAVE header: PCM format 1, one channel, 44100 Hz, byte rate
        // 88200 (44100 × 2), block align 2, 16 bits per sample. The RIFF size is 36 plus the data
        // length, 44136 here.
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(44100).putInt(88200)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(pcm.length);
        try (FileOutputStream out = new FileOutputStream(wav)) {
            out.write(h.array());
            out.write(pcm);
        }
        // The companion files are created empty; only their presence next to the WAV is needed.
        for (String ext : new String[] {".ksc.zip", ".jpeg", ".score"}) {
            new FileOutputStream(wav + ext).close();
        }
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("artist_name", "Andy");
        values.put("artist_name_server", "Andy");
        values.put("song_id", "dvd933111");
        values.put("downloaded", 2);
        values.put("wav_file", wav);
        values.put("timestamp", System.currentTimeMillis());
        values.put("pitch_shifts", "0");
        // Inserting through the content resolver lets the app's record list see the row as if the
        // mix screen had saved it.
        ctx.getContentResolver().insert(DatabaseHelper.RecordTable.CONTENT_URI, values);
        return wav;
    }

    /** Signs in by email on the login screen the app started. */
    static Activity signInOnScreen(Intent login, String name) throws Exception {
        // The screen is built from the intent the app itself started, so any extras it carries
        // reach LoginActivity.
        final Activity screen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ((EditText) screen.findViewById(R.id.username_edit)).setText(name + "@mail.example");
        ((EditText) screen.findViewById(R.id.password_edit)).setText("secret12");
        screen.findViewById(R.id.login_btn).performClick();
        // A finishing login screen means the sign-in round trip has completed and its result code
        // can be read by the caller.
        settle(screen::isFinishing);
        return screen;
    }
}
