package com.ralverio.companionutil;

/**
 * Base exception of CompanionUtil. Unchecked: the manager's methods throw it without declaring it
 * (e.g. "not exist bind service").
 */
public class CompanionUtilException extends RuntimeException {

    private final int mErrorCode;

    public CompanionUtilException(String message) {
        this(message, 0);
    }

    /**
     * @param message   message
     * @param errorCode error code (e.g. 1 = already set / already running, 2 = no initial data)
     */
    public CompanionUtilException(String message, int errorCode) {
        super(message);
        mErrorCode = errorCode;
    }

    /**
     * @return error code given at construction (0 when none)
     */
    public int getErrorCode() {
        return mErrorCode;
    }
}
