package com.ralverio.companionutil;

/**
 * Error response (1xx, 3xx, 4xx, 5xx) of the account service while the account is loaded.
 */
public class CompanionUtilHttpResponseLoginException extends CompanionUtilHttpResponseException {

    public CompanionUtilHttpResponseLoginException(int statusCode, String message) {
        super(statusCode, message);
    }

    public CompanionUtilHttpResponseLoginException(int statusCode, int errorCode, String message) {
        super(statusCode, errorCode, message);
    }
}
