package com.syririo.karaokegallery.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads the adapter's images into ImageViews off the UI thread, through the memory cache first.
 * A view keeps the drawable of its layout until its image arrives; a late image for a view that
 * has since been given another item is dropped.
 */
public abstract class ImageWorker {

    public interface ImageWorkerAdapter {
        Object getImageData(int num);

        int getImageCount();
    }

    protected Context mContext;
    protected ImageCache mImageCache;
    private ImageWorkerAdapter mAdapter;
    private final Map<ImageView, String> mWanted = new WeakHashMap<ImageView, String>();
    private final Map<ImageView, Drawable> mPlaceholders = new WeakHashMap<ImageView, Drawable>();

    protected ImageWorker(Context context) {
        mContext = context;
    }

    public void setAdapter(ImageWorkerAdapter adapter) {
        mAdapter = adapter;
    }

    public void setImageCache(ImageCache cache) {
        mImageCache = cache;
    }

    public void loadImage(int num, ImageView imageView) {
        if (!mPlaceholders.containsKey(imageView)) {
            mPlaceholders.put(imageView, imageView.getDrawable());
        }
        Object data = mAdapter.getImageData(num);
        String url = data == null ? "" : data.toString();
        mWanted.put(imageView, url);
        Bitmap bitmap = url.isEmpty() ? null : mImageCache.getBitmapFromMemCache(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        imageView.setImageDrawable(mPlaceholders.get(imageView));
        if (!url.isEmpty()) {
            new LoadTask(imageView, url).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /** Returns the image for url, decoded to about the worker's size, or null. Runs off the UI thread. */
    protected abstract Bitmap processBitmap(String url);

    private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
        private final ImageView mView;
        private final String mUrl;

        LoadTask(ImageView view, String url) {
            mView = view;
            mUrl = url;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return processBitmap(mUrl);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap == null) {
                return;
            }
            mImageCache.addBitmapToCache(mUrl, bitmap);
            if (mUrl.equals(mWanted.get(mView))) {
                mView.setImageBitmap(bitmap);
            }
        }
    }
}
