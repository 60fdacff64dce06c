package com.ralverio.companionutil;

/**
 * Debug settings of a debug build: whether they apply, the client version sent in the hello
 * (-1 keeps the default) and whether the link is encrypted.
 */
class CompanionUtilDebugSetting {

    private boolean debug = false;
    private int applicationVersion = -1;
    private boolean encrypt = true;

    boolean isDebug()                 { return debug; }
    void setDebug(boolean debug)      { this.debug = debug; }
    boolean isEncrypt()               { return encrypt; }
    void setEncrypt(boolean encrypt)  { this.encrypt = encrypt; }
    int getApplicationVersion()       { return applicationVersion; }

    /**
     * The version as text, decimal or 0x-hex ("0x00020000"); empty or unreadable text gives -1.
     */
    void setApplicationVersion(String version) {
        try {
            applicationVersion = Integer.decode(version.trim());
        } catch (RuntimeException e) {
            applicationVersion = -1;
        }
    }
}
