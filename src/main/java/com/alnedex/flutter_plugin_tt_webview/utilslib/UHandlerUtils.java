/*
 * Supplies a main-looper Handler that forwards each message to a listener while its activity
 * reference is still set.
 */
package com.alnedex.flutter_plugin_tt_webview.utilslib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class UHandlerUtils {

    public interface MessageListener {
        void handleMessage(Message msg);
    }

    /**
     * 主线程Handler, holding its activity weakly so that pending messages don't keep it alive.
     */
    public static class StaticHandler extends Handler {
        private final MessageListener listener;
        private final WeakReference<Activity> activityRef;

        public StaticHandler(MessageListener listener, Activity activity) {
            // Bound to the main looper whatever thread builds it, so handleMessage runs on the UI
            // thread.
            super(Looper.getMainLooper());
            this.listener = listener;
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // A finished activity not yet garbage-collected still passes; a null listener or a
            // collected activity drops the message.
            if (activityRef.get() != null && listener != null) {
                listener.handleMessage(msg);
            }
        }
    }
}
