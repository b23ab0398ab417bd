/*
 * Tracks whether USB, HDMI or charging power is connected, in a static flag shared with the main
 * activity and the headset receiver. Any of three attach actions, or a battery broadcast reporting
 * USB or AC power, sets the flag. Any other broadcast counts as a disconnect, which can mute the
 * native volume.
 */
package com.syririo.karaokegallery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.util.Log;

import com.syririo.common.Config;

public class DetectUSB extends BroadcastReceiver {
    private static String TAG = DetectUSB.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Config.debug) {
        	Log.d(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! intent get action is " + intent.getAction());
        }
        if (intent.getAction().equalsIgnoreCase("android.intent.action.UMS_CONNECTED")
                || intent.getAction().equalsIgnoreCase(
                        "android.hardware.usb.action.USB_DEVICE_ATTACHED")
                        || intent.getAction().equalsIgnoreCase("android.intent.action.HDMI_PLUGGED")
                        || checkUSBPowerConnected(intent)) {
            AndroidKaraokeGalleryActivity.isUsbConnected = true;
        } else {
            // Only the change from connected to disconnected mutes, so repeated disconnect
            // broadcasts do nothing. Volume drops to 0 only if no headset is plugged and the
            // activity instance exists.
            if (AndroidKaraokeGalleryActivity.isUsbConnected) {
                AndroidKaraokeGalleryActivity.isUsbConnected = false;
                if (!AndroidKaraokeGalleryActivity.isPluged) {
                    if (AndroidKaraokeGalleryActivity.getInstance() != null) {
                        AndroidKaraokeGalleryActivity.setNativeVolume(0);
                    }
                }
            }
        }
    }

    boolean checkUSBPowerConnected(Intent intent) {
        if(intent.getAction().equalsIgnoreCase("android.intent.action.BATTERY_CHANGED"))
        {
        	// -1 is the value when the extra is missing. A battery broadcast while running on
        	// battery reports 0 and falls into the disconnect branch in onReceive.
        	int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1); 
            if(plugged == BatteryManager.BATTERY_PLUGGED_USB
                    || plugged == BatteryManager.BATTERY_PLUGGED_AC) {
                return true;
            }
        }
        return false;
    }
}
