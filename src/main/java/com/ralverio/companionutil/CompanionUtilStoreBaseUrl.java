/*
 * Keeps a shared string-to-string cache, with keys the caller chooses, in one instance that is
 * created on first use; clear and clearCache both empty it.
 */
package com.ralverio.companionutil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CompanionUtilStoreBaseUrl {

    protected void clear() { cache.clear(); }
    protected void clearCache() { cache.clear(); }
    public String getCache(String key) { return cache.get(key); }
    protected void removeCache(String key) { cache.remove(key); }
    public void setCache(String key, String param) { cache.put(key, param); }

    private static CompanionUtilStoreBaseUrl instance = null;
    /**
     * ConcurrentHashMap rejects null keys and values, so setCache with either one null throws
     * NullPointerException, and so does getCache(null).
     */
    private final Map<String, String> cache = new ConcurrentHashMap<String, String>();
    private CompanionUtilStoreBaseUrl() {}

    /**
     * インスタンスを返却する.
     *
     * @return CompanionUtilStoreBaseUrl インスタンス
     */
    public static CompanionUtilStoreBaseUrl getInstance() {
        if (instance == null) {
            instance = new CompanionUtilStoreBaseUrl();
        }
        return instance;
    }

    /**
     * Clearing cache and this class instance.
     */
    private static void initialize() {
        // Replaces the shared instance with an empty one; callers that still hold the old instance
        // keep its entries.
        instance = new CompanionUtilStoreBaseUrl();
    }
}
