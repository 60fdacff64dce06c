package com.ralverio.companionutil;

import java.util.Arrays;

/**
 * A runtime permission the sign-in client needs is not granted.
 */
public class CompanionUtilInsufficientPermissionException extends Exception {

    private final String[] mRevokedPermissions;

    public CompanionUtilInsufficientPermissionException(String[] revokedPermissions) {
        super("insufficient permissions: " + Arrays.toString(revokedPermissions));
        mRevokedPermissions = revokedPermissions;
    }

    /**
     * @return the permissions to request
     */
    public String[] getRevokedPermissions() {
        return mRevokedPermissions;
    }
}
