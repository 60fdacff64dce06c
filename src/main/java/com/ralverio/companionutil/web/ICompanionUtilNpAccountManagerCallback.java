package com.ralverio.companionutil.web;

import android.os.Bundle;

/**
 * Receives the account events of {@link CompanionUtilNpAccountManager}.
 */
public interface ICompanionUtilNpAccountManagerCallback {

    /**
     * @param type   event type
     * @param extras data of the event (the account digest under "pl1" for account broadcasts)
     */
    void handleEvent(CompanionUtilNpAccountManager.EventType type, Bundle extras);
}
