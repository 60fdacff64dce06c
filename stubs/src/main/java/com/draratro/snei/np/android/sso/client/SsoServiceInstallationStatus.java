/*
 * Stand-in for the sign-in client library (com.draratro.snei.np.android.sso.client), not the
 * library itself: only the members the project calls.
 */
package com.draratro.snei.np.android.sso.client;

/** Whether a trusted sign-in service app is installed. */
public enum SsoServiceInstallationStatus {
    /** not installed, or not signed with a trusted fingerprint */
    NOT_INSTALLED,
    INSTALLED_AVAILABLE
}
