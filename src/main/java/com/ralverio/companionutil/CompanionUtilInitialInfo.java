/*
 * Holds the settings a caller fills in before sign-in: client id and secret, server environment,
 * sign-in flags, one extra scope, and a separate app server client id with its authorization
 * scopes. Public setters store the values, while package-level getters turn them into the forms
 * used in requests, such as a redirect URI built from a package name or a scope string that starts
 * with the client app scope. clone gives a field-by-field copy.
 */
package com.ralverio.companionutil;

import java.util.LinkedHashMap;

/**
 * The class holds the initialize information which is necessary to operate this.
 */
public class CompanionUtilInitialInfo implements Cloneable
{
    /**
     * The environment type of Production.
     */
    public static final int SERVER_ENVIRONMENT_PRODUCTION = 0;

    /**
     * The environment type of Development.
     */
    public static final int SERVER_ENVIRONMENT_DEVELOPMENT = 1;

    /**
     * The environment type of Internal Development.
     */
    static final int SERVER_ENVIRONMENT_INTERNAL_DEVELOPMENT = 2;

    /**
     * The environment type of Internal Development.
     */
    static final int SERVER_ENVIRONMENT_INTERNAL_DEVELOPMENT2 = 3;

    /**
     * addScope throws for a scope longer than this many characters; null or empty input is ignored
     * before the check.
     */
    static final int MAX_SCOPE_LEN = 256;

    /**
     * Static and filled once when the class loads; getServiceEntity reads its single entry.
     */
    private static final LinkedHashMap<String, String> serviceEntityMap = new LinkedHashMap<String, String>();
    static {
        // default service entity name and ID
        serviceEntityMap.put("psn", "urn:service-entity:psn");

    }

    private static final String REDIRECT_SCHEME = "scecompcall://redirect";

    private String clientId = "";
    private String clientSecret = "";

    private int server = SERVER_ENVIRONMENT_PRODUCTION;
    private boolean signinType = false;
    private boolean signinBackground = false;

    // additional scope
    private String additionalScope = null;

    private static final String CLIENT_APP_SCOPE = "psn:clientapp";

    /**
     * Example: joinScopes("a", "b,c", " ") gives "a b c". A null or empty added returns scopes
     * unchanged.
     */
    private static String joinScopes(String scopes, String added, String separator) {
        if (added == null || added.isEmpty()) {
            return scopes;
        }
        return scopes + separator + added.replaceAll(",", separator);
    }

    /**
     * Object.clone copies this reference, so a clone shares the same ClientScopeConfig with its
     * original, and scope or id changes on one show on the other.
     */
    private final ClientScopeConfig appServerAuth = new ClientScopeConfig();

    protected void addAuthorizationScope(String scope) {
        appServerAuth.addScope(scope);
    }

    public void addScope(String scope)
    {
        if (scope == null || scope.isEmpty()) {
            return;
        }
        // Each accepted call replaces the previous value rather than appending to it. For example,
        // a 257-character scope throws, while a 256-character one is kept.
        if (scope.length() > MAX_SCOPE_LEN) {
            throw new IllegalArgumentException("scope is too long.");
        }
        // set additional scope
        additionalScope = scope;
    }

    /**
     * Create a clone object.
     *
     * @return clone object
     */
    @Override
    public CompanionUtilInitialInfo clone()
    {
        CompanionUtilInitialInfo cloneObj = null;
        // Object.clone copies each field value into the new object. Because the class implements
        // Cloneable, super.clone does not throw here; if it did, null would be returned after
        // logging.
        try {
            // Copy all fields by Object.clone()
            cloneObj = (CompanionUtilInitialInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            CompanionUtilLogger.e("CompanionUtilInitialInfo.clone() " + e.getClass());
        }
        return cloneObj;
    }
    
    protected String getAddScope() {
        return additionalScope;
    }

    protected String getAppServerClientId()
    {
        return appServerAuth.getClientId();
    }

    protected String getAuthorizationScope() {
        return appServerAuth.getScope();
    }

    protected String getClientId()
    {
        return clientId;
    }

    protected String getClientSecret()
    {
        return clientSecret;
    }

    protected String getRedirectUri(String packageName)
    {
        return packageName + "." + REDIRECT_SCHEME;
    }

    protected String getScope(String applicationScope)
    {
        // Null or empty input gives only CLIENT_APP_SCOPE. Otherwise the application scope follows
        // a comma, so "a,b" yields CLIENT_APP_SCOPE + ",a,b".
        if (applicationScope == null || applicationScope.isEmpty()) {
            return CLIENT_APP_SCOPE;
        }
        return CLIENT_APP_SCOPE + "," + applicationScope.replaceAll(",", ",");
    }

    protected int getServer()
    {
        return server;
    }

    protected String getServerName(int kind)
    {
        String serverName;
        // The name depends only on the stored environment. Development has its own value, and
        // production, both internal environments and any other number take the default.
        switch (server)
        {
            case SERVER_ENVIRONMENT_DEVELOPMENT:
                serverName = "JyJ8XC0t";
                break;

            case SERVER_ENVIRONMENT_PRODUCTION:
            default:
                serverName = "OiI=";
                break;
        }
        return serverName;
    }

    protected String getServiceEntity()
    {
        return serviceEntityMap.get("psn");
    }

    protected boolean getSigninBackground()
    {
        return signinBackground;
    }

    protected boolean getSigninType()
    {
        return signinType;
    }

    public void setAppServerClientId(String clientId)
    {
        appServerAuth.setClientId(clientId);
    }

    public void setClientId(String clientId)
    {
        this.clientId = clientId;
    }

    public void setClientSecret(String clientSecret)
    {
        this.clientSecret = clientSecret;
    }

    public void setServer(int server)
    {
        this.server = server;
    }

    protected void setSigninBackground(boolean signinBackground)
    {
        this.signinBackground = signinBackground;
    }

    protected void setSigninType(boolean signinType)
    {
        this.signinType = signinType;
    }
}
