// Stands in for the Waps offer-wall SDK: keeps the points balance on the device; the wall
// itself only says it is not available.
package cn.waps;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

public class AppConnect {

    private static final String CURRENCY = "points";

    private static AppConnect sInstance;

    private final Context mContext;

    private final SharedPreferences mPrefs;

    private AppConnect(Context context) {
        mContext = context.getApplicationContext();
        mPrefs = mContext.getSharedPreferences("waps-points", Context.MODE_PRIVATE);
    }

    public static synchronized AppConnect getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppConnect(context);
        }
        return sInstance;
    }

    private int balance() {
        return mPrefs.getInt(CURRENCY, 0);
    }

    public void getPoints(UpdatePointsNotifier notifier) {
        // Answers at once on the caller's thread, whereas the SDK gets the balance from its server
        // and answers later.
        notifier.getUpdatePoints(CURRENCY, balance());
    }

    public void spendPoints(int amount, UpdatePointsNotifier notifier) {
        int total = balance();
        if (amount > total) {
            notifier.getUpdatePointsFailed("balance " + total + " is less than " + amount);
            return;
        }
        mPrefs.edit().putInt(CURRENCY, total - amount).commit();
        notifier.getUpdatePoints(CURRENCY, total - amount);
    }

    public void awardPoints(int amount, UpdatePointsNotifier notifier) {
        int total = balance() + amount;
        mPrefs.edit().putInt(CURRENCY, total).commit();
        notifier.getUpdatePoints(CURRENCY, total);
    }

    public void showOffers(Context context) {
        Log.i("AppConnect", "offer wall requested; balance " + balance());
        Toast.makeText(context, "Offer wall not available", Toast.LENGTH_SHORT).show();
    }

    public void close() {
        synchronized (AppConnect.class) {
            sInstance = null;
        }
    }
}
