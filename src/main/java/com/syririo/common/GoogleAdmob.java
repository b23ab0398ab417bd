package com.syririo.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syririo.karaokegallery.R;

/**
 * Banner ad in a container view. No ad network is reached: the banner is a plain stand-in view
 * whose click is broadcast as an ad click (GoogleAdReceiver credits it). One enabled flag serves
 * the whole process; the banner is hidden while ads are off.
 */
public class GoogleAdmob {

    public static final String ACTION_AD_CLICK = "com.syririo.karaokegallery.GoogleAd";

    private static boolean sEnabled = true;

    private static boolean sFailedToLoad = false;

    private final View mContainer;

    private TextView mBanner;

    public GoogleAdmob(final Activity activity, int containerId) {
        mContainer = activity.findViewById(containerId);
        if (!(mContainer instanceof ViewGroup)) {
            sFailedToLoad = true;
            return;
        }
        mBanner = new TextView(activity);
        mBanner.setText(R.string.ad_banner_text);
        mBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.sendBroadcast(new Intent(ACTION_AD_CLICK));
            }
        });
        // one banner per container, however often the screen makes it
        ((ViewGroup) mContainer).removeAllViews();
        ((ViewGroup) mContainer).addView(mBanner);
        sFailedToLoad = false;
        resume();
    }

    public static void enableAds() {
        sEnabled = true;
    }

    public static void disableAds() {
        sEnabled = false;
    }

    public static boolean isAdsEnabled() {
        return sEnabled;
    }

    public static boolean isFailedToLoadAds() {
        return sFailedToLoad;
    }

    /** Stands in for the Play services check: always available. */
    public static boolean isGooglePlayServiceAvailable(Context context) {
        return true;
    }

    public void resume() {
        if (mBanner != null) {
            mContainer.setVisibility(sEnabled ? View.VISIBLE : View.GONE);
        }
    }

    /** The stand-in banner has no refresh to pause. */
    public void pause() {
    }

    public void destroy() {
        if (mBanner != null) {
            ((ViewGroup) mContainer).removeView(mBanner);
            mBanner = null;
        }
    }

    public void setGone() {
        mContainer.setVisibility(View.GONE);
    }

    public void setHeight(int height) {
        mContainer.getLayoutParams().height = height;
        mContainer.requestLayout();
    }
}
