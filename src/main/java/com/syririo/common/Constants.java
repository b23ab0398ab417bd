package com.syririo.common;

import android.os.Environment;

/**
 * Folders of the app's files; each ends with "/".
 */
public class Constants {

    private static final String EXT = Environment.getExternalStorageDirectory().getAbsolutePath();

    public static final String DUDE8_PATH_ROOT = EXT + "/.dude8/";

    public static final String DOWNLOAD_PATH = DUDE8_PATH_ROOT + "download/";

    public static final String RECORD_PATH = DUDE8_PATH_ROOT + "recording/";

    /** Holds a folder per signed-in user: portrait and album. */
    public static final String USER_PROPERTY_PATH = DUDE8_PATH_ROOT + "user/";

    /** The mp3 copies the user can reach. */
    public static final String USER_MP3_PATH = EXT + "/dude8/recording/";
}
