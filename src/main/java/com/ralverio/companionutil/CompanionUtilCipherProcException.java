package com.ralverio.companionutil;

/**
 * The link cipher could not be set up or failed on data.
 */
class CompanionUtilCipherProcException extends Exception {
    private static final long serialVersionUID = 1L;

    CompanionUtilCipherProcException(String message, Throwable cause) {
        super(message, cause);
    }
}
