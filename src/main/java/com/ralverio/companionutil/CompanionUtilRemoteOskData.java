package com.ralverio.companionutil;

import java.io.Serializable;

/**
 * Result of openRemoteOsk, given by CompanionUtilManager.getResult.
 */
public class CompanionUtilRemoteOskData implements Serializable {
    private static final long serialVersionUID = 1L;

    /** result code: -1 (RESULT_OK) when the user is done, 0 on cancel, otherwise the error */
    private int mError;
    /** text of the keyboard when it closed */
    private String mText;

    public int getError() {
        return mError;
    }

    void setError(int error) {
        mError = error;
    }

    public String getText() {
        return mText;
    }

    void setText(String text) {
        mText = text;
    }
}
