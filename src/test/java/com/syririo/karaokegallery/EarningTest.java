/*
 * Drives the home and purchase screens under Robolectric against a server reached through
 * EndPointInformation. It covers a yearly subscription that ends as not paid, the sign-in prompt
 * when signed out, the coin label from the offer wall, and a subscribed token that turns ads off.
 * Users are created by calling the server's register endpoint directly and saving the reply as the
 * login token, so the app starts signed in. Screen helpers come from StartHomeTest, and common
 * setup is inherited from StandInTest.
 */
package com.syririo.karaokegallery;

import static com.syririo.karaokegallery.StartHomeTest.clickRow;
import static com.syririo.karaokegallery.StartHomeTest.home;
import static com.syririo.karaokegallery.StartHomeTest.open;
import static com.syririo.karaokegallery.StartHomeTest.settle;
import static com.syririo.karaokegallery.StartHomeTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;

import com.syririo.common.GoogleAdmob;
import com.syririo.common.OfferWallAdsMgr;
import com.syririo.karaokegallery.login.LoginActivity;
import com.syririo.karaokegallery.login.LoginTokenUtil;
import com.syririo.karaokegallery.network.EndPointInformation;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyNotifier;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Purchase, subscription, banner ads and the offer wall's coins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EarningTest extends StandInTest {

    /**
     * With a body, setDoOutput makes the request a POST carrying the JSON; without one it is a
     * GET. An error status makes getInputStream throw, failing the test, and a reply that is not a
     * JSON object fails in the constructor.
     */
    private static JSONObject call(String url, JSONObject body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(EndPointInformation.server(url)).openConnection();
        if (body != null) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
        }
        return new JSONObject(new String(conn.getInputStream().readAllBytes(), "UTF-8"));
    }

    /** Signs a new user up on the server and stores the reply as the app's login token. */
    private static JSONObject signedIn(String email) throws Exception {
        // The whole reply is kept, because tests read its 8dudeToken field or add fields before
        // saving it again.
        JSONObject user = call(EndPointInformation.ENDPOINT_URL_USER_REGISTER, new JSONObject().put("action", "signUp")
                .put("regType", "email").put("email", email).put("password", "pw").put("regName", "Amy"));
        LoginTokenUtil.saveAccessToken(RuntimeEnvironment.getApplication(), user.toString());
        return user;
    }

    @Test
    public void purchaseEndsUnpaidAndAdsStayOn() throws Exception {
        JSONObject user = signedIn("amy@mail.test");
        HomeActivity home = home(); // its start-up subscription check asks the billing stand-in
        assertTrue(GoogleAdmob.isAdsEnabled());
        assertTrue(home.findViewById(R.id.google_ad).isShown());
        // Row 5 of the sliding menu opens the purchase screen.
        clickRow(home, 5);
        Activity purchase = open(home);
        purchase.findViewById(R.id.subscribe_yearly_btn).performClick();
        settle(purchase);
        // The failure is reported in an alert whose message starts with "Error:" and says "not
        // paid".
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.startsWith("Error:") && message.contains("not paid"));
        assertTrue(GoogleAdmob.isAdsEnabled());
        // The server's profile for the same token confirms that no subscription or subscription
        // date was recorded.
        JSONObject profile = call(EndPointInformation.getProfileGetUrl(user.getString("8dudeToken")), null);
        assertFalse(profile.getBoolean("subscribed"));
        assertFalse(profile.has("subscriptionDate"));
    }

    @Test
    public void signedOutSubscribeAsksToSignIn() throws Exception {
        HomeActivity home = home();
        clickRow(home, 5);
        Activity purchase = open(home);
        purchase.findViewById(R.id.subscribe_yearly_btn).performClick();
        // Without a login token, subscribing only shows a toast and starts the login screen for a
        // result.
        assertEquals(purchase.getString(R.string.purchase_login_warning), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(purchase).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void coinsLabelShowsTheOfferWallsBalance() throws Exception {
        // A one-element array lets the anonymous notifier hand back the total its callback
        // receives.
        int[] balance = new int[1];
        // The connect request comes first, so getTapjoyConnectInstance has an instance to return.
        TapjoyConnect.requestTapjoyConnect(RuntimeEnvironment.getApplication());
        // The label is compared with the total the callback reports, not with the 25 awarded.
        TapjoyConnect.getTapjoyConnectInstance().awardTapPoints(25, new TapjoyNotifier() {
            public void getUpdatePoints(String currencyName, int pointTotal) {
                balance[0] = pointTotal;
            }

            public void getUpdatePointsFailed(String error) {
            }
        });
        // Preset to the other wall, so the check below shows the home screen's country lookup
        // changed it.
        OfferWallAdsMgr.setChineseOfferWall(true);
        HomeActivity home = home();
        assertFalse(OfferWallAdsMgr.isChinese()); // the server's country is Taiwan: Tapjoy
        assertEquals(String.valueOf(balance[0]), text(home, R.id.user_coins));
    }

    @Test
    public void subscribedTokenHasNoBannerNorOfferWall() throws Exception {
        // Only the locally saved token claims a subscription; the user was registered on the
        // server without one.
        JSONObject user = signedIn("sub@mail.test").put("subscribed", true);
        LoginTokenUtil.saveAccessToken(RuntimeEnvironment.getApplication(), user.toString());
        OfferWallAdsMgr.setChineseOfferWall(true);
        HomeActivity home = home();
        assertFalse(GoogleAdmob.isAdsEnabled());
        // The ad container holds no views at all, rather than being merely hidden.
        assertEquals(0, ((ViewGroup) home.findViewById(R.id.google_ad)).getChildCount());
        assertTrue(OfferWallAdsMgr.isChinese()); // no country lookup chose a wall
        // No coin balance is shown for a subscribed user.
        assertEquals("", text(home, R.id.user_coins));
        // The name still comes from the token's registration name.
        assertEquals("Amy", text(home, R.id.user_name));
    }
}
