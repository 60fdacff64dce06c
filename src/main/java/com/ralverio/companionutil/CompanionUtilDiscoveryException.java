package com.ralverio.companionutil;

/**
 * Thrown by startDiscovery while a discovery is already running (error code 1).
 */
public class CompanionUtilDiscoveryException extends CompanionUtilException {

    public CompanionUtilDiscoveryException(String message, int errorCode) {
        super(message, errorCode);
    }
}
