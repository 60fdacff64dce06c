package com.ralverio.companionutil;

import java.io.Serializable;

/**
 * Result of signin, signinTransparent, signinTransparentWithoutForm and signinAsAnotherUser,
 * given by CompanionUtilManager.getResult.
 */
public class CompanionUtilSigninData implements Serializable {
    private static final long serialVersionUID = 1L;

    /** result code: -1 (RESULT_OK) on success, 0 on cancel, otherwise the error */
    private int mError;
    /** error detail code */
    private int mDetailError;
    /** error code of the account server */
    private int mPsnError;

    public int getError() {
        return mError;
    }

    void setError(int error) {
        mError = error;
    }

    public int getDetailError() {
        return mDetailError;
    }

    void setDetailError(int detailError) {
        mDetailError = detailError;
    }

    public int getPsnError() {
        return mPsnError;
    }

    void setPsnError(int psnError) {
        mPsnError = psnError;
    }
}
