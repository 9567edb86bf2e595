/*
 * Handler that forwards each message to a HandlerCallback held only through a WeakReference, so
 * queued messages do not keep the callback alive. Once the callback has been collected, or when a
 * message is null, delivery is silently dropped.
 */
package com.valretix.core.app;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakHandler extends Handler {

    private WeakReference<HandlerCallback> mCallback;

    public WeakHandler(HandlerCallback callback) {
        this.mCallback = new WeakReference<>(callback);
    }

    public WeakHandler(Looper loop, HandlerCallback callback) {
        super(loop);
        this.mCallback = new WeakReference<>(callback);
    }

    @Override
    public void handleMessage(Message msg) {
        HandlerCallback temp = mCallback.get();
        if (temp != null && msg != null) {
            temp.handleMessage(msg);
        }
    }

    public interface HandlerCallback {

        void handleMessage(Message msg);

    }

}
