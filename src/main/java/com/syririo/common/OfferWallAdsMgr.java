package com.syririo.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import cn.waps.AppConnect;
import cn.waps.UpdatePointsNotifier;

import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;

/**
 * Coins earned on an offer wall (Waps in China, Tapjoy elsewhere) and by ad clicks. The wall holds
 * the balance; the last total it reported is kept here.
 */
public class OfferWallAdsMgr {

    private static final String PREFS = "offer_wall";
    private static final String KEY_POINTS = "points";
    private static final String KEY_AD_CLICK_DAY = "ad_click_day";
    private static final String KEY_AD_CLICKS = "ad_clicks";

    private static final int COST_PER_SONG = 10;
    private static final int POINTS_PER_AD_CLICK = 2;
    /** Ad clicks credited per day. */
    private static final int AD_CLICK_QUOTA = 5;

    private static boolean sChinese = false;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String today() {
        return DateFormat.format("yyyyMMdd", System.currentTimeMillis()).toString();
    }

    /** Tapjoy, connected on first use (the wall is also reachable before initOfferWall). */
    private static TapjoyConnect tapjoy(Context context) {
        TapjoyConnect.requestTapjoyConnect(context);
        return TapjoyConnect.getTapjoyConnectInstance();
    }

    /** Stores the total a wall answers with. */
    private static class TotalNotifier implements UpdatePointsNotifier, TapjoyNotifier {
        private final Context mContext;

        TotalNotifier(Context context) {
            mContext = context.getApplicationContext();
        }

        @Override
        public void getUpdatePoints(String currencyName, int pointTotal) {
            updatePoints(pointTotal, mContext);
        }

        @Override
        public void getUpdatePointsFailed(String error) {
        }
    }

    public static void setChineseOfferWall(boolean chinese) {
        sChinese = chinese;
    }

    public static boolean isChinese() {
        return sChinese;
    }

    public static void initOfferWall(Activity activity) {
        if (sChinese) {
            AppConnect.getInstance(activity);
        } else {
            tapjoy(activity);
        }
    }

    public static void cleanOfferWall(Context context) {
        if (sChinese) {
            AppConnect.getInstance(context).close();
        }
    }

    public static void openOfferWall(Context context) {
        if (sChinese) {
            AppConnect.getInstance(context).showOffers(context);
        } else {
            tapjoy(context).showOffers(context);
        }
    }

    public static int queryPoints(Context context) {
        return prefs(context).getInt(KEY_POINTS, 0);
    }

    public static void updatePoints(int total, Context context) {
        prefs(context).edit().putInt(KEY_POINTS, total).commit();
    }

    public static int costPerSong() {
        return COST_PER_SONG;
    }

    /** Waps: the new total is stored when the wall answers. */
    public static void spendPoints(Context context, int points) {
        AppConnect.getInstance(context).spendPoints(points, new TotalNotifier(context));
    }

    /** Tapjoy: the new total goes to the notifier. */
    public static void spendPoints(TapjoySpendPointsNotifier notifier, int points, Context context) {
        tapjoy(context).spendTapPoints(points, notifier);
    }

    /** Credits an ad click on the wall while today's quota lasts. */
    static void creditAdClick(Context context) {
        SharedPreferences p = prefs(context);
        int clicks = p.getInt(KEY_AD_CLICKS, 0);
        if (clicks >= AD_CLICK_QUOTA) {
            return;
        }
        p.edit().putString(KEY_AD_CLICK_DAY, today()).putInt(KEY_AD_CLICKS, clicks + 1).commit();
        if (sChinese) {
            AppConnect.getInstance(context).awardPoints(POINTS_PER_AD_CLICK, new TotalNotifier(context));
        } else {
            tapjoy(context).awardTapPoints(POINTS_PER_AD_CLICK, new TotalNotifier(context));
        }
    }

    /** Drops the ad-click count of an earlier day. */
    public static void cleanPreviousAdClickQuota(Context context) {
        SharedPreferences p = prefs(context);
        if (!today().equals(p.getString(KEY_AD_CLICK_DAY, ""))) {
            p.edit().remove(KEY_AD_CLICK_DAY).remove(KEY_AD_CLICKS).commit();
        }
    }
}
