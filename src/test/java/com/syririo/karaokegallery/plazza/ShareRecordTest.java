/*
 * Tests that share a saved record from the My records tab of the home screen. share opens the
 * share flow on the first row; if the user is signed out, it signs up through the login and
 * sign-up screens and waits for the resulting choice dialog. The first test follows a new user
 * through MP3 encoding, upload, the server record and the DynamoDB item, then the WeChat send and
 * the plaza list. The second checks that sharing again uploads nothing, and that the mail and
 * Google+ choices get the local MP3 and the record URL. Each test sets home before calling share.
 */
package com.syririo.karaokegallery.plazza;

import static com.syririo.karaokegallery.plazza.MusicPlazzaTest.rows;
import static com.syririo.karaokegallery.plazza.MusicPlazzaTest.song;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.syririo.karaokegallery.HomeActivity;
import com.syririo.karaokegallery.R;
import com.syririo.karaokegallery.login.LoginActivity;
import com.syririo.karaokegallery.login.LoginTokenUtil;
import com.syririo.karaokegallery.login.SignUpActivity;
import com.syririo.karaokegallery.songlist.MyRecordListFragment;
import com.syririo.karaokegallery.songlist.RecordListAdapter;
import com.syririo.karaokegallery.wxapi.WXEntryActivity;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareRecordTest extends PlazzaFixture {
    HomeActivity home;

    @Before
    public void freshServer() throws Exception {
        startServer();
    }

    /** Share on the first row of My records, then waits for the dialog it ends in. */
    Dialog share(boolean signedIn) throws Exception {
        // Navigation item 2 is the tab whose list is the MyRecordListFragment waited for below.
        home.getSupportActionBar().setSelectedNavigationItem(2);
        settle(() -> list(home, MyRecordListFragment.class).getChildCount() > 0);
        list(home, MyRecordListFragment.class).getChildAt(0).findViewById(R.id.share_action).performClick();
        // The sign-up path runs only for a signed-out user: share opens the login screen, whose
        // Sign up button opens SignUpActivity for a result.
        if (!signedIn) { // a new user: signs up from the login screen the share opens
            settle(() -> shadowOf(home).peekNextStartedActivity() != null);
            Activity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
            login.findViewById(R.id.sign_up).performClick();
            ShadowActivity.IntentForResult form = shadowOf(login).getNextStartedActivityForResult();
            // Clearing the login screen's started list leaves nothing queued from it once the
            // sign-up form has been taken.
            shadowOf(login).clearNextStartedActivities();
            final Activity signUp = Robolectric.buildActivity(SignUpActivity.class, form.intent).setup().get();
            int[] fields = {R.id.username_edit, R.id.password_edit, R.id.pw_confirm, R.id.login_mail_addr};
            // Values go into the fields of the line above in the same order: name, password,
            // password confirmation and mail address.
            String[] values = {"ann", "secret12", "secret12", "ann@mail.example"};
            for (int i = 0; i < fields.length; i++) {
                ((EditText) signUp.findViewById(fields[i])).setText(values[i]);
            }
            signUp.findViewById(R.id.login_submit_btn).performClick();
            settle(signUp::isFinishing);
            // Passing the sign-up result back to the login screen lets it finish the share that
            // started the flow.
            shadowOf(login).receiveResult(form.intent, shadowOf(signUp).getResultCode(), shadowOf(signUp).getResultIntent());
        }
        // With null as the old dialog, any non-progress dialog that is showing ends the wait.
        settle(() -> showing(null));
        return ShadowDialog.getLatestDialog();
    }

    static boolean showing(Dialog old) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Progress dialogs are skipped, so a wait ends only on a dialog the user acts on, not on
        // encoding or upload progress.
        return d != null && d != old && d.isShowing() && !(d instanceof ProgressDialog);
    }

    static void choose(int position) {
        ListView choices = dialogList();
        // A fresh row view is built from the adapter, because the dialog's list may not have laid
        // out children to click. The position also serves as the item id.
        choices.performItemClick(choices.getAdapter().getView(position, null, choices), position, position);
    }

    static JSONObject shared() throws Exception {
        // Up to 30 records by time, but exactly one is expected. This lets a re-share prove it
        // added no second record.
        JSONObject list = get("/ADMService/recordlist/time?number=30");
        assertEquals(1, list.getInt("curCount"));
        return list.getJSONArray("rstArray").getJSONObject(0);
    }

    /** Some thread still runs code of the share's mp3 encoding. */
    static boolean encoding() {
        // Scans every live thread's stack. startsWith also matches nested classes of encodeTask,
        // such as anonymous ones.
        return Thread.getAllStackTraces().values().stream().flatMap(java.util.Arrays::stream)
                .anyMatch(e -> e.getClassName().startsWith(RecordListAdapter.encodeTask.class.getName()));
    }

    static JSONArray dynamoItems() throws Exception {
        // Each entry uses DynamoDB's typed attribute form, so string values sit under "S".
        return new JSONArray(new String(fetch(System.getProperty("karaoke.server") + "/dynamodb/8dude-record"), "UTF-8"));
    }

    @Test
    public void shareSignsUpFirstThenUploadsPostsAndSendsToWeChat() throws Exception {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String wav = saveRecord(home, "Moon River");
        share(false);
        // Waiting for no thread in encodeTask ensures the MP3 is complete before its bytes are
        // compared.
        settle(() -> !encoding()); // its progress poll ends too

        JSONObject record = shared();
        assertEquals("Moon River", record.getString("songName"));
        // The encoded MP3 is written next to the WAV with the same name, so the uploaded object
        // must equal that file.
        File mp3 = new File(wav.replace(".wav", ".mp3"));
        assertArrayEquals(Files.readAllBytes(mp3.toPath()), fetch(record.getString("url")));
        JSONObject item = dynamoItems().getJSONObject(0);
        // The user id is 8dude# followed by the sign-up email.
        assertEquals("8dude#ann@mail.example", item.getJSONObject("userId").getString("S"));
        assertEquals(record.getString("url"), item.getJSONObject("url").getString("S"));
        assertEquals("90", item.getJSONObject("finishScore").getString("S"));
        // After an upload the dialog offers five choices, one more than the playback screen's
        // share dialog.
        assertEquals(5, dialogList().getCount());

        choose(0);
        final AlertDialog weixin = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first WeChat dialog is confirmed, then the wait is for a different dialog so that
        // the second confirmation is not sent to the first.
        weixin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> showing(weixin));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> shadowOf(home).peekNextStartedActivity() != null);
        // Building WXEntryActivity from the started intent plays the WeChat reply, which should
        // report success in a toast.
        Robolectric.buildActivity(WXEntryActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        assertEquals(home.getString(R.string.errcode_success), ShadowToast.getTextOfLatestToast());

        MusicPlazzaActivity plaza = Robolectric.buildActivity(MusicPlazzaActivity.class).setup().get();
        final ListView recent = list(plaza, RecentSongListCursorFragment.class);
        // The shared record also reaches the plaza's recent list, as its only row.
        settle(() -> rows(recent) == 1);
        assertEquals("Moon River", song(recent, 0));
    }

    @Test
    public void secondShareUploadsNothingAndOffersTheMp3ToMailAndGooglePlus() throws Exception {
        // Signed in from the start, so every share below takes the signedIn path.
        LoginTokenUtil.saveAccessToken(RuntimeEnvironment.getApplication(), signUp("ann").toString());
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        File mp3 = new File(saveRecord(home, "Blue Moon").replace(".wav", ".mp3"));
        // The first share uploads and posts; its dialog is dismissed so the next share waits for a
        // new one.
        share(true).dismiss();
        String url = shared().getString("url");
        byte[] uploaded = fetch(url);

        // Changing the local MP3 makes any second upload visible as different bytes at the same
        // URL.
        Files.write(mp3.toPath(), "changed".getBytes()); // an upload now would replace the object
        share(true);
        assertArrayEquals(uploaded, fetch(url));
        assertEquals(url, shared().getString("url"));
        // Still exactly one DynamoDB item, so the second share posted no new item either.
        assertEquals(1, dynamoItems().length());

        // Choice 4 sends the MP3 by mail.
        choose(4);
        Intent mail = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("application/mpeg", mail.getType());
        // The attachment is the local file, not the uploaded copy.
        assertEquals(mp3.getPath(), ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

        share(true);
        // Choice 3 opens a WebView dialog on the Google+ share page, with the record URL
        // URL-encoded as its url parameter.
        choose(3);
        WebView page = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webv);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(
                "https://plus.google.com/share?url=" + URLEncoder.encode(url, "UTF-8")));
    }
}
