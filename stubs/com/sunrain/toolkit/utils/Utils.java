package com.sunrain.toolkit.utils;

import android.app.ActivityThread;
import android.app.Application;

/** Replacement for the toolkit's Utils (stubs/): finds the running Application itself. */
public final class Utils {
    private Utils() {
    }

    public static Application getApp() {
        return ActivityThread.currentApplication();
    }
}
