/*
 * Stand-in for the sign-in client library (com.draratro.snei.np.android.sso.client), not the
 * library itself: only the members the project calls.
 */
package com.draratro.snei.np.android.sso.client;

/** Process-wide configuration of the client. */
public class SsoClientConfiguration {
    private static volatile SsoClientAttribute sAttribute = new SsoClientAttribute();

    public static void setAttribute(SsoClientAttribute attribute) {
        sAttribute = attribute;
    }

    static SsoClientAttribute getAttribute() {
        return sAttribute;
    }
}
