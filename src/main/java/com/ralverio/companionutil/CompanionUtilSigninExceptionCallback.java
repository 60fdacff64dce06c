package com.ralverio.companionutil;

/**
 * Receives an exception thrown while a sign-in or sign-out request is started.
 */
public interface CompanionUtilSigninExceptionCallback {
    void callbackCall(Exception e);
}
