package com.ralverio.companionutil;

import android.os.Bundle;

import java.util.EnumMap;

/**
 * Parameters that override the initial info when authorizing: a String for SCOPE, SERVICE_ENTITY
 * and ADDITIONAL_REDIRECT_URI_PARAMS, a Bundle for EXTRA_QUERIES. Unset keys read as null.
 */
public class CompanionUtilAuthorizationCustomParams {

    public enum PARAM_KEY {
        SCOPE,
        SERVICE_ENTITY,
        EXTRA_QUERIES,
        ADDITIONAL_REDIRECT_URI_PARAMS
    }

    private final EnumMap<PARAM_KEY, Object> params = new EnumMap<>(PARAM_KEY.class);

    public CompanionUtilAuthorizationCustomParams() {
    }

    /**
     * Sets a String or a Bundle for the key; null removes it.
     */
    public void setParam(PARAM_KEY key, Object value) {
        synchronized (params) {
            if (value == null) {
                params.remove(key);
            } else {
                params.put(key, value);
            }
        }
    }

    void initialize() {
        synchronized (params) {
            params.clear();
        }
    }

    /**
     * Takes over every value of other; null clears them all.
     */
    void set(CompanionUtilAuthorizationCustomParams other) {
        synchronized (params) {
            params.clear();
            if (other != null && other != this) {
                synchronized (other.params) {
                    params.putAll(other.params);
                }
            }
        }
    }

    String getStringParam(PARAM_KEY key) {
        synchronized (params) {
            Object value = params.get(key);
            return (value instanceof String) ? (String) value : null;
        }
    }

    Bundle getBundleParam(PARAM_KEY key) {
        synchronized (params) {
            Object value = params.get(key);
            return (value instanceof Bundle) ? (Bundle) value : null;
        }
    }
}
