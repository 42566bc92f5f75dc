package com.sunrain.toolkit.utils.log;

import android.util.Log;

/** Replacement for the toolkit's logger (stubs/): writes to android.util.Log. */
public final class L {
    private static final String TAG = "L";

    private L() {
    }

    public static void logD(String message) {
        Log.d(TAG, message);
    }

    public static void logW(String message, Throwable error) {
        Log.w(TAG, message, error);
    }

    public static void logE(String message, Throwable error) {
        Log.e(TAG, message, error);
    }
}
