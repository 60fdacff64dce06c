/*
 * Stand-in for the sign-in client library (com.draratro.snei.np.android.sso.client), not the
 * library itself: only the members the project calls. A sign-in or authorization that needs the
 * user opens the app's BrowserActivity, which signs SsoStandIn's account in without a form; one
 * that may not show anything answers at once when an account is signed in, and with an "intent"
 * otherwise. Answers carry the bundle keys of AccountManager and of the library.
 */
package com.draratro.snei.np.android.sso.client;

import android.Manifest;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class SsoClientManager {

    /** Events given to OnExternalSsoEventListener. */
    public enum SsoEventType {
        ACCOUNT_SIGNED_OUT,
        INSTANCE_INVALIDATED
    }

    private static final long EXPIRES_IN_MS = 3600 * 1000L;
    private static final List<SsoClientManager> LIVE = new CopyOnWriteArrayList<SsoClientManager>();
    /** The request waiting for the browser screen (one at a time). */
    private static Pending sPending;

    private final Context mContext;
    private final SsoType mType;
    private final OnExternalSsoEventListener mListener;
    private final Handler mHandler;
    private volatile boolean mValid = true;
    private String mEnv;

    private SsoClientManager(Context context, SsoType type, OnExternalSsoEventListener listener, Handler handler) {
        mContext = context;
        mType = type;
        mListener = listener;
        mHandler = handler;
    }

    /**
     * @return a manager for the first usable spec; the sign-in service counts only when a trusted
     *         app is installed, and must then have the capability version asked for
     */
    public static SsoClientManager get(Context context, List<SsoSpec> specs, OnExternalSsoEventListener listener,
                                       Handler handler)
            throws InsufficientRuntimePermissionException, InvalidSsoTypeException, InsufficientApkCapabilityException {
        SsoType type = null;
        for (SsoSpec spec : specs != null ? specs : new ArrayList<SsoSpec>()) {
            if (spec.type != SsoType.SSO_SERVICE) {
                type = spec.type;
                break;
            }
            PackageInfo app = trustedServiceApp(context);
            if (app != null) {
                if (app.versionCode < spec.capabilityVersion) {
                    throw new InsufficientApkCapabilityException(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + app.packageName)));
                }
                type = SsoType.SSO_SERVICE;
                break;
            }
        }
        if (type == null) {
            throw new InvalidSsoTypeException("no usable SsoSpec");
        }
        List<String> revoked = new ArrayList<String>();
        for (String permission : permissionsOf(type)) {
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                revoked.add(permission);
            }
        }
        if (!revoked.isEmpty()) {
            throw new InsufficientRuntimePermissionException(revoked.toArray(new String[0]));
        }
        SsoClientManager manager = new SsoClientManager(context.getApplicationContext(), type, listener, handler);
        LIVE.add(manager);
        return manager;
    }

    public static SsoServiceInstallationStatus getSsoServiceInstallationStatus(Context context) {
        return trustedServiceApp(context) != null
                ? SsoServiceInstallationStatus.INSTALLED_AVAILABLE : SsoServiceInstallationStatus.NOT_INSTALLED;
    }

    /**
     * @param all true: for every listed spec; false: only for the specs usable on this device
     */
    public static Set<String> getRequiredRuntimePermissions(Context context, List<SsoSpec> specs, boolean all) {
        Set<String> permissions = new HashSet<String>();
        for (SsoSpec spec : specs) {
            if (all || spec.type != SsoType.SSO_SERVICE || trustedServiceApp(context) != null) {
                permissions.addAll(permissionsOf(spec.type));
            }
        }
        return permissions;
    }

    /** Forgets the signed-in account. */
    public static boolean clearSsoClientCache(Context context) {
        SsoStandIn.signOut();
        return true;
    }

    public AccountManagerFuture<Bundle> signIn(boolean forceAuth, Activity activity, String clientId,
            String clientSecret, String scope, String redirectUri, String serviceEntity, Bundle extraQueries,
            AccountManagerCallback<Bundle> callback, Handler handler) throws InvalidInstanceException {
        return request(activity, forceAuth, false, clientId, scope, callback, handler);
    }

    public AccountManagerFuture<Bundle> signInAsAnotherAccount(Activity activity, String clientId,
            String clientSecret, String scope, String redirectUri, String serviceEntity, Bundle extraQueries,
            AccountManagerCallback<Bundle> callback, Handler handler) throws InvalidInstanceException {
        return request(activity, true, false, clientId, scope, callback, handler);
    }

    public AccountManagerFuture<Bundle> authorize(Activity activity, String clientId, String scope,
            String redirectUri, String serviceEntity, Bundle extraQueries,
            AccountManagerCallback<Bundle> callback, Handler handler) throws InvalidInstanceException {
        return request(activity, false, true, clientId, scope, callback, handler);
    }

    public AccountManagerFuture<Bundle> authorizeAsAnotherAccount(Activity activity, String clientId, String scope,
            String redirectUri, String serviceEntity, Bundle extraQueries,
            AccountManagerCallback<Bundle> callback, Handler handler) throws InvalidInstanceException {
        return request(activity, true, true, clientId, scope, callback, handler);
    }

    public AccountManagerFuture<Boolean> signOut(Activity activity, String clientId, String redirectUri,
            AccountManagerCallback<Boolean> callback, Handler handler) throws InvalidInstanceException {
        checkValid();
        SsoStandIn.signOut();
        Future<Boolean> future = new Future<Boolean>(callback, handler);
        future.set(Boolean.TRUE);
        return future;
    }

    public boolean setEnv(String env) {
        mEnv = env;
        return env != null && !env.isEmpty();
    }

    public SsoType getSsoType() {
        return mType;
    }

    /** @return this device's id, made once and kept */
    public String getDuid() throws InvalidInstanceException {
        checkValid();
        SharedPreferences prefs = mContext.getSharedPreferences(SsoClientManager.class.getName(), Context.MODE_PRIVATE);
        String duid = prefs.getString("duid", null);
        if (duid == null) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            duid = SsoStandIn.hex(bytes);
            prefs.edit().putString("duid", duid).commit();
        }
        return duid;
    }

    public void dispose() {
        mValid = false;
        LIVE.remove(this);
    }

    private void checkValid() throws InvalidInstanceException {
        if (!mValid) {
            throw new InvalidInstanceException("instance is invalid");
        }
    }

    private AccountManagerFuture<Bundle> request(Activity activity, boolean form, boolean code, String clientId,
            String scope, AccountManagerCallback<Bundle> callback, Handler handler) throws InvalidInstanceException {
        checkValid();
        Future<Bundle> future = new Future<Bundle>(callback, handler);
        String[] account = SsoStandIn.signedIn();
        if (account != null && !form) {
            future.set(answer(account, code, clientId, scope));
        } else if (activity == null) {
            // the user must see a screen first
            Bundle bundle = new Bundle();
            bundle.putBoolean("booleanResult", false);
            bundle.putParcelable("intent", browserIntent(mContext));
            future.set(bundle);
        } else {
            synchronized (SsoClientManager.class) {
                if (sPending != null) {
                    sPending.future.cancel(true);
                }
                sPending = new Pending(future, code, clientId, scope);
            }
            activity.startActivity(browserIntent(activity));
        }
        return future;
    }

    private static Bundle answer(String[] account, boolean code, String clientId, String scope) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("booleanResult", true);
        bundle.putString("authAccount", account[1]);
        bundle.putString("accountType", SsoClientManager.class.getPackage().getName());
        bundle.putString("pl1", SsoStandIn.digest(account[0]));
        bundle.putLong("SRQ", System.currentTimeMillis() + EXPIRES_IN_MS);
        if (code) {
            bundle.putString("authtoken", SsoStandIn.issue(SsoStandIn.CODE, account, clientId, scope));
        } else {
            bundle.putString("authtoken", SsoStandIn.issue(SsoStandIn.ACCESS_TOKEN, account, clientId, scope));
            bundle.putString("V4e", SsoStandIn.issue(SsoStandIn.ID_TOKEN, account, clientId, scope));
        }
        return bundle;
    }

    /** The browser screen signs the account in and answers the waiting request. */
    static void completePending() {
        Pending pending = takePending();
        if (pending != null) {
            pending.future.set(answer(SsoStandIn.signIn(), pending.code, pending.clientId, pending.scope));
        }
    }

    /** The user left the browser screen. */
    static void cancelPending() {
        Pending pending = takePending();
        if (pending != null) {
            pending.future.cancel(true);
        }
    }

    private static synchronized Pending takePending() {
        Pending pending = sPending;
        sPending = null;
        return pending;
    }

    static void notifyEvent(final SsoEventType type, final Bundle extras) {
        for (final SsoClientManager manager : LIVE) {
            if (type == SsoEventType.INSTANCE_INVALIDATED) {
                manager.dispose();
            }
            if (manager.mListener != null) {
                handlerOf(manager.mHandler).post(new Runnable() {
                    @Override
                    public void run() {
                        manager.mListener.onExternalSsoEvent(type, extras);
                    }
                });
            }
        }
    }

    /** @return the app's own BrowserActivity (from its manifest), or BrowserActivity itself */
    private static Intent browserIntent(Context context) {
        Intent intent = new Intent(context, BrowserActivity.class);
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            for (ActivityInfo activity : info.activities != null ? info.activities : new ActivityInfo[0]) {
                try {
                    if (BrowserActivity.class.isAssignableFrom(Class.forName(activity.name, false,
                            context.getClassLoader()))) {
                        return intent.setClassName(context, activity.name);
                    }
                } catch (ClassNotFoundException e) {
                    // not one of ours
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // keep BrowserActivity
        }
        return intent;
    }

    private static Set<String> permissionsOf(SsoType type) {
        Set<String> permissions = new HashSet<String>();
        if (type == SsoType.SSO_SERVICE) {
            // the service app shares its account through AccountManager
            permissions.add(Manifest.permission.GET_ACCOUNTS);
        }
        return permissions;
    }

    /** @return the installed sign-in service app, if one of its signatures is trusted */
    private static PackageInfo trustedServiceApp(Context context) {
        SsoClientAttribute attribute = SsoClientConfiguration.getAttribute();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(attribute.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            Set<String> trusted = attribute.getSignatureFingerprintSet();
            for (Signature signature : info.signatures != null ? info.signatures : new Signature[0]) {
                if (trusted.contains(SsoStandIn.hex(MessageDigest.getInstance("SHA-1").digest(signature.toByteArray())))) {
                    return info;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // not installed
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return null;
    }

    private static Handler handlerOf(Handler handler) {
        return handler != null ? handler : new Handler(Looper.getMainLooper());
    }

    private static final class Pending {
        final Future<Bundle> future;
        final boolean code;
        final String clientId;
        final String scope;

        Pending(Future<Bundle> future, boolean code, String clientId, String scope) {
            this.future = future;
            this.code = code;
            this.clientId = clientId;
            this.scope = scope;
        }
    }

    /** AccountManager-style future: the callback runs on the handler (main thread if none) once done. */
    private static final class Future<V> implements AccountManagerFuture<V> {
        private final AccountManagerCallback<V> mCallback;
        private final Handler mHandler;
        private V mResult;
        private boolean mDone;
        private boolean mCancelled;

        Future(AccountManagerCallback<V> callback, Handler handler) {
            mCallback = callback;
            mHandler = handlerOf(handler);
        }

        void set(V result) {
            synchronized (this) {
                if (mDone) {
                    return;
                }
                mResult = result;
                mDone = true;
                notifyAll();
            }
            done();
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            synchronized (this) {
                if (mDone) {
                    return false;
                }
                mCancelled = true;
                mDone = true;
                notifyAll();
            }
            done();
            return true;
        }

        private void done() {
            if (mCallback != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.run(Future.this);
                    }
                });
            }
        }

        @Override
        public synchronized boolean isCancelled() {
            return mCancelled;
        }

        @Override
        public synchronized boolean isDone() {
            return mDone;
        }

        @Override
        public V getResult() throws OperationCanceledException, IOException, AuthenticatorException {
            return getResult(0, null);
        }

        @Override
        public synchronized V getResult(long timeout, TimeUnit unit)
                throws OperationCanceledException, IOException, AuthenticatorException {
            long end = unit != null ? System.currentTimeMillis() + unit.toMillis(timeout) : 0;
            while (!mDone) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    throw new IllegalStateException("calling this from your main thread can lead to deadlock");
                }
                long wait = unit != null ? end - System.currentTimeMillis() : 0;
                if (unit != null && wait <= 0) {
                    throw new OperationCanceledException("timed out");
                }
                try {
                    wait(wait);
                } catch (InterruptedException e) {
                    throw new OperationCanceledException(e);
                }
            }
            if (mCancelled) {
                throw new OperationCanceledException();
            }
            return mResult;
        }
    }
}
