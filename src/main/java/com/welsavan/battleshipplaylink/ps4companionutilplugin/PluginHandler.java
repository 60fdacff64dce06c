package com.welsavan.battleshipplaylink.ps4companionutilplugin;

import android.os.Handler;
import android.os.Message;

/**
 * Forwards only message code 513 to PS4Discovery's instance; other codes are dropped.
 */
public class PluginHandler extends Handler {


    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // ディスカバリー結果通知
            case 513:
                PS4Discovery.getInstance().notifyDiscovery(msg.obj);
                break;
            default:
                break;
        }
    }
}
