package com.ralverio.companionutil;

/**
 * Process-wide debug settings. The level set through CompanionUtilSession.setLogLevel is a bit
 * set: each bit enables one kind of extra output (bit 2 dumps discovery replies in hex).
 */
public class CompanionUtilSettings {

    private static CompanionUtilSettings instance = null;
    private volatile int level = 0;

    private CompanionUtilSettings() {}

    public static synchronized CompanionUtilSettings getInstance() {
        if (instance == null) {
            instance = new CompanionUtilSettings();
        }
        return instance;
    }

    void setLevel(int level) {
        this.level = level;
    }

    boolean isFlagEnabled(int flag) {
        return (level & flag) != 0;
    }
}
