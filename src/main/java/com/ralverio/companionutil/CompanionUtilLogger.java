/*
 * Static helpers write each message to the Android log under one fixed tag, one method per level;
 * d and e only forward to debug and error.
 */
package com.ralverio.companionutil;

import android.util.Log;

/**
 * Log output of the session and socket layer, under one tag.
 */
final class CompanionUtilLogger {

    private static final String TAG = "CompanionUtil";

    private CompanionUtilLogger() {}

    static void verbose(String msg) { Log.v(TAG, msg); }
    static void debug(String msg)   { Log.d(TAG, msg); }
    static void info(String msg)    { Log.i(TAG, msg); }
    static void warn(String msg)    { Log.w(TAG, msg); }
    /**
     * Same level as warn: both write through Log.w.
     */
    static void warning(String msg) { Log.w(TAG, msg); }
    static void error(String msg)   { Log.e(TAG, msg); }
    static void d(String msg)       { debug(msg); }
    static void e(String msg)       { error(msg); }
}
