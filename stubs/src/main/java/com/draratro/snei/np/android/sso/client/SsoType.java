/*
 * Stand-in for the sign-in client library (com.draratro.snei.np.android.sso.client), not the
 * library itself: only the members the project calls.
 */
package com.draratro.snei.np.android.sso.client;

/** How the user signs in. */
public enum SsoType {
    /** the sign-in service app on the device */
    SSO_SERVICE,
    /** a web browser page */
    WEB_BROWSER,
    /** a web view inside the app */
    INAPP_WEBVIEW
}
