package com.ralverio.companionutil;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * NP environment settings of the application. The NP name replaces "*" in the account and base
 * URL host names; it is read from the application's manifest meta-data {@link #META_DATA_NP_NAME}.
 */
public class CompanionUtilNpConfig {

    /** Manifest meta-data that holds the NP name. */
    public static final String META_DATA_NP_NAME = "com.ralverio.companionutil.NpName";

    /**
     * @param context context of the application
     * @return NP name, or null when the application sets none (the clients keep their default)
     */
    public String getNpName(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            return metaData != null ? metaData.getString(META_DATA_NP_NAME) : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
