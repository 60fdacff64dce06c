package com.ralverio.companionutil;

/**
 * Receives an exception thrown while an authorization request is started.
 */
public interface CompanionUtilAuthorizeExceptionCallback {
    void callbackCall(Exception e);
}
