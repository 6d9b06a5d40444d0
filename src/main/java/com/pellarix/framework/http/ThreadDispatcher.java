/*
 * Shared Handler on the main looper, created when getInstance first loads the holder class; post
 * always queues the runnable, so it runs later even when called on the main thread.
 */
package com.pellarix.framework.http;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts request results onto the main looper.
 */
public class ThreadDispatcher {

    private final Handler handler = new Handler(Looper.getMainLooper());

    private static class Holder {
        private static final ThreadDispatcher INSTANCE = new ThreadDispatcher();
    }

    public static ThreadDispatcher getInstance() {
        return Holder.INSTANCE;
    }

    private ThreadDispatcher() {
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }
}
