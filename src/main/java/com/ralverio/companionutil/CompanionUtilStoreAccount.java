/*
 * Keeps the signed-in account record, a pass code and a PIN code in one shared instance that is
 * created on first use. The whole account is cloned when it is stored and when it is read, so
 * callers cannot change the held copy through setAccount or getAccount. The single-field getters
 * read the held object directly. clear puts back a fresh default account and sets both codes to
 * empty strings.
 */
package com.ralverio.companionutil;

import com.ralverio.companionutil.web.CompanionUtilAccount;

public class CompanionUtilStoreAccount {

    protected void clear() {
        account = new CompanionUtilAccount();
        passCode = "";
        pinCode = "";
    }

    protected CompanionUtilAccount getAccount()                   { return account.clone(); }
    protected String getAccountId()                               { return account.accountId; }
    protected String getJsonString()                              { return account.jsonString; }
    public String getLanguage()                                 { return account.language; }
    public String getOnlineId()                                   { return account.onlineId; }
    protected String getPassCode()                                { return passCode; }
    protected String getPinCode()                                 { return pinCode; }
    public String getRegion()                                   { return account.region; }
    protected String getmAccountId()                              { return account.mAccountId; }
    /**
     * A null argument stores a fresh default account, so the field never becomes null and the
     * field getters do not throw.
     */
    protected void setAccount (CompanionUtilAccount param) {
        if (param == null) {
            account = new CompanionUtilAccount();
        } else {
            account = param.clone();
        }
    }
    protected void setPassCode(String param)                      { passCode = param; }
    protected void setPinCode(String param)                       { pinCode = param; }

    private CompanionUtilAccount account = new CompanionUtilAccount();
    private String passCode      = "";
    private String pinCode       = "";

    private static CompanionUtilStoreAccount instance = null;
    private CompanionUtilStoreAccount() {}

    /**
     * インスタンスを返却する.
     *
     * @return CompanionUtilStoreAccount インスタンス
     */
    public static CompanionUtilStoreAccount getInstance() {
        // Created on the first call; later calls return the same object, so every caller sees the
        // state set by any other.
        if (instance == null) {
            instance = new CompanionUtilStoreAccount();
        }
        return instance;
    }
}
