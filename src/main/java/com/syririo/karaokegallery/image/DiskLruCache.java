package com.syririo.karaokegallery.image;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Names the cache files of downloaded images. */
public class DiskLruCache {

    /** A file in cacheDir whose name is the MD5 of key, so each URL has one stable file. */
    public static String createFilePath(File cacheDir, String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(Charset.forName("UTF-8")));
            return new File(cacheDir, String.format("cache_%032x", new BigInteger(1, digest))).getPath();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
