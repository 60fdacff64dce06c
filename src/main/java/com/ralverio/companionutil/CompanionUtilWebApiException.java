package com.ralverio.companionutil;

/**
 * Error response of the web API (base URL service). The error code is the "code" of the error
 * JSON, -1 when the response carries none; the header is X-RateLimit-Next-Available of a 429.
 */
public class CompanionUtilWebApiException extends CompanionUtilException {

    private final int mStatusCode;
    private final String mHeader;

    public CompanionUtilWebApiException(String message, int statusCode) {
        this(message, statusCode, -1, null);
    }

    public CompanionUtilWebApiException(String response, int statusCode, String header) {
        this("unexpected response: " + response, statusCode, -1, header);
    }

    public CompanionUtilWebApiException(String response, int statusCode, int errorCode, String message, String header) {
        this(message + ": " + response, statusCode, errorCode, header);
    }

    private CompanionUtilWebApiException(String message, int statusCode, int errorCode, String header) {
        super(message, errorCode);
        mStatusCode = statusCode;
        mHeader = header;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getHeader() {
        return mHeader;
    }
}
