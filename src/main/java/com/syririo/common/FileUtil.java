/*
 * Static helpers for existence checks, folder creation, deletion and byte-for-byte copying, each
 * working on a path string. Every method builds a fresh File from its argument and keeps no state,
 * so the calls can come in any order.
 */
package com.syririo.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    public static boolean isExistFile(String path) {
        return new File(path).exists();
    }

    /** Creates the folder and its parents; returns the folder's path. */
    public static String createDirectories(String dir) {
        File f = new File(dir);
        // mkdirs's result is not checked, so the path is returned even when the folder already
        // existed or could not be made.
        f.mkdirs();
        return f.getAbsolutePath();
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /** Copies src to dst, creating dst's folder. */
    public static boolean copyfile(String src, String dst) {
        File out = new File(dst);
        out.getParentFile().mkdirs();
        InputStream in = null;
        OutputStream os = null;
        try {
            in = new FileInputStream(src);
            os = new FileOutputStream(out);
            byte[] buf = new byte[8192];
            int n;
            // Copies in 8192-byte chunks until read reports end of stream; an IOException part-way
            // returns false and leaves whatever was already written in dst.
            while ((n = in.read(buf)) > 0) {
                os.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            // Both streams are closed whether the copy succeeded or failed, and errors while
            // closing are swallowed so they never change the returned result.
            try {
                if (in != null) in.close();
                if (os != null) os.close();
            } catch (IOException e) {
            }
        }
    }
}
