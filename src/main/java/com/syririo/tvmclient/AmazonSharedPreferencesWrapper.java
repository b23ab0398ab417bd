/*
 * Static helpers over a SharedPreferences the caller supplies. One group holds the device's
 * registration uid and key. The other holds the session credentials and their expiry in
 * milliseconds. Each write commits its keys together.
 */
package com.syririo.tvmclient;

import android.content.SharedPreferences;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;

/** Keeps this device's TVM registration and its temporary AWS credentials in SharedPreferences. */
public class AmazonSharedPreferencesWrapper {
    private static final String AWS_DEVICE_UID = "AWS_DEVICE_UID";
    private static final String AWS_DEVICE_KEY = "AWS_DEVICE_KEY";
    private static final String AWS_ACCESS_KEY = "AWS_ACCESS_KEY";
    private static final String AWS_SECRET_KEY = "AWS_SECRET_KEY";
    private static final String AWS_SECURITY_TOKEN = "AWS_SECURITY_TOKEN";
    private static final String AWS_EXPIRATION_DATE = "AWS_EXPIRATION_DATE";

    /**
     * Clears every key in the given preferences, not only the six named here.
     */
    public static void wipe(SharedPreferences sharedPreferences) {
        sharedPreferences.edit().clear().commit();
    }

    public static boolean areCredentialsExpired(SharedPreferences sharedPreferences) {
        // The expiry is compared with currentTimeMillis, so it must be stored in epoch
        // milliseconds. With none stored, the default of 0 makes the credentials count as expired.
        return System.currentTimeMillis() >= sharedPreferences.getLong(AWS_EXPIRATION_DATE, 0);
    }

    public static AWSCredentials getCredentialsFromSharedPreferences(SharedPreferences sharedPreferences) {
        // Any missing key gives null in that field of the credentials.
        return new BasicSessionCredentials(sharedPreferences.getString(AWS_ACCESS_KEY, null),
                sharedPreferences.getString(AWS_SECRET_KEY, null),
                sharedPreferences.getString(AWS_SECURITY_TOKEN, null));
    }

    public static void storeCredentialsInSharedPreferences(SharedPreferences sharedPreferences, String accessKey,
            String secretKey, String securityToken, long expirationDate) {
        // All four values go in one commit, so the access key, secret, token and expiry are
        // replaced together.
        sharedPreferences.edit().putString(AWS_ACCESS_KEY, accessKey).putString(AWS_SECRET_KEY, secretKey)
                .putString(AWS_SECURITY_TOKEN, securityToken).putLong(AWS_EXPIRATION_DATE, expirationDate).commit();
    }

    public static void registerDeviceId(SharedPreferences sharedPreferences, String uid, String key) {
        sharedPreferences.edit().putString(AWS_DEVICE_UID, uid).putString(AWS_DEVICE_KEY, key).commit();
    }

    public static String getUidForDevice(SharedPreferences sharedPreferences) {
        // Null until registerDeviceId has stored a uid.
        return sharedPreferences.getString(AWS_DEVICE_UID, null);
    }

    public static String getKeyForDevice(SharedPreferences sharedPreferences) {
        return sharedPreferences.getString(AWS_DEVICE_KEY, null);
    }
}
