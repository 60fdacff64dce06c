package com.ralverio.companionutil.web;

/**
 * The OAuth token of the signed-in account, as the sign-in result gives it.
 */
public class CompanionUtilOAuthToken implements Cloneable {

    public String accessToken;
    public String idToken;
    public String expirationDate;
    public String digest;

    @Override
    public CompanionUtilOAuthToken clone() {
        try {
            return (CompanionUtilOAuthToken) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
