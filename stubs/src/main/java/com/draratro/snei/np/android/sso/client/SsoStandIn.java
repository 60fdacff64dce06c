/*
 * Stand-in for the sign-in client library (com.draratro.snei.np.android.sso.client), not the
 * library itself: the sign-in side it talks to. It holds the account that a sign-in picks (no
 * form is shown), the account signed in now, and every token and code issued, so that the
 * account web service stand-in can check them with lookup(). Tests drive it from here.
 */
package com.draratro.snei.np.android.sso.client;

import android.os.Bundle;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SsoStandIn {

    public static final String ACCESS_TOKEN = "access_token";
    public static final String ID_TOKEN = "id_token";
    public static final String CODE = "code";

    /** What a token or code was issued for. */
    public static final class Grant {
        public final String kind;
        public final String accountId;
        public final String onlineId;
        public final String clientId;
        public final String scope;

        Grant(String kind, String[] account, String clientId, String scope) {
            this.kind = kind;
            this.accountId = account[0];
            this.onlineId = account[1];
            this.clientId = clientId;
            this.scope = scope;
        }
    }

    private static final String[] DEFAULT_ACCOUNT = {"1000000000000000001", "StandInUser"};
    private static final Map<String, Grant> GRANTS = new ConcurrentHashMap<String, Grant>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static volatile String[] sAccount = DEFAULT_ACCOUNT;
    private static volatile String[] sSignedIn;

    private SsoStandIn() {}

    /** @return what the token or code was issued for; null if never issued here, or revoked */
    public static Grant lookup(String token) {
        return token == null ? null : GRANTS.get(token);
    }

    public static void revoke(String token) {
        GRANTS.remove(token);
    }

    /** Sets the account {accountId, onlineId} that the next sign-in picks. */
    public static void setAccount(String accountId, String onlineId) {
        sAccount = new String[] {accountId, onlineId};
    }

    /** The account is signed out elsewhere: live managers' listeners get ACCOUNT_SIGNED_OUT. */
    public static void signOutExternally() {
        String[] account = sSignedIn;
        sSignedIn = null;
        SsoClientManager.notifyEvent(SsoClientManager.SsoEventType.ACCOUNT_SIGNED_OUT, eventExtras(account));
    }

    /** Live managers become invalid (their calls throw) and their listeners get INSTANCE_INVALIDATED. */
    public static void invalidateInstances() {
        SsoClientManager.notifyEvent(SsoClientManager.SsoEventType.INSTANCE_INVALIDATED, eventExtras(sSignedIn));
    }

    /** Back to the start: nobody signed in, nothing issued, the default account. */
    public static void reset() {
        sSignedIn = null;
        sAccount = DEFAULT_ACCOUNT;
        GRANTS.clear();
    }

    static String[] signedIn() {
        return sSignedIn;
    }

    static String[] signIn() {
        sSignedIn = sAccount;
        return sSignedIn;
    }

    static void signOut() {
        sSignedIn = null;
    }

    static String issue(String kind, String[] account, String clientId, String scope) {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        String token = hex(bytes).toLowerCase();
        GRANTS.put(token, new Grant(kind, account, clientId, scope));
        return token;
    }

    /** @return digest that tells accounts apart without naming them */
    static String digest(String accountId) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(accountId.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    private static Bundle eventExtras(String[] account) {
        Bundle extras = new Bundle();
        if (account != null) {
            extras.putString("pl1", digest(account[0]));
        }
        return extras;
    }
}
