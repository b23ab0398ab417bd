/*
 * Holds process-wide state: the application context, the UI locale and a reverb name, all in
 * static fields. onCreate starts the analytics manager, saves the context and applies the UI
 * locale from default shared preferences. updateReverb and updateLocale both read preferences
 * through the saved context, so they work only after onCreate has run. updateLocale also rewrites
 * the application resources' configuration, which changes the language of resources loaded
 * afterwards.
 */
package com.syririo.karaokegallery;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.syririo.common.GoogleAnalyticsManager;

import java.util.Locale;

public class KaraokeApplication extends Application {

    private static Context sApplicationContext;

    private static Locale currentLocale;

    /**
     * Stays null until updateReverb is first called; onCreate does not call it.
     */
    private static String currentReverb;

    @Override
    public void onCreate() {
        super.onCreate();
        GoogleAnalyticsManager.getInstance(this);

        sApplicationContext = this;

        updateLocale();
    }

    public static Context getAppContext() {
        return sApplicationContext;
    }
    
    public static String getCurrentReverb(){
        return currentReverb;
    }
    
    public static void updateReverb(){
        String reverb = PreferenceManager.getDefaultSharedPreferences(sApplicationContext).getString(
                "reverb_key", "");
        
         // A missing or empty "reverb_key" preference gives "CUPBOARD".
         if (TextUtils.isEmpty(reverb)) {
             currentReverb = "CUPBOARD";
         }else{
             currentReverb = reverb;
         }
    }

    public static Locale getCurrentLocale() {
        return currentLocale;
    }

    public static void updateLocale() {

        String locale = PreferenceManager.getDefaultSharedPreferences(sApplicationContext).getString(
                "ui_locale_key", "");

        if (TextUtils.isEmpty(locale)) {
            // no locale setting pick default locale
            Locale defaultLocal = Locale.getDefault();
            // When no locale is stored, any of these four English locales maps to US; any other
            // default locale leaves both the configuration and currentLocale unchanged.
            if (defaultLocal.equals(Locale.US)
                    || defaultLocal.equals(Locale.UK)
                    || defaultLocal.equals(Locale.ENGLISH)
                    || defaultLocal.equals(Locale.CANADA)) {
                updateConfiguration(Locale.US);
                currentLocale = Locale.US;
            }
        } else {
            // Any stored value not matched below, such as "fr_FR", falls back to simplified
            // Chinese; matching ignores case, so "ZH_tw" gives traditional Chinese.
            Locale newLocale = Locale.SIMPLIFIED_CHINESE;
            if (locale.equalsIgnoreCase("zh_CN")) {
                newLocale = Locale.SIMPLIFIED_CHINESE;
            } else if (locale.equalsIgnoreCase("zh_TW")) {
                newLocale = Locale.TRADITIONAL_CHINESE;
            } else if (locale.equalsIgnoreCase("en_US")) {
                newLocale = Locale.US;
            }
            updateConfiguration(newLocale);
            currentLocale = newLocale;
        }

    }

    /**
     * Changes the shared Configuration object in place, then applies it with the current display
     * metrics.
     */
    private static void updateConfiguration(Locale newLocale) {
        Resources res = sApplicationContext.getResources();
        Configuration conf = res.getConfiguration();
        conf.locale = newLocale;
        DisplayMetrics dm = res.getDisplayMetrics();
        res.updateConfiguration(conf, dm);
    }
}
