/*
 * Supplies ImageWorker's background step. processBitmap finds the URL's cache file and downloads
 * it first if it is missing. It then decodes the file twice: once for bounds only, then subsampled
 * near mImageSize. A download is written to a temporary file and renamed into place only after the
 * copy finishes, so the cache path receives only a completed copy.
 */
package com.syririo.karaokegallery.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.syririo.karaokegallery.aboutme.ImageDownloader;
import com.syririo.karaokegallery.network.EndPointInformation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads images over HTTP into the disk cache and decodes them scaled to about the given size. */
public class ImageFetcher extends ImageWorker {
    private static final String TAG = "ImageFetcher";
    private final int mImageSize;

    public ImageFetcher(Context context, int imageSize) {
        super(context);
        mImageSize = imageSize;
    }

    @Override
    protected Bitmap processBitmap(String url) {
        File file = mImageCache.getDiskCacheFile(url);
        // A cached file skips the network; a failed download returns null, so the view keeps its
        // placeholder.
        if (!file.exists() && !download(url, file)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels are
        // allocated.
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = 1;
        // inSampleSize doubles while halving again still leaves both sides at least mImageSize.
        // For 1600x1200 at size 300, 800x600 and 400x300 pass but 200x150 fails, so the sample is
        // 4 and the result is 400x300.
        while (options.outWidth / (options.inSampleSize * 2) >= mImageSize
                && options.outHeight / (options.inSampleSize * 2) >= mImageSize) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    private boolean download(String url, File file) {
        File tmp = null;
        HttpURLConnection conn = null;
        try {
            // its own temporary file, as other loads of the same image may run at the same time
            tmp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
            conn = (HttpURLConnection) new URL(
                    EndPointInformation.server(ImageDownloader.getFullURL(url))).openConnection();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
            // If renameTo fails it returns false, which processBitmap handles like a failed
            // download.
            return tmp.renameTo(file);
        } catch (Exception e) {
            // Any failure, including a bad URL or an HTTP error, is logged and the partial
            // temporary file is removed.
            Log.w(TAG, "cannot download " + url + ": " + e);
            if (tmp != null) {
                tmp.delete();
            }
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
