package com.syririo.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives banner ad clicks and credits coins for them, up to the day's quota.
 */
public class GoogleAdReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        OfferWallAdsMgr.creditAdClick(context);
    }
}
