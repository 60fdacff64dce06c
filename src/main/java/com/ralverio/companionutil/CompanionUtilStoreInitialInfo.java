/*
 * Holds the initial configuration object and a set of custom authorization parameters. It answers
 * authorization queries with the custom parameter when one is present, and otherwise with the
 * value from the configuration. The private constructor calls clear, which creates both objects,
 * so neither field is null after construction. The configuration is cloned when set and when read
 * whole, but getCustomParams returns the live parameter object. One instance, created on first
 * use, is shared.
 */
package com.ralverio.companionutil;

import android.os.Bundle;

public class CompanionUtilStoreInitialInfo {

    protected void clear() {
        initialInfo = new CompanionUtilInitialInfo();
        customParams = new CompanionUtilAuthorizationCustomParams();
        customParams.initialize();
    }

    public String  getAddScope()                        { return initialInfo.getAddScope(); }
    public String  getAuthorizationClientId()           { return initialInfo.getAppServerClientId(); }
    
    public String  getAuthorizationScope() {
    	// Any non-null custom SCOPE wins, even an empty string; only null falls back to the
    	// configured authorization scope.
    	String value = customParams.getStringParam(CompanionUtilAuthorizationCustomParams.PARAM_KEY.SCOPE);
    	return (value != null) ? value : initialInfo.getAuthorizationScope();
    }

    protected String  getClientId()                     { return initialInfo.getClientId(); }
    protected String  getClientSecret()                 { return initialInfo.getClientSecret(); }

    public CompanionUtilAuthorizationCustomParams getCustomParams() {
    	return customParams;
    }

    public Bundle getExtraQueries() {
    	Bundle value = customParams.getBundleParam(CompanionUtilAuthorizationCustomParams.PARAM_KEY.EXTRA_QUERIES);
		// Never returns null: when there is no EXTRA_QUERIES entry the caller gets a new empty
		// Bundle, and changes made to it are not kept.
		return (value != null) ? value : new Bundle();
    }

    protected CompanionUtilInitialInfo getInitialInfo()          { return initialInfo.clone(); }

    public String  getRedirectUri(String packageName) {
    	String value = customParams.getStringParam(CompanionUtilAuthorizationCustomParams.PARAM_KEY.ADDITIONAL_REDIRECT_URI_PARAMS);
    	// The custom value is added as a query string: a configured URI U with custom value "a=1"
    	// becomes U + "?a=1"; with no custom value U is returned unchanged.
    	return (value != null) ? initialInfo.getRedirectUri(packageName) + "?" + value : initialInfo.getRedirectUri(packageName);
    }

    public String  getScope() {
    	String value = customParams.getStringParam(CompanionUtilAuthorizationCustomParams.PARAM_KEY.SCOPE);
    	// Reads the same SCOPE key as getAuthorizationScope, so one custom scope overrides both
    	// methods; without it, the configured scope is built together with the configured extra
    	// scope.
    	return (value != null) ? value : initialInfo.getScope(initialInfo.getAddScope());
    }

    protected int     getServer()                       { return initialInfo.getServer(); }
    protected String  getServerName()                   { return initialInfo.getServerName(getServer()); }

    public String  getServiceEntity() {
    	String value = customParams.getStringParam(CompanionUtilAuthorizationCustomParams.PARAM_KEY.SERVICE_ENTITY);
    	return (value != null) ? value : initialInfo.getServiceEntity();
    }
    
    protected boolean getSigninBackground()             { return initialInfo.getSigninBackground(); }
    protected boolean getSigninType()                   { return initialInfo.getSigninType(); }

    protected boolean hasAuthorizationData() {return (initialInfo.getAppServerClientId() != null) && !initialInfo.getAppServerClientId().isEmpty();}
    /**
     * The ID and the secret must both be non-null, but only one needs to be non-empty: an ID of ""
     * with a secret of "s" gives true, while both "" gives false.
     */
    protected boolean hasInitialData() { return (initialInfo.getClientId() != null) && (initialInfo.getClientSecret() != null) && (!initialInfo.getClientId().isEmpty() || !initialInfo.getClientSecret().isEmpty()); }

    public void addAuthorizationScope(String param)     { initialInfo.addAuthorizationScope(param); }

    public void setCustomParams(CompanionUtilAuthorizationCustomParams params) {
    	// Passes params into the existing object instead of replacing the field, so any reference
    	// obtained from getCustomParams stays current.
    	customParams.set(params);
    }

    protected void setInitialInfo (CompanionUtilInitialInfo param) {
        // Null installs a fresh default configuration, which keeps the field non-null for the
        // getters above.
        if (param == null) {
            initialInfo = new CompanionUtilInitialInfo();
        } else {
            initialInfo = param.clone(); 
        }
    }
    
    protected void setSigninBackground(boolean param)   { initialInfo.setSigninBackground(param); }
    protected void setSigninType(boolean param)         { initialInfo.setSigninType(param); }
    
    private CompanionUtilInitialInfo initialInfo = null;
    private CompanionUtilAuthorizationCustomParams customParams = null;

    private static CompanionUtilStoreInitialInfo instance = null;
    private CompanionUtilStoreInitialInfo() {clear();}
    
    /**
     * Returns an instance of CompanionUtilStoreInitialInfo.
     *
     * @return CompanionUtilStoreInitialInfo instance
     */
    public static CompanionUtilStoreInitialInfo getInstance() {
        if (instance == null) {
            instance = new CompanionUtilStoreInitialInfo();
        }
        return instance;
    }
}
