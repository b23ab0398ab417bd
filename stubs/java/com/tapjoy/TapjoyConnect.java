// Stands in for the Tapjoy offer-wall SDK: keeps the points balance on the device; the wall
// itself only says it is not available.
package com.tapjoy;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

public class TapjoyConnect {

    private static final String CURRENCY = "points";

    private static TapjoyConnect sInstance;

    private final SharedPreferences mPrefs;

    private TapjoyConnect(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences("tapjoy-points",
                Context.MODE_PRIVATE);
    }

    /** Null until requestTapjoyConnect. */
    public static TapjoyConnect getTapjoyConnectInstance() {
        return sInstance;
    }

    public static synchronized void requestTapjoyConnect(Context context) {
        if (sInstance == null) {
            sInstance = new TapjoyConnect(context);
        }
    }

    private int balance() {
        return mPrefs.getInt(CURRENCY, 0);
    }

    public void getTapPoints(TapjoyNotifier notifier) {
        // Answers at once on the caller's thread, whereas the SDK gets the balance from its server
        // and answers later.
        notifier.getUpdatePoints(CURRENCY, balance());
    }

    public void spendTapPoints(int amount, TapjoySpendPointsNotifier notifier) {
        int total = balance();
        if (amount > total) {
            notifier.getSpendPointsResponseFailed("balance " + total + " is less than " + amount);
            return;
        }
        mPrefs.edit().putInt(CURRENCY, total - amount).commit();
        notifier.getSpendPointsResponse(CURRENCY, total - amount);
    }

    public void awardTapPoints(int amount, TapjoyNotifier notifier) {
        int total = balance() + amount;
        mPrefs.edit().putInt(CURRENCY, total).commit();
        notifier.getUpdatePoints(CURRENCY, total);
    }

    public void showOffers(Context context) {
        Log.i("TapjoyConnect", "offer wall requested; balance " + balance());
        Toast.makeText(context, "Offer wall not available", Toast.LENGTH_SHORT).show();
    }
}
