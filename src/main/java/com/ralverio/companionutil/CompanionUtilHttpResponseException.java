package com.ralverio.companionutil;

import java.io.IOException;

/**
 * Unexpected HTTP response of the account service. The error code is the "code" of the error
 * JSON, -1 when there is none (the error is then judged by the HTTP status).
 */
public class CompanionUtilHttpResponseException extends IOException {

    private final int mStatusCode;
    private final int mErrorCode;

    public CompanionUtilHttpResponseException(int statusCode, String message) {
        this(statusCode, -1, message);
    }

    public CompanionUtilHttpResponseException(int statusCode, int errorCode, String message) {
        super(message);
        mStatusCode = statusCode;
        mErrorCode = errorCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
