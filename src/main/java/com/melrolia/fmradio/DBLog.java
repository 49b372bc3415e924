/*
 * Forwards log calls to android.util.Log with the caller's tag and message. The debug, info and
 * verbose forms test BuildConfig.DEBUG on each call, so in a release build they return without
 * writing anything. The warning form and both error forms write in every build.
 */
package com.melrolia.fmradio;

import android.util.Log;

/**
 * Logging wrapper around android.util.Log. Debug, verbose and info lines are written only in
 * debug builds; warnings and errors always.
 */
public final class DBLog {

    public static void d(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.i(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.v(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
