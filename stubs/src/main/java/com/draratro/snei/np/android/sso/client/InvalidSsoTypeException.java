/*
 * Stand-in for the sign-in client library (com.draratro.snei.np.android.sso.client), not the
 * library itself: only the members the project calls.
 */
package com.draratro.snei.np.android.sso.client;

/** No usable SsoSpec was given. */
public class InvalidSsoTypeException extends Exception {
    public InvalidSsoTypeException(String message) {
        super(message);
    }
}
