/*
 * Drives account flows through real activities under Robolectric. Each flow builds HomeActivity
 * and clicks the first sliding-menu row to get the LoginActivity intent, then builds that activity
 * from the intent. Results are handed back by hand with receiveResult, from form to login and from
 * login to Home. Replies come from the server named by the karaoke.server system property: settle
 * pumps the main looper while the app's requests finish, and server, register and signIn call that
 * server directly to seed accounts or check what the app stored. The fields home and toLogin are
 * set by openLogin and read by backHome, row0, clickRow0 and openAboutMe, so openLogin (directly
 * or through signUp or facebookSignIn) must run first in each test.
 */
package com.syririo.karaokegallery.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.syririo.common.Installation;
import com.syririo.karaokegallery.HomeActivity;
import com.syririo.karaokegallery.R;
import com.syririo.karaokegallery.StandInTest;
import com.syririo.karaokegallery.aboutme.AboutMe;
import com.syririo.karaokegallery.myalbum.AlbumPictureView;
import com.syririo.karaokegallery.myalbum.MyAlbum;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Sign up, sign in, sign out and About me, as a new user does them from Home's sliding menu. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest extends StandInTest {
    /**
     * Home screen of the current test, replaced by each openLogin call; null until openLogin has
     * run.
     */
    HomeActivity home;
    /**
     * Intent that started the login screen, which backHome passes back so Home matches the result
     * to its request.
     */
    Intent toLogin;

    /** Lets the app's requests to the stand-in server finish and their replies arrive. */
    static void settle() throws InterruptedException {
        // 40 rounds of 25 ms give about one second of wall time, and each round runs whatever
        // background threads posted to the main looper; a reply slower than that leaves the
        // following assertions looking at the old state.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Reads the visible text of the view with this id; the view must be a TextView or the cast
     * throws.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /**
     * With a body, setDoOutput turns the request into a POST of the UTF-8 bytes; with null it is a
     * GET. The reply is read whole as UTF-8, and an error status makes getInputStream throw.
     */
    static String server(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("karaoke.server") + path).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /**
     * Creates the account on the server without the app, always with password secret123, so
     * sign-in tests start from an existing user. The values are spliced into the JSON unescaped,
     * so they must hold no quotes or backslashes.
     */
    static void register(String email, String name) throws Exception {
        server("/ADMService/registeruser", "{\"action\":\"signUp\",\"regType\":\"8dude\",\"email\":\""
                + email + "\",\"password\":\"secret123\",\"regName\":\"" + name + "\"}");
    }

    static String signIn(String email, String password) throws Exception {
        return server("/ADMService/registeruser", "{\"action\":\"signIn\",\"regType\":\"8dude\",\"email\":\""
                + email + "\",\"password\":\"" + password + "\"}");
    }

    /**
     * Builds row 0's view from the adapter instead of reading a laid-out child, so it works before
     * layout; that row reads as login when signed out and as logout when signed in.
     */
    String row0() {
        ListView list = home.findViewById(R.id.slide_menu_list);
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.slide_menu_text)).getText().toString();
    }

    /**
     * The same row opens login when signed out and signs out when signed in; the clicked view is
     * null since only the position and id are used.
     */
    void clickRow0() {
        ListView list = home.findViewById(R.id.slide_menu_list);
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
    }

    /**
     * getNextStartedActivity removes the login intent from Home's queue, so a second call in one
     * test would not see it again.
     */
    LoginActivity openLogin() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        clickRow0();
        toLogin = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
    }

    /**
     * Waits for login to close itself, forwards only its result code (no data) to Home as the
     * answer to toLogin, then settles again so Home's follow-up requests finish.
     */
    void backHome(LoginActivity login) throws InterruptedException {
        settle();
        assertTrue(login.isFinishing());
        shadowOf(home).receiveResult(toLogin, shadowOf(login).getResultCode(), null);
        settle();
    }

    SignUpActivity openSignUp(LoginActivity login) {
        login.findViewById(R.id.sign_up).performClick();
        // peek leaves the form's intent queued, so signUp can later take it with
        // getNextStartedActivity and return the form's result against it.
        return Robolectric.buildActivity(SignUpActivity.class, shadowOf(login).peekNextStartedActivity()).setup().get();
    }

    /**
     * Always types the same name and picks female; the submit click runs the form's own checks
     * before anything is sent.
     */
    void fill(SignUpActivity form, String password, String again, String email) {
        type(form, R.id.username_edit, "Ann");
        type(form, R.id.password_edit, password);
        type(form, R.id.pw_confirm, again);
        type(form, R.id.login_mail_addr, email);
        form.findViewById(R.id.login_gender_female).performClick();
        form.findViewById(R.id.login_submit_btn).performClick();
    }

    void signUp(String email) throws Exception {
        LoginActivity login = openLogin();
        SignUpActivity form = openSignUp(login);
        fill(form, "secret123", "secret123", email);
        settle();
        // The form's code and result intent go to login first; backHome then carries login's
        // result on to Home.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(),
                shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        backHome(login);
    }

    void facebookSignIn() throws Exception {
        LoginActivity login = openLogin();
        login.findViewById(R.id.sign_in_facebook).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        backHome(login);
    }

    AboutMe openAboutMe() throws Exception {
        home.findViewById(R.id.head_layout).performClick();
        // peek leaves the AboutMe intent on Home's queue, so later tests can take it and answer
        // Home with RESULT_OK to refresh the header.
        AboutMe about = Robolectric.buildActivity(AboutMe.class, shadowOf(home).peekNextStartedActivity()).setup().get();
        settle();
        return about;
    }

    /**
     * After sign-up, the header shows the new name and email, row 0 turns to logout, the stored
     * token records the chosen gender and the server accepts the same credentials.
     */
    @Test
    public void signUpSignsIn() throws Exception {
        signUp("ann@mail.example");
        assertEquals("Ann", text(home, R.id.user_name));
        assertEquals("ann@mail.example", text(home, R.id.user_email));
        assertEquals(home.getString(R.string.logout_title), row0());
        assertEquals(home.getString(R.string.login_signup_success), ShadowToast.getTextOfLatestToast());
        JSONObject token = new JSONObject(LoginTokenUtil.getLoginToken(home));
        assertEquals("female", token.getString("gender"));
        // Signing in outside the app proves the account exists on the server with the typed
        // password.
        assertTrue(signIn("ann@mail.example", "secret123").contains("\"140\""));
    }

    @Test
    public void emailSignIn() throws Exception {
        register("bo@mail.example", "Bo");
        LoginActivity login = openLogin();
        type(login, R.id.username_edit, "bo@mail.example");
        type(login, R.id.password_edit, "secret123");
        login.findViewById(R.id.login_btn).performClick();
        backHome(login);
        assertEquals("Bo", text(home, R.id.user_name));
        assertEquals(home.getString(R.string.logout_title), row0());
        // A signed-in Home shows exactly one banner; one click on it adds one to ad_clicks in the
        // offer_wall preferences.
        assertEquals("one banner", 1, ((ViewGroup) home.findViewById(R.id.google_ad)).getChildCount());
        ((ViewGroup) home.findViewById(R.id.google_ad)).getChildAt(0).performClick();
        settle();
        assertEquals("one credit per click", 1, home.getSharedPreferences("offer_wall", 0).getInt("ad_clicks", 0));
    }

    @Test
    public void facebookSignInStoresTheServersUser() throws Exception {
        facebookSignIn();
        JSONObject token = new JSONObject(LoginTokenUtil.getLoginToken(home));
        assertEquals("facebook", token.getString("regType"));
        // The stored login token carries the same token string as the Facebook SDK's current
        // access token.
        assertEquals(AccessToken.getCurrentAccessToken().getToken(), token.getString("thirdPartyToken"));
        assertEquals(token.getString("email"), text(home, R.id.user_email));
        assertEquals("user", text(home, R.id.user_name));
        assertEquals(home.getString(R.string.logout_title), row0());
    }

    @Test
    public void signOut() throws Exception {
        facebookSignIn();
        // The server token is read before signing out because sign-out clears it locally.
        String dude8Token = LoginTokenUtil.get8dudeToken(home);
        clickRow0();
        settle();
        assertEquals("", LoginTokenUtil.getLoginToken(home));
        assertEquals(home.getString(R.string.slidemenu_default_user), text(home, R.id.user_name));
        assertEquals(home.getString(R.string.login_title), row0());
        assertEquals("", LoginTokenUtil.get3rdAccessToken(home, "facebook_3rdPartyToken"));
        assertNull(AccessToken.getCurrentAccessToken());
        // The old token, asked for the profile after sign-out, no longer gets the same reply it
        // got while signed in.
        assertFalse(server("/ADMService/userprofile/v2?8dudeToken=" + dude8Token, null).contains("\"110\""));
    }

    /**
     * Renames the user in AboutMe, checks the server and Home's header, then adds one picture to
     * the album and opens it.
     */
    @Test
    public void aboutMeNameShowsOnHomeAndAlbumOpens() throws Exception {
        signUp("cy@mail.example");
        AboutMe about = openAboutMe();
        about.findViewById(R.id.reg_name_tv).performClick();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.input_edit_text)).setText("Cyd");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(server("/ADMService/userprofile/v2?8dudeToken=" + LoginTokenUtil.get8dudeToken(about), null)
                .contains("\"regName\":\"Cyd\""));
        // Takes the AboutMe intent left queued by openAboutMe and answers it, which makes Home
        // reload the name.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals("Cyd", text(home, R.id.user_name));

        about.findViewById(R.id.me_album).performClick();
        MyAlbum album = Robolectric.buildActivity(MyAlbum.class, shadowOf(about).getNextStartedActivity()).setup().get();
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "mine.jpg");
        // Inserting a MediaStore row yields a DATA path; the test writes three known bytes there
        // so the opened picture can be compared with them.
        Uri item = album.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        Cursor c = album.getContentResolver().query(item, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
        c.moveToFirst();
        File mine = new File(c.getString(0));
        mine.getParentFile().mkdirs();
        Files.write(mine.toPath(), new byte[] {1, 2, 3});
        album.findViewById(R.id.pic_folder).performClick();
        // Plays the picker returning the inserted item's uri.
        shadowOf(album).receiveResult(shadowOf(album).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(item));
        ((GridView) album.findViewById(R.id.album_gridview)).performItemClick(null, 0, 0);
        Intent picture = shadowOf(album).getNextStartedActivity();
        assertEquals(AlbumPictureView.class.getName(), picture.getComponent().getClassName());
        // The picture_name extra must point at a file holding the same three bytes.
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(picture.getStringExtra("picture_name")).toPath()));
        Robolectric.buildActivity(AlbumPictureView.class, picture).setup();
    }

    /** Plays the camera (or crop) screen: writes a picture of the size asked to the intent's output. */
    static void deliver(Intent intent, int width, int height) throws Exception {
        // A solid colour fills the bitmap so every delivered picture has the requested size.
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff3366cc);
        // The caller's intent must carry EXTRA_OUTPUT as a Uri; the JPEG is written at that uri's
        // path.
        try (OutputStream out = new FileOutputStream(((Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    void choose(AboutMe about, int item) {
        about.findViewById(R.id.me_photo).performClick();
        // Clicking the photo opens a popup; the item id chooses between camera and local picture.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
    }

    /**
     * Camera first delivers 400 by 300, then the crop step's outputX and outputY set the final
     * size; the upload lands under this installation's folder in the bucket, the server profile
     * names the same url, the served bytes equal the cropped file, and Home's header shows it 200
     * wide.
     */
    @Test
    public void portraitFromCameraIsCroppedUploadedAndPosted() throws Exception {
        signUp("di@mail.example");
        AboutMe about = openAboutMe();
        choose(about, R.id.take_pic);
        Intent camera = shadowOf(about).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        deliver(camera, 400, 300);
        shadowOf(about).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(about).getNextStartedActivity();
        // The crop size is taken from the crop intent itself, so the delivered picture matches
        // what the app asked for.
        deliver(crop, crop.getIntExtra("outputX", 0), crop.getIntExtra("outputY", 0));
        shadowOf(about).receiveResult(crop, Activity.RESULT_OK, null);
        settle();

        String url = new JSONObject(LoginTokenUtil.getLoginToken(about)).getString("headImageUrl");
        assertTrue(url, url.endsWith("/8dudebucket/" + Installation.id(about) + "/myportrait.jpg"));
        assertEquals(url, new JSONObject(server("/ADMService/userprofile/v2?8dudeToken="
                + LoginTokenUtil.get8dudeToken(about), null)).getString("headImageUrl"));
        File portrait = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        HttpURLConnection s3 = (HttpURLConnection) new URL(System.getProperty("karaoke.server") + url.substring(url.indexOf('/'))).openConnection();
        assertArrayEquals(Files.readAllBytes(portrait.toPath()), s3.getInputStream().readAllBytes());
        // Answers Home's queued AboutMe intent so the header reloads the new portrait.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK, null);
        ImageView header = home.findViewById(R.id.head_image);
        assertEquals(200, ((BitmapDrawable) header.getDrawable()).getBitmap().getWidth());

        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "picked.jpg");
        Uri item = about.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        Cursor c = about.getContentResolver().query(item, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
        c.moveToFirst();
        String picked = c.getString(0);
        choose(about, R.id.from_local_pic);
        Intent gallery = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(about).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(item));
        // After a gallery pick, the next started intent carries the picked file's path as its
        // data.
        assertEquals(picked, shadowOf(about).getNextStartedActivity().getData().getPath());
    }

    /**
     * Each bad entry shows its own toast, in order: short password, mismatched confirmation,
     * malformed email. The form stays open, no dialog appears, and a direct sign-in for either
     * email gets a message reply, so nothing was registered.
     */
    @Test
    public void signUpFormChecksSendNothing() throws Exception {
        SignUpActivity form = openSignUp(openLogin());
        fill(form, "short", "short", "eve@mail.example");
        assertEquals(form.getString(R.string.login_password_less_than_8), ShadowToast.getTextOfLatestToast());
        fill(form, "secret123", "secret124", "eve@mail.example");
        assertEquals(form.getString(R.string.login_password_no_match), ShadowToast.getTextOfLatestToast());
        fill(form, "secret123", "secret123", "eve.mail.example");
        assertEquals(form.getString(R.string.login_email_format_error), ShadowToast.getTextOfLatestToast());
        settle();
        assertFalse(form.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(signIn("eve@mail.example", "secret123").contains("\"message\""));
        assertTrue(signIn("eve.mail.example", "secret123").contains("\"message\""));
    }

    @Test
    public void wrongPasswordShowsServerMessageAndStoresNothing() throws Exception {
        register("fay@mail.example", "Fay");
        LoginActivity login = openLogin();
        type(login, R.id.username_edit, "fay@mail.example");
        type(login, R.id.password_edit, "secret999");
        login.findViewById(R.id.login_btn).performClick();
        settle();
        // The toast joins the app's failure text with the server's message after a comma and
        // space.
        assertEquals(login.getString(R.string.login_signin_failed) + ", Wrong email or password", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // A failed sign-in stores no login token; the empty string stands for no token.
        assertEquals("", LoginTokenUtil.getLoginToken(login));
    }

    @Test
    public void signUpFailureReplyShowsItsMessage() throws Exception {
        register("gus@mail.example", "Gus");
        LoginActivity login = openLogin();
        SignUpActivity form = openSignUp(login);
        fill(form, "secret123", "secret123", "gus@mail.example");
        settle();
        // A duplicate email fails on the server, and its message is appended to the failure text.
        assertEquals(form.getString(R.string.login_signup_failed) + ", This email is already registered",
                ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertEquals("", LoginTokenUtil.getLoginToken(form));
    }

    @Test
    public void cancelledWebLoginClosesTheLoginDialog() {
        LoginDialogActivity dialog = Robolectric.buildActivity(LoginDialogActivity.class).setup().get();
        // A cancelled result from the web login, with request code 1, is enough to finish the
        // dialog activity.
        dialog.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void queryServiceAnswersAndLeavesQueuedRequestsToRun() {
        Bundle[] got = new Bundle[1];
        // The receiver has a null handler, so its callback runs on the thread that sends the
        // result.
        Intent i = new Intent().putExtra(QueryServerService.command, QueryServerService.validate_login)
                .putExtra(QueryServerService.endpoint, LoginTokenUtil.validation_url).putExtra(QueryServerService.method, "POST")
                .putExtra(QueryServerService.data, "{}").putExtra(QueryServerService.receiver, new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int code, Bundle data) {
                        got[0] = data;
                    }
                });
        // handleIntent runs the service's work on the test thread, so the reply has arrived once
        // it returns, and the service has not stopped itself.
        QueryServerService s = Robolectric.buildIntentService(QueryServerService.class, i).create().handleIntent().get();
        assertNotNull(got[0]);
        assertFalse(shadowOf(s).isStoppedBySelf());
    }
}
