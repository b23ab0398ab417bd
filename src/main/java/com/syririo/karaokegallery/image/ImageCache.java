/*
 * Holds decoded bitmaps in memory, keyed by URL, and picks each URL's disk file in a per-name
 * folder under the app cache directory. ImageFetcher fills those files and ImageWorker fills the
 * memory cache.
 */
package com.syririo.karaokegallery.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import java.io.File;

/** Decoded images in memory (an LruCache of an eighth of the heap) and their files in a cache folder. */
public class ImageCache {

    public static class ImageCacheParams {
        final String uniqueName;

        public ImageCacheParams(String uniqueName) {
            this.uniqueName = uniqueName;
        }
    }

    private final LruCache<String, Bitmap> mMemoryCache;
    private final File mDiskCacheDir;

    public ImageCache(Context context, ImageCacheParams params) {
        // The budget is in bytes because sizeOf returns each bitmap's byte count. A 64 MB heap
        // limit gives 8 MB, or two 1024x1024 ARGB_8888 bitmaps of 4 MB each.
        mMemoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
        mDiskCacheDir = new File(context.getCacheDir(), params.uniqueName);
        // Created up front so the paths from getDiskCacheFile can be written without further
        // checks.
        mDiskCacheDir.mkdirs();
    }

    Bitmap getBitmapFromMemCache(String url) {
        return mMemoryCache.get(url);
    }

    void addBitmapToCache(String url, Bitmap bitmap) {
        mMemoryCache.put(url, bitmap);
    }

    File getDiskCacheFile(String url) {
        return new File(DiskLruCache.createFilePath(mDiskCacheDir, url));
    }
}
