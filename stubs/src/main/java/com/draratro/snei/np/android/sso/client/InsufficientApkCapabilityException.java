/*
 * Stand-in for the sign-in client library (com.draratro.snei.np.android.sso.client), not the
 * library itself: only the members the project calls.
 */
package com.draratro.snei.np.android.sso.client;

import android.content.Intent;

/** The installed sign-in service app is older than the capability version asked for. */
public class InsufficientApkCapabilityException extends Exception {
    private final Intent mIntent;

    public InsufficientApkCapabilityException(Intent intent) {
        super("insufficient apk capability");
        mIntent = intent;
    }

    /** @return intent that opens the app's store page to update it */
    public Intent getIntent() {
        return mIntent;
    }
}
