/*
 * doInBackground opens the url and decodes the response stream into a bitmap, returning null on
 * any exception; it closes the stream and disconnects in every case. onPostExecute passes the
 * result to the subclass's onReceived.
 */
package com.valretix.common.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.valretix.common.utils.LogUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one image from its url in the background and hands the bitmap (null on failure) to
 * {@link #onReceived} on the main thread.
 */
public abstract class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {

    private static final String TAG = "ValretixAds_ImageLoadTask";

    private final String mUrl;

    public ImageLoadTask(String url) {
        mUrl = url;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            // 15 seconds to connect and 30 seconds to read, so a dead host fails within those
            // bounds instead of holding the worker indefinitely.
            connection.setConnectTimeout(15 * 1000);
            connection.setReadTimeout(30 * 1000);
            InputStream in = connection.getInputStream();
            try {
                // decodeStream also returns null when the body isn't an image, which reaches
                // onReceived just like a network failure.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            LogUtil.w(TAG, "Failed to load image " + mUrl + ": " + e);
            return null;
        } finally {
            if (null != connection) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        onReceived(bitmap);
    }

    public abstract void onReceived(Bitmap bitmap);
}
