/*
 * Stand-in for the sign-in client library (com.draratro.snei.np.android.sso.client), not the
 * library itself: only the members the project calls.
 */
package com.draratro.snei.np.android.sso.client;

/** One way of signing in that a client accepts, and the capability version it needs. */
public class SsoSpec {
    final SsoType type;
    final int capabilityVersion;

    public SsoSpec(SsoType type, int capabilityVersion) {
        this.type = type;
        this.capabilityVersion = capabilityVersion;
    }
}
