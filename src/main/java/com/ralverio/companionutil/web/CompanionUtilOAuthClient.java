package com.ralverio.companionutil.web;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.ralverio.companionutil.CompanionUtilAuthorizationCustomParams;
import com.ralverio.companionutil.CompanionUtilAuthorizeExceptionCallback;
import com.ralverio.companionutil.CompanionUtilCoordinationAppUnsupportedException;
import com.ralverio.companionutil.CompanionUtilInsufficientPermissionException;
import com.ralverio.companionutil.CompanionUtilLogUtil;
import com.ralverio.companionutil.CompanionUtilNpConfig;
import com.ralverio.companionutil.CompanionUtilRuntimePermissionUtils;
import com.ralverio.companionutil.CompanionUtilSigninExceptionCallback;
import com.ralverio.companionutil.CompanionUtilStoreInitialInfo;
import com.draratro.snei.np.android.sso.client.InsufficientApkCapabilityException;
import com.draratro.snei.np.android.sso.client.InsufficientRuntimePermissionException;
import com.draratro.snei.np.android.sso.client.InvalidInstanceException;
import com.draratro.snei.np.android.sso.client.InvalidSsoTypeException;
import com.draratro.snei.np.android.sso.client.OnExternalSsoEventListener;
import com.draratro.snei.np.android.sso.client.SsoClientManager;
import com.draratro.snei.np.android.sso.client.SsoServiceInstallationStatus;
import com.draratro.snei.np.android.sso.client.SsoSpec;
import com.draratro.snei.np.android.sso.client.SsoType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Wrapper around SsoClientManager for sign-in, sign-out and authorization.
 */
public enum CompanionUtilOAuthClient {
    /**
     * Single instance. The manager, the pending future and the values loaded by setup are shared
     * by every caller.
     */
    INSTANCE;

    private final static String TAG = CompanionUtilOAuthClient.class.getSimpleName();
    private Activity mActivity;

    private static final String PREFERENCES = "com.ralverio.companionutil.web.CompanionUtilOAuthClient";
    private static final String PROPERTY_DIGEST = "digest";

    private SsoClientManager mSsoClientManager;
    private AccountManagerFuture<Bundle> mFuture = null;
    private Initialize mInitialize;

    private String mNpName;
    private String mRedirectUri;
    private String mSigninScope;
    private String mAuthorizeScope;
    private String mServiceEntity;
    private Bundle mExtraQueries;

    public static final int USE_SSO_TYPE_WEB_BROWSER = 0;
    public static final int USE_SSO_TYPE_SSO_SERVICE = 1;
    public static final int USE_SSO_TYPE_INAPP_WEBVIEW = 2;
    public static final int USE_SSO_TYPE_SSO_SERVICE_INAPP_WEBVIEW = 3;

    public static final int CAPABILITY_VERSION_ANY = 0;
    public static final int CAPABILITY_VERSION_AUTHORIZE = 2;

    private static List<SsoSpec> getUseSsoSpec(int useSsoTypes)
    {
        return getUseSsoSpec(useSsoTypes, CAPABILITY_VERSION_ANY);
    }

    /**
     * List order follows the constant: SSO service first, then the in-app WebView, then the web
     * browser. For example, 3 gives [SSO_SERVICE, INAPP_WEBVIEW, WEB_BROWSER], and 1 gives
     * [SSO_SERVICE, WEB_BROWSER]. Every entry carries the same capabilityVersion.
     */
    private static List<SsoSpec> getUseSsoSpec(int useSsoTypes, int capabilityVersion) {
        List<SsoSpec> ssoSpecList = new ArrayList<>();

        switch (useSsoTypes) {
            case USE_SSO_TYPE_WEB_BROWSER:
                ssoSpecList.add(new SsoSpec(SsoType.WEB_BROWSER, capabilityVersion));
                break;
            case USE_SSO_TYPE_SSO_SERVICE:
                ssoSpecList.add(new SsoSpec(SsoType.SSO_SERVICE, capabilityVersion));
                ssoSpecList.add(new SsoSpec(SsoType.WEB_BROWSER, capabilityVersion));
                break;
            case USE_SSO_TYPE_INAPP_WEBVIEW:
                ssoSpecList.add(new SsoSpec(SsoType.INAPP_WEBVIEW, capabilityVersion));
                break;
            case USE_SSO_TYPE_SSO_SERVICE_INAPP_WEBVIEW:
                ssoSpecList.add(new SsoSpec(SsoType.SSO_SERVICE, capabilityVersion));
                ssoSpecList.add(new SsoSpec(SsoType.INAPP_WEBVIEW, capabilityVersion));
                ssoSpecList.add(new SsoSpec(SsoType.WEB_BROWSER, capabilityVersion));
                break;
            // Any value outside 0 to 3 falls back to the web browser only.
            default:
                ssoSpecList.add(new SsoSpec(SsoType.WEB_BROWSER, capabilityVersion));
                break;
        }

        return ssoSpecList;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static boolean isMatchDigest(Context context, String digest) {
        boolean ret;
        final String lastDigest = getPreferences(context).getString(PROPERTY_DIGEST, "");
        // If either side is null or empty, the digest counts as matching. This covers the value
        // written by clearDigest: after clearing, any digest passes.
        if(digest == null || digest.isEmpty() || lastDigest == null || lastDigest.isEmpty()){
            //警告を出さずtrueとする。
            ret = true;
        }else{
            ret = digest.equals(lastDigest);
        }
        CompanionUtilLogUtil.d(TAG, "[ret]"+ ret + "[last]" + lastDigest + "[now]" + digest);
        return ret;
    }

    public static void clearDigest(Context context) {
        setDigest(context, "");
    }

    public static void setDigest(Context context, String digest) {
        final SharedPreferences prefs = getPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_DIGEST, digest);
        // apply() writes asynchronously, but a read through the same SharedPreferences in this
        // process sees the new value immediately.
        editor.apply();
    }

    public boolean isInitialized()
    {
        // Both are needed: the manager alone can be rebuilt only from the values kept in
        // mInitialize.
        return mSsoClientManager != null && mInitialize != null;
    }

    /**
     * initialize
     *
     * @param context current context.
     * @param listener to take external SSO event.
     * @param handler Handler to receive messages.
     * @param useSsoTypes use SsoSpec
     */
    public void initialize(final Context context, final OnExternalSsoEventListener listener,
                           final Handler handler, int useSsoTypes) {
        CompanionUtilLogUtil.i(TAG, "initialize");

        // Stored before SsoClientManager.get, so that updateInstance and setup can retry after a
        // failed get. Failures here are only logged, and isInitialized() stays false until a
        // manager exists.
        mInitialize = new Initialize(context, listener, handler, useSsoTypes);
        try {
            mSsoClientManager = SsoClientManager.get(context,
                    mInitialize.getUseSsoSpec(), listener, handler);
        } catch (InsufficientRuntimePermissionException e) {
            CompanionUtilLogUtil.e(TAG, "InsufficientRuntimePermissionException:" +
                    Arrays.toString(e.getRevokedPermissions()));
        } catch (InvalidSsoTypeException e) {
            CompanionUtilLogUtil.e(TAG, "InvalidSsoTypeException");
        } catch (InsufficientApkCapabilityException e) {
            CompanionUtilLogUtil.e(TAG, "InsufficientApkCapabilityException");
        } catch (SecurityException e) {
            CompanionUtilLogUtil.e(TAG, "SecurityException");
        } catch (Exception e) {
            CompanionUtilLogUtil.e(TAG,e.getClass() + ":" + e.getMessage());
        }
    }

    /**
     * Switch the SSO types and recreate the SsoClientManager when they change.
     *
     * @param useSsoTypes use SsoSpec
     */
    public void changeSsoTypes(int useSsoTypes)
    {
        CompanionUtilLogUtil.i(TAG, "changeSsoTypes");

        if(mInitialize != null) {
            try {
                // Nothing happens when the type is unchanged or initialize was never called.
                if (mInitialize.useSsoTypes != useSsoTypes) {
                    // The new type is stored before the manager is recreated. A later
                    // updateInstance or setup therefore uses it even if the get below throws.
                    mInitialize.setUseSsoTypes(useSsoTypes);
                    if(mSsoClientManager != null) {
                        mSsoClientManager.dispose();
                        // The old future is dropped without being cancelled. Call cancel() first
                        // if it must be stopped.
                        mFuture = null;
                    }
                    mSsoClientManager = SsoClientManager.get(mInitialize.context,
                            mInitialize.getUseSsoSpec(), mInitialize.listener, mInitialize.handler);
                }
            } catch (InsufficientRuntimePermissionException e) {
                CompanionUtilLogUtil.e(TAG, "InsufficientRuntimePermissionException:" +
                        Arrays.toString(e.getRevokedPermissions()));
            } catch (InvalidSsoTypeException e) {
                CompanionUtilLogUtil.e(TAG, "InvalidSsoTypeException");
            } catch (InsufficientApkCapabilityException e) {
                CompanionUtilLogUtil.e(TAG, "InsufficientApkCapabilityException");
            } catch (SecurityException e) {
                CompanionUtilLogUtil.e(TAG, "SecurityException");
            } catch (Exception e) {
                CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
            }
        }
    }

    /**
     * Recreate the SsoClientManager from the stored initialization values.
     *
     * ※This does not execute SetUp.
     */
    public void updateInstance()
    {
        CompanionUtilLogUtil.i(TAG, "updateInstance");

        if(mInitialize != null) {
            // Drops the reference without disposing the previous manager. Failures are only
            // logged, and the reference then stays null, so a retry never reuses an invalid one.
            mSsoClientManager = null;
            try {
                mSsoClientManager = SsoClientManager.get(mInitialize.context,
                        mInitialize.getUseSsoSpec(), mInitialize.listener, mInitialize.handler);
            } catch (InsufficientRuntimePermissionException e) {
                CompanionUtilLogUtil.e(TAG, "InsufficientRuntimePermissionException:" +
                        Arrays.toString(e.getRevokedPermissions()));
            } catch (InvalidSsoTypeException e) {
                CompanionUtilLogUtil.e(TAG, "InvalidSsoTypeException");
            } catch (InsufficientApkCapabilityException e) {
                CompanionUtilLogUtil.e(TAG, "InsufficientApkCapabilityException");
            } catch (SecurityException e) {
                CompanionUtilLogUtil.e(TAG, "SecurityException");
            } catch (Exception e) {
                CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
            }
        }
    }

    /**
     * Cancel the pending SSO task.
     */
    public void cancel()
    {
        // Does nothing while there is no manager or no pending future. Every sign-in and authorize
        // call runs this first, so at most one of their futures is tracked at a time.
        if (mSsoClientManager != null && mFuture != null) {
            try {
                if (!mFuture.isDone() && !mFuture.isCancelled()) {
                    mFuture.cancel(true);
                }
            } finally {
                // Cleared in finally so that the reference is dropped even if cancel throws.
                mFuture = null;
            }
        }
    }

    /**
     * Terminate SSO Task
     */
    public void terminate()
    {
        // Does nothing while there is no manager. mInitialize is kept, so a later setup can
        // recreate the manager through updateInstance.
        if (mSsoClientManager != null) {
            getSsoClientManager().dispose();
            mActivity = null;
            mFuture = null;
            mSsoClientManager = null;
        }
    }

    /**
     * Set up NpName,redirectUri,scope,serviceEntity,extraQueries
     *
     * @param activity Activity context.
     */
    public void setup(Activity activity) {
        // A missing manager is recreated from the initialize values. If that also fails, none of
        // the fields below are updated, and they keep the values from the previous setup.
        if(mSsoClientManager == null) updateInstance();
        if(mSsoClientManager != null) {
            mActivity = activity;
            CompanionUtilStoreInitialInfo initial = CompanionUtilStoreInitialInfo.getInstance();
            mNpName = new CompanionUtilNpConfig().getNpName(mActivity);
            mRedirectUri = initial.getRedirectUri(mActivity.getPackageName());
            mSigninScope = initial.getScope();
            mAuthorizeScope = initial.getAuthorizationScope();
            mServiceEntity = initial.getServiceEntity();
            // Must follow the mNpName assignment, because setEnv sends that value.
            setEnv();
            // Runs last, because the default queries depend on the manager's current SsoType.
            setExtraQueries(activity);
        }
    }

    /**
     * Get SsoClientManager
     *
     * @return SsoClientManager current SsoClientManager.
     */
    public SsoClientManager getSsoClientManager() {
        // All SSO calls go through here, so any call made before a successful initialize or after
        // terminate throws IllegalStateException.
        if (mSsoClientManager == null) {
            throw new IllegalStateException("mNpAccountManager is null");
        }
        return mSsoClientManager;
    }

    /**
     * Start signin activity to get bundle result.
     *
     * @param clientId Client ID.
     * @param clientSecret Client secret.
     * @param forceAuth Force authorization.
     * @param callback Pass the result.
     * @param exceptionCallback Pass the exception information.
     */
    public void signin(String clientId, String clientSecret, boolean forceAuth,
                       AccountManagerCallback<Bundle> callback,
                       CompanionUtilSigninExceptionCallback exceptionCallback) {
        try {
            checkPermissions();
            cancel();
            // Sign-in uses mSigninScope, while the authorize methods use mAuthorizeScope. Both are
            // loaded by setup.
            mFuture = getSsoClientManager().signIn(
                    forceAuth,  // Force authorization
                    mActivity,  // activity
                    clientId,   // clientId
                    clientSecret,   // clientSecret
                    mSigninScope,   // scope
                    mRedirectUri,   // redirectUri
                    mServiceEntity, // service entity
                    mExtraQueries,
                    callback,       // AccountManagerCallback<Bundle>
                    null            // Optional Handler (can be null)
            );
        } catch (InvalidInstanceException e) {
            CompanionUtilLogUtil.w(TAG,e.getClass() + ":" + e.getMessage());
            updateInstance();                   // Instance resetting
            // On InvalidInstanceException the manager is rebuilt from the values stored by
            // initialize and the same call is repeated with the same arguments. Every public SSO
            // method below follows this pattern. Any other exception, including
            // IllegalStateException from getSsoClientManager and SecurityException from
            // checkPermissions, is logged and handed to exceptionCallback.
            signin(clientId,clientSecret,forceAuth,callback,exceptionCallback); //Retry
        } catch (Exception e) {
            CompanionUtilLogUtil.e(TAG,e.getClass() + ":" + e.getMessage());
            exceptionCallback.callbackCall(e);
        }
    }

    /**
     *
     * @param clientId Client ID.
     * @param clientSecret Client secret.
     * @param callback Pass the result.
     * @param exceptionCallback Pass the exception information.
     */
    public void signin(String clientId, String clientSecret, AccountManagerCallback<Bundle> callback,
                       CompanionUtilSigninExceptionCallback exceptionCallback) {
        signin(clientId,clientSecret,false,callback,exceptionCallback);
    }

    /**
     * Start signin process to get bundle result.
     *
     * @param clientId Client ID.
     * @param clientSecret Client secret.
     * @param forceAuth Force authorization.
     * @param callback Pass the result.
     * @param exceptionCallback Pass the exception information.
     */
    public void signinWithNoDisplay(String clientId, String clientSecret, boolean forceAuth,
                                    AccountManagerCallback<Bundle> callback,
                                    CompanionUtilSigninExceptionCallback exceptionCallback) {
        try {
            checkPermissions();
            cancel();
            // A null activity is passed, so no UI is shown. Otherwise this matches signin.
            mFuture = getSsoClientManager().signIn(
                    forceAuth,              // Force authorization
                    null,                   // No display
                    clientId,               // clientId
                    clientSecret,           // clientSecret
                    mSigninScope,           // scope
                    mRedirectUri,           // redirectUri
                    mServiceEntity,         // service entity
                    mExtraQueries,          // extraQueries
                    callback,               // AccountManagerCallback<Bundle>
                    null                    // Optional Handler (can be null)
            );
        } catch (InvalidInstanceException e) {
            CompanionUtilLogUtil.w(TAG,e.getClass() + ":" + e.getMessage());
            updateInstance();                   // Instance resetting
            signinWithNoDisplay(clientId,clientSecret,forceAuth,callback,exceptionCallback); //Retry
        } catch (Exception e) {
            CompanionUtilLogUtil.e(TAG,e.getClass() + ":" + e.getMessage());
            exceptionCallback.callbackCall(e);
        }
    }

    /**
     * Start signinWithNoDisplay activity to get bundle result.
     *
     * @param clientId Client ID.
     * @param clientSecret Client secret.
     * @param callback Pass the result.
     * @param exceptionCallback Pass the exception information.
     */
    public void signinWithNoDisplay(String clientId, String clientSecret,AccountManagerCallback<Bundle> callback,
                                    CompanionUtilSigninExceptionCallback exceptionCallback) {
        signinWithNoDisplay(clientId,clientSecret,false,callback,exceptionCallback);
    }

    /**
     * Start signinWithAnotherUser activity to get bundle result.
     *
     * @param clientId Client ID.
     * @param clientSecret Client secret.
     * @param callback Pass the result.
     * @param exceptionCallback Pass the exception information.
     */
    public void signinWithAnotherUser(String clientId, String clientSecret,
                                      AccountManagerCallback<Bundle> callback,
                                      CompanionUtilSigninExceptionCallback exceptionCallback) {
        try {
            checkPermissions();
            cancel();
            //For Double Signin
            signoutInternal(clientId);

            mFuture = getSsoClientManager().signInAsAnotherAccount(
                    mActivity,          // Activity
                    clientId,           // clientId
                    clientSecret,       // clientSecret
                    mSigninScope,       // scope
                    mRedirectUri,       // redirectUri
                    mServiceEntity,     // service entity
                    mExtraQueries,      // extraQueries
                    callback,           // AccountManagerCallback<Bundle>
                    null                // Optional Handler (can be null)
            );
        } catch (InvalidInstanceException e) {
            CompanionUtilLogUtil.w(TAG,e.getClass() + ":" + e.getMessage());
            updateInstance();                   // Instance resetting
            signinWithAnotherUser(clientId,clientSecret,callback,exceptionCallback); //Retry
        } catch (Exception e) {
            CompanionUtilLogUtil.e(TAG,e.getClass() + ":" + e.getMessage());
            exceptionCallback.callbackCall(e);
        }
    }

    /**
     * Start signout activity to get bundle result.
     *
     * @param clientId Client ID.
     * @param callback  Pass the result.
     * @param exceptionCallback Pass the exception information.
     */
    public void signout(String clientId, AccountManagerCallback<Boolean> callback,
                        CompanionUtilSigninExceptionCallback exceptionCallback) {
        try {
            checkPermissions();
            cancel();
            // The future returned by signOut is not stored in mFuture, so cancel() never affects a
            // sign-out.
            getSsoClientManager().signOut(
                    mActivity,              // Activity
                    clientId,               // clientId
                    mRedirectUri,           // redirectUri
                    callback,               // AccountManagerCallback<Boolean>
                    null                    // Optional Handler (can be null)
            );
        } catch (InvalidInstanceException e) {
            CompanionUtilLogUtil.w(TAG,e.getClass() + ":" + e.getMessage());
            updateInstance();                   // Instance resetting
            signout(clientId,callback,exceptionCallback); //Retry
        } catch (Exception e) {
            CompanionUtilLogUtil.e(TAG,e.getClass() + ":" + e.getMessage());
            // Unlike the sign-in and authorize methods, exceptionCallback may be null here.
            if(exceptionCallback != null) exceptionCallback.callbackCall(e);
        }
    }

    /**
     * Sign out without display, logging the result.
     *
     * @param clientId Client ID.
     */
    private void signoutInternal(String clientId) {
        try {
            getSsoClientManager().signOut(
                    null,           // No display
                    clientId,       // clientId
                    mRedirectUri,   // redirectUri
                    new AccountManagerCallback<Boolean>() {
                        @Override
                        public void run(AccountManagerFuture<Boolean> future) {
                            try {
                                CompanionUtilLogUtil.d(TAG, "SignOut result:" + future.getResult());
                            } catch (OperationCanceledException e) {
                                CompanionUtilLogUtil.e(TAG,e.getClass() + ":" + e.getMessage());
                            } catch (AuthenticatorException e) {
                                CompanionUtilLogUtil.e(TAG,e.getClass() + ":" + e.getMessage());
                            } catch (IOException e) {
                                CompanionUtilLogUtil.e(TAG,e.getClass() + ":" + e.getMessage());
                            }
                        }
                    }, null);

        } catch (InvalidInstanceException e) {
            CompanionUtilLogUtil.w(TAG,e.getClass() + ":" + e.getMessage());
            updateInstance();                   // Instance resetting
            signoutInternal(clientId); //Retry
        }catch (Exception e) {
            CompanionUtilLogUtil.e(TAG,e.getClass() + ":" + e.getMessage());
        }
    }

    /**
     * Check capability version
     *
     * @param context Current context.
     * @param checkCapabilityVersion Capability.
     * @throws CompanionUtilCoordinationAppUnsupportedException
     */
    public void isSupportedCapabilityVersion(Context context, int checkCapabilityVersion)
        throws CompanionUtilCoordinationAppUnsupportedException
    {
        try {
            // A manager is probed only when the service reports INSTALLED_AVAILABLE. Otherwise the
            // method returns normally.
            final SsoServiceInstallationStatus status = SsoClientManager.getSsoServiceInstallationStatus(context);
            if (status == SsoServiceInstallationStatus.INSTALLED_AVAILABLE) {
                // The temporary manager uses the SSO service list at the requested capability
                // version. It is independent of mSsoClientManager and is disposed right away.
                final SsoClientManager ssoClientManager = SsoClientManager.get(context,
                        getUseSsoSpec(USE_SSO_TYPE_SSO_SERVICE, checkCapabilityVersion), null, null);
                ssoClientManager.dispose();
            }
        } catch (InsufficientApkCapabilityException e) {
            // This is the only way a caller learns that the version is not supported. Every other
            // failure is logged and swallowed, so a normal return does not prove support.
            throw new CompanionUtilCoordinationAppUnsupportedException(e.getIntent());
        } catch (Exception e) {
            CompanionUtilLogUtil.e(TAG,e.getClass() + ":" + e.getMessage());
        }
    }

    /**
     * Start authorization to get bundle result.
     *
     * @param clientId Client ID.
     * @param callback Pass the result.
     * @param exceptionCallback Pass the exception information.
     */
    public void authorize(String clientId, AccountManagerCallback<Bundle> callback,
                          CompanionUtilAuthorizeExceptionCallback exceptionCallback)
    {
        try {
            checkPermissions();
            cancel();
            mFuture = getSsoClientManager().authorize(
                    mActivity,          // Activity
                    clientId,           // clientId
                    mAuthorizeScope,    // scope
                    mRedirectUri,       // redirectUri
                    mServiceEntity,     // service entity
                    mExtraQueries,      // extraQueries
                    callback,           // AccountManagerCallback<Bundle>
                    null                // Optional Handler (can be null)
            );
        } catch (InvalidInstanceException e) {
            CompanionUtilLogUtil.w(TAG, e.getClass() + ":" + e.getMessage());
            updateInstance();                   // Instance resetting
            authorize(clientId,callback,exceptionCallback); //Retry
        } catch (Exception e) {
            CompanionUtilLogUtil.e(TAG,e.getClass() + ":" + e.getMessage());
            exceptionCallback.callbackCall(e);
        }
    }

    /**
     * Start authorization without display to get bundle result.
     *
     * @param clientId Client ID.
     * @param callback Pass the result.
     * @param exceptionCallback Pass the exception information.
     */
    public void authorizeWithNoDisplay(String clientId, AccountManagerCallback<Bundle> callback,
                                       CompanionUtilAuthorizeExceptionCallback exceptionCallback)
    {
        try {
            checkPermissions();
            cancel();
            // Same as authorize, but with a null activity so no UI is shown.
            mFuture = getSsoClientManager().authorize(
                    null,               // No display
                    clientId,           // clientId
                    mAuthorizeScope,    // scope
                    mRedirectUri,       // redirectUri
                    mServiceEntity,     // service entity
                    mExtraQueries,      // extraQueries
                    callback,           // AccountManagerCallback<Bundle>
                    null                // Optional Handler (can be null)
            );
        } catch (InvalidInstanceException e) {
            CompanionUtilLogUtil.w(TAG, e.getClass() + ":" + e.getMessage());
            updateInstance();                   // Instance resetting
            authorizeWithNoDisplay(clientId,callback,exceptionCallback); //Retry
        } catch (Exception e) {
            CompanionUtilLogUtil.e(TAG,e.getClass() + ":" + e.getMessage());
            exceptionCallback.callbackCall(e);
        }
    }

    /**
     * Start authorization as another account to get bundle result.
     *
     * @param clientId Client ID.
     * @param callback Pass the result.
     * @param exceptionCallback Pass the exception information.
     */
    public void authorizeWithAnotherUser(String clientId,
                                         AccountManagerCallback<Bundle> callback,
                                         CompanionUtilAuthorizeExceptionCallback exceptionCallback)
    {
        try {
            checkPermissions();
            cancel();
            //For Double Signin
            signoutInternal(clientId);

            mFuture = getSsoClientManager().authorizeAsAnotherAccount(
                    mActivity,          // Activity
                    clientId,           // clientId
                    mAuthorizeScope,    // scope
                    mRedirectUri,       // redirectUri
                    mServiceEntity,     // service entity
                    mExtraQueries,      // extraQueries
                    callback,           // AccountManagerCallback<Bundle>
                    null                // Optional Handler (can be null)
            );
        } catch (InvalidInstanceException e) {
            CompanionUtilLogUtil.w(TAG, e.getClass() + ":" + e.getMessage());
            updateInstance();                   // Instance resetting
            authorizeWithAnotherUser(clientId,callback,exceptionCallback); //Retry
        } catch (Exception e) {
            CompanionUtilLogUtil.e(TAG,e.getClass() + ":" + e.getMessage());
            exceptionCallback.callbackCall(e);
        }
    }

    /**
     * Clear SSO Client Cache
     *
     * @param context The application context from which you are sending Intent.
     * @return {@code true} if the cache was cleaned.
     */
    public static boolean clearSsoClientCache(Context context) {
        return SsoClientManager.clearSsoClientCache(context);
    }

    /**
     * Get SsoType that is currently connected.
     *
     * @return SsoType that is currently connected.
     */
    public SsoType getSsoType() {
        // Reports WEB_BROWSER while no manager exists, for example before initialize or after
        // terminate.
        return mSsoClientManager != null ? getSsoClientManager().getSsoType(): SsoType.WEB_BROWSER;
    }

    /**
     * Get required Permissions, to access Sony Single Sign On provider.
     *
     * @param context The application context from which you are sending Intent.
     * @return Required runtime permissions.
     */
    public Set<String> getRequiredRuntimePermissions(Context context)
    {
        // Always computed for the SSO-service list (service and web browser), whatever type was
        // passed to initialize.
        return SsoClientManager.getRequiredRuntimePermissions(context, getUseSsoSpec(USE_SSO_TYPE_SSO_SERVICE), false);
    }

    /**
     * Get Duid
     *
     * @param context The application context from which you are sending Intent.
     * @return Duid
     * @throws CompanionUtilInsufficientPermissionException Permissions was not sufficient.
     */
    public String getDuid(final Context context) throws CompanionUtilInsufficientPermissionException
    {
        String duid = null;
        try {

            // Uses a temporary manager that is separate from mSsoClientManager, and disposes it
            // even when reading the id throws. Only a missing runtime permission reaches the
            // caller. Any other failure is logged, and null is returned.
            final SsoClientManager ssoClientManager = SsoClientManager.get(context,
                    getUseSsoSpec(USE_SSO_TYPE_SSO_SERVICE), null, null);
            try {
                duid = ssoClientManager.getDuid();
            } finally {
                ssoClientManager.dispose();
            }

        } catch (InsufficientRuntimePermissionException e) {
            CompanionUtilLogUtil.e(TAG, "InsufficientRuntimePermissionException:" +
                    Arrays.toString(e.getRevokedPermissions()));
            throw new CompanionUtilInsufficientPermissionException(e.getRevokedPermissions());
        } catch (Exception e) {
            CompanionUtilLogUtil.e(TAG,e.getClass() + ":" + e.getMessage());
        }

        return duid;
    }

    /**
     * Check that the response bundle carries a digest value
     *
     * @param bundle Response bundle
     * @return {@code true} if the digest exists
     */
    public static boolean verifyResponseBundle(final Bundle bundle) {
        boolean result = false;

        // Only checks that the "pl1" string is present. It is not compared with the stored digest;
        // isMatchDigest does that.
        if (bundle != null) {
            final String digest = bundle.getString("pl1", null);
            if (digest != null)
                result = true;
        }

        return result;
    }

    /**
     * Set the NP environment
     */
    private void setEnv() {
        if (mSsoClientManager != null) {
            // A false result is only logged, and setup continues.
            if (!getSsoClientManager().setEnv(mNpName)) {
                CompanionUtilLogUtil.e(TAG, "setEnv is failed:" + mNpName);
            }
        }
    }

    /**
     * Check required Permissions
     *
     * @exception SecurityException if the permission check fails.
     */
    private void checkPermissions() {
        if (mSsoClientManager == null) {
            if(mInitialize != null && mInitialize.context != null) {
                // The check runs only while there is no manager and initialize has supplied a
                // context. It throws when a permission of the required set is not granted.
                if (!CompanionUtilRuntimePermissionUtils.checkSelfPermissions(mInitialize.context,
                        getRequiredRuntimePermissions(mInitialize.context))) {
                    throw new SecurityException("Need permissions");
                }
            }
        }
    }

    private void setExtraQueries(Context context) {
        // The stored extra queries become the base bundle, and the setters below add to it.
        mExtraQueries = CompanionUtilStoreInitialInfo.getInstance().getExtraQueries();
        setAuthorizeExtraQueries(context);
        setTokenExtraQueries(context);
        setDuidExtraQueries(context);
        setPlatformPrivacyWs1ExtraQueries(context);
    }

    private void setAuthorizeExtraQueries(Context context) {
        Bundle authorizeQueryExtras = new Bundle();

        // These three entries are added only for the web-browser SSO type. smcid is "app:"
        // followed by the package name.
        if (mSsoClientManager.getSsoType() == SsoType.WEB_BROWSER) {
            authorizeQueryExtras.putString("ui", "pr");
            authorizeQueryExtras.putString("service_logo", "ps");
            authorizeQueryExtras.putString("smcid", "app:" + context.getPackageName());
        }

        authorizeQueryExtras.putString("noEVBlock", "true");

        // Values supplied by the client override the defaults above
        Bundle clientExtras = mExtraQueries.getBundle("3OC");
        if (clientExtras != null) {
            authorizeQueryExtras.putAll(clientExtras);
        }

        // Written back under the same key, replacing the client's bundle with the merged one.
        // mExtraQueries is dereferenced here, so getExtraQueries must return a Bundle.
        mExtraQueries.putBundle("3OC", authorizeQueryExtras);
    }

    private void setTokenExtraQueries(Context context) {
    }

    private void setDuidExtraQueries(Context context) {
    }
    
    /**
     * Writes into the store's custom params each time setup runs. It does not touch mExtraQueries.
     */
    private void setPlatformPrivacyWs1ExtraQueries(Context context) {
        CompanionUtilAuthorizationCustomParams customParam = new CompanionUtilAuthorizationCustomParams();
        Bundle extraParam = new Bundle();
        extraParam.putString("PlatformPrivacyWs1", "minimal"); // key and value
        customParam.setParam(CompanionUtilAuthorizationCustomParams.PARAM_KEY.EXTRA_QUERIES, extraParam);
        CompanionUtilStoreInitialInfo init = CompanionUtilStoreInitialInfo.getInstance();
        init.setCustomParams(customParam);
    }

    /**
     * Keeps the arguments of initialize so that the manager can be rebuilt after dispose or
     * InvalidInstanceException. Only useSsoTypes changes afterwards.
     */
    private static class Initialize {
        public Context context;
        public OnExternalSsoEventListener listener;
        public Handler handler;
        public int useSsoTypes;

        public Initialize(Context context, OnExternalSsoEventListener listener, Handler handler,
                          int useSsoTypes) {
            this.context = context;
            this.listener = listener;
            this.handler = handler;
            this.useSsoTypes = useSsoTypes;
        }

        public void setUseSsoTypes(int useSsoTypes) {
            this.useSsoTypes = useSsoTypes;
        }

        public List<SsoSpec> getUseSsoSpec() {
            // Uses CAPABILITY_VERSION_ANY. Only isSupportedCapabilityVersion asks for a specific
            // version.
            return CompanionUtilOAuthClient.getUseSsoSpec(useSsoTypes);
        }
    }
}
