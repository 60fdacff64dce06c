package com.ralverio.companionutil;

import android.util.Log;

/**
 * Log output of the library's screens and services: the one-letter forms take the caller's tag,
 * the long forms use the library's own.
 */
public final class CompanionUtilLogUtil {

    private static final String TAG = "CompanionUtil";

    private CompanionUtilLogUtil() {}

    public static void v(String tag, String msg) { Log.v(tag, msg); }
    public static void d(String tag, String msg) { Log.d(tag, msg); }
    public static void i(String tag, String msg) { Log.i(tag, msg); }
    public static void w(String tag, String msg) { Log.w(tag, msg); }
    public static void e(String tag, String msg) { Log.e(tag, msg); }

    public static void verbose(String msg) { v(TAG, msg); }
    public static void debug(String msg)   { d(TAG, msg); }
    public static void info(String msg)    { i(TAG, msg); }
    public static void warn(String msg)    { w(TAG, msg); }
    public static void error(String msg)   { e(TAG, msg); }
}
