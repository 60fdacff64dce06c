/*
 * Stand-in for the sign-in client library (com.draratro.snei.np.android.sso.client), not the
 * library itself: only the members the project calls.
 */
package com.draratro.snei.np.android.sso.client;

import android.os.Bundle;

/** Receives account events that happen outside the app's own calls. */
public interface OnExternalSsoEventListener {
    void onExternalSsoEvent(SsoClientManager.SsoEventType type, Bundle extras);
}
