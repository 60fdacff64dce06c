/*
 * Holds one user's account fields as public values, along with the raw JSON text they were read
 * from, and copies them through clone().
 */
package com.ralverio.companionutil.web;

public class CompanionUtilAccount implements Cloneable {

    /**
     * accountId
     */
    public String accountId;

    /**
     * mAccountId
     */
    public String mAccountId;

    /**
     * onlineId
     */
    public String onlineId;

    /**
     * region
     */
    public String region;

    /**
     * language
     */
    public String language;

    /**
     * ps4Available
     */
    public boolean ps4Available;

    /**
     * User information on json string format
     */
    public String jsonString;

    @Override
    public CompanionUtilAccount clone() {
        try {
            // Object.clone copies each field; the copy shares the same immutable strings.
            return (CompanionUtilAccount) super.clone();
        } catch (CloneNotSupportedException e) {
            // Object.clone does not throw here because the class implements Cloneable.
            return null;
        }
    }
}
