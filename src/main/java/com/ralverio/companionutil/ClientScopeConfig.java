/*
 * Holds a client ID and one optional extra scope, and builds the scope string by always putting
 * the fixed default scope first; the client ID is stored as given, with no checks.
 */
package com.ralverio.companionutil;

/**
 * クライアントIDとスコープを保持する.
 */
public class ClientScopeConfig {

    // デフォルトのスコープ
    private static final String SCOPE_PREFIX = "psn:s2s";

    // クライアントID
    private String clientId = null;

    // 追加スコープ
    private String scope = null;

    /**
     * スコープを追加する.<br>
     * <br>
     * 空文字もしくはnullを指定すると、既存の追加スコープをクリアする.<br>
     * 256文字を超える場合はIllegalArgumentExceptionを投げる.<br>
     * 
     * @param param 追加するスコープ
     */
    public final void addScope(String param) {
        // Each call replaces the extra scope rather than adding to it: a second non-empty value
        // overwrites the first, and null or empty goes back to the default-only scope.
        if (param == null || param.isEmpty()) {
            scope = null;
        } else if (param.length() > CompanionUtilInitialInfo.MAX_SCOPE_LEN) {
            throw new IllegalArgumentException("scope is too long.");
        } else {
            scope = param;
        }
    }

    /**
     * clientIdを取得する.
     * 
     * @return clientId
     */
    public final String getClientId() {
        return clientId;
    }

    /**
     * スコープを取得する.<br>
     * <br>
     * デフォルトのスコープ、及び追加されたスコープをカンマ区切りで結合する.<br>
     * 追加されたスコープがnullもしくは空の場合は、デフォルトのスコープのみ取得される.<br>
     * 
     * @return スコープ
     */
    public final String getScope() {
        if (scope == null || scope.isEmpty()) {
            return SCOPE_PREFIX;
        } else {
            // Example: after addScope("foo") this returns "psn:s2s,foo"; the length was already
            // checked in addScope, so nothing is checked here.
            return SCOPE_PREFIX + ("," + scope);
        }
    }

    /**
     * clientIdを設定する.
     * 
     * @param clientId clientId
     */
    public final void setClientId(String clientId) {
        this.clientId = clientId;
    }

}
