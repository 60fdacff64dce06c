/*
 * Holds the current OAuth token record (access token, ID token and digest) in one shared instance
 * created on first use. Setting or getting the whole token works on clones, while the per-field
 * methods read and write the held record directly. Each has-method reports whether its field is
 * non-null, and each clear-method sets one field to null, so hasAccessToken turns false after
 * clearAccessToken.
 */
package com.ralverio.companionutil;

import com.ralverio.companionutil.web.CompanionUtilOAuthToken;

public class CompanionUtilStoreToken {

    /**
     * Drops all three fields at once by installing a fresh default record.
     */
    protected void clear() {
        token = new CompanionUtilOAuthToken();
    }

    protected void clearAccessToken() { token.accessToken = null; }
    protected void clearDigest() { token.digest = null; }
    protected void clearIdToken() { token.idToken = null; }
    protected String getAccessToken()                      { return (token.accessToken); }
    protected String getDigest()                           { return (token.digest); }
    protected String getIdToken()                          { return (token.idToken); }
    public CompanionUtilOAuthToken getToken() {return token.clone(); }
    public boolean hasAccessToken() {return (token.accessToken != null); }
    protected boolean hasDigest() {return (token.digest != null); }
    public boolean hasIdToken() {return (token.idToken != null); }
    protected void setAccessToken(String param) { token.accessToken = param; }
    protected void setDigest(String param) { token.digest = param; }
    protected void setIdToken(String param) { token.idToken = param; }
    protected void setToken(CompanionUtilOAuthToken param) {
        // Null installs a fresh record rather than a null field, so later field access does not
        // throw.
        if (param == null) {
            token = new CompanionUtilOAuthToken();
        }else {
            token = param.clone();
        }
    }

    private CompanionUtilOAuthToken token = new CompanionUtilOAuthToken();

    private static CompanionUtilStoreToken instance = null;
    private CompanionUtilStoreToken() {}

    /**
     * Returns an instance of CompanionUtilStoreToken.
     *
     * @return CompanionUtilStoreToken instance
     */
    public static CompanionUtilStoreToken getInstance() {
        if (instance == null) {
            instance = new CompanionUtilStoreToken();
        }
        return instance;
    }
}
