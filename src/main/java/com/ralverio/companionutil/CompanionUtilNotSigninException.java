package com.ralverio.companionutil;

/**
 * Thrown by the account getters while no access token is stored.
 */
public class CompanionUtilNotSigninException extends CompanionUtilException {

    public CompanionUtilNotSigninException(String message) {
        super(message);
    }
}
