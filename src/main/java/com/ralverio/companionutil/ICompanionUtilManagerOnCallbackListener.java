package com.ralverio.companionutil;

/**
 * Listener to receive the result of the callback forms of CompanionUtilManager.
 */
public interface ICompanionUtilManagerOnCallbackListener {

    /**
     * @param arg result code as Integer (Activity.RESULT_OK on success)
     */
    void resultCallback(Object arg);
}
