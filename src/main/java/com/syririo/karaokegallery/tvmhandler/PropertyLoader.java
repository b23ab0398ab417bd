/*
 * Loads aws_tvm.properties once into a process-wide instance; only the first call's Context is
 * used.
 */
package com.syririo.karaokegallery.tvmhandler;

import android.content.Context;

import com.syririo.karaokegallery.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Reads the token vending machine's address from res/raw/aws_tvm.properties. */
public class PropertyLoader {
    private static PropertyLoader instance = null;

    private String tokenVendingMachineURL = null;
    private boolean useSSL = false;

    /**
     * Synchronized, so concurrent first calls build a single instance.
     */
    public static synchronized PropertyLoader getInstance(Context context) {
        if (instance == null) {
            instance = new PropertyLoader(context);
        }
        return instance;
    }

    private PropertyLoader(Context context) {
        try {
            // Any IOException leaves the URL null and useSSL false, so hasCredentials returns
            // false.
            InputStream in = context.getResources().openRawResource(R.raw.aws_tvm);
            Properties properties = new Properties();
            properties.load(in);
            in.close();
            tokenVendingMachineURL = properties.getProperty("tokenVendingMachineURL");
            // parseBoolean is true only for "true" in any letter case, and a missing key gives
            // false.
            useSSL = Boolean.parseBoolean(properties.getProperty("useSSL"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean hasCredentials() {
        // False for a missing or empty URL.
        return tokenVendingMachineURL != null && !tokenVendingMachineURL.isEmpty();
    }

    public String getTokenVendingMachineURL() {
        return tokenVendingMachineURL;
    }

    public boolean useSSL() {
        return useSSL;
    }
}
