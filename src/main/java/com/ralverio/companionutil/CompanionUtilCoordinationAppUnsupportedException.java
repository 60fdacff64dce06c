package com.ralverio.companionutil;

import android.content.Intent;

/**
 * The installed coordination (sign-in service) app does not have the capability version needed.
 */
public class CompanionUtilCoordinationAppUnsupportedException extends Exception {

    private final Intent mIntent;

    public CompanionUtilCoordinationAppUnsupportedException(Intent intent) {
        super("coordination app unsupported");
        mIntent = intent;
    }

    /**
     * @return the intent that installs or updates the coordination app (may be null)
     */
    public Intent getIntent() {
        return mIntent;
    }
}
