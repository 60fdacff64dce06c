/*
 * Stand-in for the sign-in client library (com.draratro.snei.np.android.sso.client), not the
 * library itself: only the members the project calls.
 */
package com.draratro.snei.np.android.sso.client;

/** The manager was invalidated (INSTANCE_INVALIDATED); get a new one. */
public class InvalidInstanceException extends Exception {
    public InvalidInstanceException(String message) {
        super(message);
    }
}
