package com.ralverio.companionutil.web;

/**
 * Base URL of an API group, as the base URL service answers it.
 */
public class CompanionUtilBaseUrl {

    /**
     * url
     */
    public String url;
}
