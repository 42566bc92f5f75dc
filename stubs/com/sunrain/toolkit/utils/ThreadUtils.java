package com.sunrain.toolkit.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Replacement for the toolkit's ThreadUtils (stubs/): one shared background thread and the UI thread. */
public final class ThreadUtils {
    private static final ExecutorService SINGLE_POOL = Executors.newSingleThreadExecutor();

    private ThreadUtils() {
    }

    public static ExecutorService getSinglePool() {
        return SINGLE_POOL;
    }

    public static void runOnUiThread(Runnable runnable) {
        runOnUiThreadDelayed(runnable, 0);
    }

    public static void runOnUiThreadDelayed(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }
}
