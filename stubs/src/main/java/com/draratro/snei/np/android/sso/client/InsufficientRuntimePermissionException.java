/*
 * Stand-in for the sign-in client library (com.draratro.snei.np.android.sso.client), not the
 * library itself: only the members the project calls.
 */
package com.draratro.snei.np.android.sso.client;

import java.util.Arrays;

/** A runtime permission the chosen sign-in way needs is not granted. */
public class InsufficientRuntimePermissionException extends Exception {
    private final String[] mRevokedPermissions;

    public InsufficientRuntimePermissionException(String[] revokedPermissions) {
        super(Arrays.toString(revokedPermissions));
        mRevokedPermissions = revokedPermissions;
    }

    public String[] getRevokedPermissions() {
        return mRevokedPermissions;
    }
}
