package com.ralverio.companionutil;

/**
 * Thrown by the manager when the initial info is set twice (1) or missing (2); the error code tells the cause.
 */
public class CompanionUtilInitialInfoException extends CompanionUtilException {

    public CompanionUtilInitialInfoException(String message, int errorCode) {
        super(message, errorCode);
    }
}
