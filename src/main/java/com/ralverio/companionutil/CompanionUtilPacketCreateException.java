package com.ralverio.companionutil;

/**
 * A packet could not be built or parsed.
 */
class CompanionUtilPacketCreateException extends Exception {
    private static final long serialVersionUID = 1L;

    CompanionUtilPacketCreateException(String message) {
        super(message);
    }
}
