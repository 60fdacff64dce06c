/*
 * A Handler that passes the manager's discovery notification, with its result object, to the
 * current PS4Discovery fragment.
 */
package com.welsavan.battleshipplaylink.ps4companionutilplugin;

import android.os.Handler;
import android.os.Message;

import com.ralverio.companionutil.CompanionUtilManager;

/**
 * Forwards only NOTIFY_DISCOVERY to PS4Discovery's instance; other codes are dropped.
 */
public class PluginHandler extends Handler {


    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // ディスカバリー結果通知
            case CompanionUtilManager.NOTIFY_DISCOVERY:
                // The instance is looked up for each message, so results go to the fragment from
                // the most recent start().
                PS4Discovery.getInstance().notifyDiscovery(msg.obj);
                break;
            default:
                break;
        }
    }
}
