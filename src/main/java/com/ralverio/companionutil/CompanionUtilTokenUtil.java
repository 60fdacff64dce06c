/*
 * Passes token strings through two native functions from the scecompanionutil library, which the
 * static block loads when the class is first initialized; each call logs a fixed message and never
 * the token itself.
 */
package com.ralverio.companionutil;

import android.content.Context;

public class CompanionUtilTokenUtil {
    private static final String TAG = CompanionUtilTokenUtil.class.getSimpleName();

    static {
        // If the library cannot be loaded, initializing the class fails with UnsatisfiedLinkError.
        System.loadLibrary("scecompanionutil");
    }

    public CompanionUtilTokenUtil(Context context) {
    }

    public static String convert(String token) {
        String converted = sceConvert(token);
        CompanionUtilLogUtil.i(TAG + ":convert", "token converted");
        return converted;
    }

    public static String invert(String token) {
        String inverted = sceInvert(token);
        CompanionUtilLogUtil.i(TAG + ":invert", "token inverted");
        return inverted;
    }

    public static native String sceConvert(String token);
    public static native String sceInvert(String token);
}
