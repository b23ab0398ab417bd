/*
 * Lazily created singleton that writes each page view to logcat under the "Analytics" tag,
 * prefixed with the package name. The Context overload must run once first, because the
 * no-argument getInstance returns null until then.
 */
package com.syririo.common;

import android.content.Context;
import android.util.Log;

/**
 * Page-view tracking: each view is logged; no analytics service is called.
 */
public class GoogleAnalyticsManager {

    private static final String TAG = "Analytics";

    private static GoogleAnalyticsManager sInstance;

    private final String mApp;

    private GoogleAnalyticsManager(Context context) {
        // Only the package name is kept; the context is not stored.
        mApp = context.getPackageName();
    }

    public static synchronized GoogleAnalyticsManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalyticsManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public static GoogleAnalyticsManager getInstance() {
        return sInstance;
    }

    public void trackPageView(String page) {
        Log.i(TAG, mApp + " page view: " + page);
    }
}
