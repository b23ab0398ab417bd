/*
 * Records headset plug state in a static flag shared with the USB receiver and the main activity.
 * An unplug after a plug clears the flag. If no USB or power source is marked connected and the
 * activity instance exists, it also sets the native volume to 0.
 */
package com.syririo.karaokegallery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.syririo.common.Config;

public class HeadsetStateReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle	= intent.getExtras();
        if( bundle != null ) {
            // A broadcast with extras but no state key reads as 0 and is handled as an unplug.
            int unplug  = bundle.getInt( "state", 0 );		// 0 = unplugged, otherwise plugged
            if(Config.debug) Log.w("DEBUG"," ############################ unplug is "+unplug);
            if(unplug == 0){
                if (AndroidKaraokeGalleryActivity.isPluged){
                    AndroidKaraokeGalleryActivity.isPluged = false;
                    if (!AndroidKaraokeGalleryActivity.isUsbConnected) {
                        if (AndroidKaraokeGalleryActivity.getInstance() != null) {
                            AndroidKaraokeGalleryActivity.setNativeVolume(0);
                        }
                    }
                }
            }else{
                AndroidKaraokeGalleryActivity.isPluged = true;
            }
        }
    }
}
