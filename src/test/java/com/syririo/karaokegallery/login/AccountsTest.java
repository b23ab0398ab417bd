package com.syririo.karaokegallery.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.syririo.karaokegallery.HomeActivity;
import com.syririo.karaokegallery.R;
import com.syririo.karaokegallery.StandInTest;
import com.syririo.karaokegallery.aboutme.AboutMe;
import com.syririo.karaokegallery.aboutme.EditTextInputDailog;
import com.syririo.karaokegallery.myalbum.AlbumPictureView;
import com.syririo.karaokegallery.myalbum.MyAlbum;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest extends StandInTest {

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    static String row0(HomeActivity home) {
        ListView list = home.findViewById(R.id.slide_menu_list);
        View v = list.getAdapter().getView(0, null, list);
        return ((TextView) v.findViewById(R.id.slide_menu_text)).getText().toString();
    }

    static void clickRow0(HomeActivity home) {
        ListView list = home.findViewById(R.id.slide_menu_list);
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
    }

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

    static void click(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    HomeActivity home;
    Intent toLogin;

    LoginActivity openLogin() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        clickRow0(home);
        toLogin = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
    }

    void backHome(LoginActivity login) throws InterruptedException {
        waitFor(login::isFinishing);
        shadowOf(home).receiveResult(toLogin, shadowOf(login).getResultCode(), null);
        ShadowLooper.idleMainLooper();
    }

    SignUpActivity signUpForm(String name, String pw, String pw2, String email) {
        LoginActivity login = openLogin();
        login.findViewById(R.id.sign_up).performClick();
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        type(signUp, R.id.username_edit, name);
        type(signUp, R.id.password_edit, pw);
        type(signUp, R.id.pw_confirm, pw2);
        type(signUp, R.id.login_mail_addr, email);
        signUp.findViewById(R.id.login_gender_female).performClick();
        signUp.findViewById(R.id.login_submit_btn).performClick();
        return signUp;
    }

    void signUp(String name, String email) throws Exception {
        LoginActivity login = openLogin();
        login.findViewById(R.id.sign_up).performClick();
        Intent toSignUp = shadowOf(login).getNextStartedActivity();
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, toSignUp).setup().get();
        type(signUp, R.id.username_edit, name);
        type(signUp, R.id.password_edit, "secret123");
        type(signUp, R.id.pw_confirm, "secret123");
        type(signUp, R.id.login_mail_addr, email);
        signUp.findViewById(R.id.login_gender_female).performClick();
        signUp.findViewById(R.id.login_submit_btn).performClick();
        waitFor(signUp::isFinishing);
        shadowOf(login).receiveResult(toSignUp, shadowOf(signUp).getResultCode(), shadowOf(signUp).getResultIntent());
        backHome(login);
    }

    @Test
    public void signUpSignsIn() throws Exception {
        signUp("Ann", "ann@mail.example");
        assertEquals("Ann", text(home, R.id.user_name));
        assertEquals("ann@mail.example", text(home, R.id.user_email));
        assertEquals("Log out", row0(home));
        assertEquals("female", new JSONObject(LoginTokenUtil.getLoginToken(home)).getString("gender"));
        settle();
        System.out.println("signUp toast " + ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emailSignIn() throws Exception {
        server("/ADMService/registeruser", "{\"action\":\"signUp\",\"regType\":\"8dude\",\"email\":\"bo@mail.example\",\"password\":\"secret123\",\"regName\":\"Bo\"}");
        LoginActivity login = openLogin();
        type(login, R.id.username_edit, "bo@mail.example");
        type(login, R.id.password_edit, "wrong-one");
        login.findViewById(R.id.login_btn).performClick();
        settle();
        assertEquals("Sign-in failed, Wrong email or password", ShadowToast.getTextOfLatestToast());
        assertEquals("", LoginTokenUtil.getLoginToken(login));
        type(login, R.id.password_edit, "secret123");
        login.findViewById(R.id.login_btn).performClick();
        backHome(login);
        assertEquals("Bo", text(home, R.id.user_name));
        assertEquals("Log out", row0(home));
    }

    @Test
    public void facebookSignIn() throws Exception {
        LoginActivity login = openLogin();
        login.findViewById(R.id.sign_in_facebook).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        settle();
        System.out.println("fb toast " + ShadowToast.getTextOfLatestToast() + " token " + LoginTokenUtil.getLoginToken(login));
        backHome(login);
        JSONObject token = new JSONObject(LoginTokenUtil.getLoginToken(home));
        assertEquals("facebook", token.getString("regType"));
        assertEquals(token.getString("email"), text(home, R.id.user_email));
        assertEquals("Log out", row0(home));
        // sign out
        clickRow0(home);
        settle();
        assertEquals("", LoginTokenUtil.getLoginToken(home));
        assertEquals("Guest", text(home, R.id.user_name));
        assertEquals("Log in", row0(home));
        assertEquals("", LoginTokenUtil.get3rdAccessToken(home, "facebook_3rdPartyToken"));
        assertNull(AccessToken.getCurrentAccessToken());
        assertTrue(server("/ADMService/userprofile/v2?8dudeToken=" + token.getString("8dudeToken"), null).contains("sign in again"));
    }

    @Test
    public void aboutMeProfile() throws Exception {
        signUp("Cy", "cy@mail.example");
        home.findViewById(R.id.head_layout).performClick();
        Intent toAbout = shadowOf(home).getNextStartedActivity();
        AboutMe about = Robolectric.buildActivity(AboutMe.class, toAbout).setup().get();
        settle();
        System.out.println("about toast " + ShadowToast.getTextOfLatestToast());
        about.findViewById(R.id.reg_name_tv).performClick();
        EditTextInputDailog d = (EditTextInputDailog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.input_edit_text)).setText("Cyd");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // portrait: camera, crop, upload
        about.findViewById(R.id.me_photo).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.take_pic).performClick();
        Intent camera = shadowOf(about).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff3366cc);
        try (OutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(about).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(about).getNextStartedActivity();
        Bitmap src = BitmapFactory.decodeFile(crop.getData().getPath());
        try (OutputStream out = new FileOutputStream(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            Bitmap.createScaledBitmap(src, crop.getIntExtra("outputX", 0), crop.getIntExtra("outputY", 0), true).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(about).receiveResult(crop, Activity.RESULT_OK, null);
        settle();
        settle();
        System.out.println("about toast2 " + ShadowToast.getTextOfLatestToast() + " token " + LoginTokenUtil.getLoginToken(about));
        JSONObject user = new JSONObject(server("/ADMService/userprofile/v2?8dudeToken=" + LoginTokenUtil.get8dudeToken(about), null));
        System.out.println("user " + user);
        assertEquals("Cyd", user.getString("regName"));
        // album
        about.findViewById(R.id.me_album).performClick();
        MyAlbum album = Robolectric.buildActivity(MyAlbum.class, shadowOf(about).getNextStartedActivity()).setup().get();
        ListView unused = null;
        android.widget.GridView grid = album.findViewById(R.id.album_gridview);
        grid.performItemClick(null, 0, 0);
        Intent pic = shadowOf(album).getNextStartedActivity();
        assertEquals(AlbumPictureView.class.getName(), pic.getComponent().getClassName());
        Robolectric.buildActivity(AlbumPictureView.class, pic).setup();
        shadowOf(home).receiveResult(toAbout, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertEquals("Cyd", text(home, R.id.user_name));
    }
}
