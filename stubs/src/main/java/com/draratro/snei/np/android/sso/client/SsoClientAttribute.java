/*
 * Stand-in for the sign-in client library (com.draratro.snei.np.android.sso.client), not the
 * library itself: only the members the project calls.
 */
package com.draratro.snei.np.android.sso.client;

import java.util.HashSet;
import java.util.Set;

/** Which sign-in service app the client trusts: its package and signing fingerprints. */
public class SsoClientAttribute {

    /** @return package of the sign-in service app */
    public String getPackageName() {
        return "com.draratro.snei.np.android.sso.service";
    }

    /** @return trusted SHA-1 fingerprints (upper-case hex) of the app's signing certificate */
    public Set<String> getSignatureFingerprintSet() {
        return new HashSet<String>();
    }
}
