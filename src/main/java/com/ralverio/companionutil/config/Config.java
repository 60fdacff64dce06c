package com.ralverio.companionutil.config;

/**
 * Build-time settings. DEBUG defaults to false, and buildType should read "debug" only when DEBUG
 * is true.
 */
public final class Config
{

    // MUST:Change it to false at the time of product shipment
    private static boolean DEBUG;

    // MUST: Specify the package name of this plugin library
    private static String libraryPackage = "com.ralverio.companionutil.libscecommunication";
    private static String libraryVersion = "";

    /**
     * Release/Debug discrimination
     * [MUST] Change this property to "debug" when DEBUG mode is true
     */
    private static String buildType = "release";

    /**
     * Library code, -1 for local use only
     */
    private static int libraryCode = -1;

    /**
     * Application name that is calling the library.
     */
    private static String libraryName = "";

}
