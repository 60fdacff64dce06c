/*
 * A headless, retained Fragment that connects Unity scripts to a CompanionUtilManager. start()
 * replaces any earlier fragment, binds the manager's service and, once the bind succeeds, supplies
 * client credentials. initDiscovery then searches for two title IDs. Results arrive later as
 * messages on PluginHandler, which passes them to notifyDiscovery. Every outcome and most errors
 * go back to Unity as one string sent to ReceiveDataFromCompanionUtil on the named game object.
 * The static instance is shared by all of these paths, so start must run before any other method.
 */
package com.welsavan.battleshipplaylink.ps4companionutilplugin;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.ralverio.companionutil.CompanionUtilDiscoveryException;
import com.ralverio.companionutil.CompanionUtilDiscoveryResult;
import com.ralverio.companionutil.CompanionUtilException;
import com.ralverio.companionutil.CompanionUtilInitialInfo;
import com.ralverio.companionutil.CompanionUtilInitialInfoException;
import com.ralverio.companionutil.CompanionUtilManager;
import com.ralverio.companionutil.CompanionUtilServerData;
import com.ralverio.companionutil.ICompanionUtilManagerOnCallbackListener;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class PS4Discovery extends Fragment {

    public static final String TAG = "PS4Discovery_Fragment";

    public static final String CLIENT_ID = "YOUR_CLIENT_ID";

    public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

    public static final String TITLE_ID_SCEA = "CUSA04275_00";

    public static final String TITLE_ID_SCEE = "CUSA04286_00";

    private static final int REQUEST_CODE_OFFSET = 0x00ff;

    public CompanionUtilManager manager;

    /**
     * Holds the fragment from the latest start(); PluginHandler and the bind callback read it when
     * they run, not when they were created.
     */
    public static PS4Discovery instance;

    public static PS4Discovery getInstance() { return instance; }


    PluginHandler handler;

    String gameObjectName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment survives activity recreation on configuration change, so onDestroy,
        // and with it the unbind, runs only when the activity finishes or start() removes it.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The binding made by start() is released with the fragment: when its activity goes, or
        // when a later start() replaces it.
        try {
            manager.unbindService(null);
        } catch (CompanionUtilException e) {
            // The service never connected: nothing is bound.
        }
    }

    /// Unity3Dから呼び出すための初期化関数
    public static void start(String gameObName) {
        // A later start replaces the earlier fragment, so its binding does not outlive it.
        if (instance != null && instance.isAdded()) {
            // Fragment transactions commit asynchronously, so the old fragment's onDestroy and
            // unbind run after this method has already created and bound the new manager.
            instance.getFragmentManager().beginTransaction().remove(instance).commit();
        }
        // Create Instance
        instance = new PS4Discovery();
        instance.gameObjectName = gameObName;
        // Activityに対してインスタンス追加的な
        UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(instance, PS4Discovery.TAG).commit();
        // 初期化処理的な
        instance.manager = new CompanionUtilManager(REQUEST_CODE_OFFSET);
        instance.handler = new PluginHandler();
        // The handler receives the manager's notifications, while the listener receives only the
        // bind result.
        instance.manager.bindService(UnityPlayer.currentActivity, instance.handler, new ICompanionUtilManagerOnCallbackListener() {
            @Override
            public void resultCallback(Object arg) {

                // The result is an Integer code compared by unboxing with RESULT_OK; any other
                // code does nothing and sends nothing to Unity.
                Integer result = (Integer) arg;
                if (result == Activity.RESULT_OK) {
                    try {
                        CompanionUtilInitialInfo initialInfo = new CompanionUtilInitialInfo();
                        initialInfo.setClientId(CLIENT_ID);
                        initialInfo.setClientSecret(CLIENT_SECRET);
                        instance.manager.setInitialInfo(initialInfo);
                    } catch (CompanionUtilInitialInfoException e) {
                        // 初期化失敗
                    } catch (CompanionUtilException e) {
                        // An initial-info failure is swallowed above, but any other
                        // CompanionUtilException is reported to Unity as its message text.
                        e.printStackTrace();
                        UnityPlayer.UnitySendMessage(instance.gameObjectName, "ReceiveDataFromCompanionUtil", e.getMessage());
                    }
                    // Bind結果OK
                }
            }
        });
    }

    public void initDiscovery() {
        try {
            ArrayList<String> titleIdList = new ArrayList<>();
            titleIdList.add(TITLE_ID_SCEA);
            titleIdList.add(TITLE_ID_SCEE);
            // Both title IDs are searched in one call; results come back asynchronously through
            // PluginHandler to notifyDiscovery, not from this method.
            instance.manager.startDiscovery(titleIdList);
        } catch (CompanionUtilDiscoveryException e) {
            // Each failure type is forwarded as its message on the same Unity method, so the
            // receiver must tell errors from discovery results by the string itself.
            UnityPlayer.UnitySendMessage(gameObjectName, "ReceiveDataFromCompanionUtil", e.getMessage());
        } catch (CompanionUtilInitialInfoException e) {
            UnityPlayer.UnitySendMessage(gameObjectName, "ReceiveDataFromCompanionUtil", e.getMessage());
        } catch (CompanionUtilException e) {
            UnityPlayer.UnitySendMessage(gameObjectName, "ReceiveDataFromCompanionUtil", e.getMessage());
        }
    }

    public void stopDiscovery() {
        manager.cancelDiscovery();
    }

    public void notifyDiscovery(Object arg) {
        CompanionUtilDiscoveryResult result = (CompanionUtilDiscoveryResult) arg;
        // 1: Wi-Fi未接続
        if (result.getReason() == 1) {
            // Reason 1 is checked first, so it is reported even if the server list is not empty.
            UnityPlayer.UnitySendMessage(gameObjectName, "ReceiveDataFromCompanionUtil", "REASON_NO_WIFI");
        } else if (result.getServerDataList().size() > 0) {
            for (CompanionUtilServerData serverData : result.getServerDataList()) {
                UnityPlayer.UnitySendMessage(gameObjectName, "ReceiveDataFromCompanionUtil", serverData.getName() + "+" + serverData.getIpAddress());

            }
        } else {
            // Reached when the reason is not 1 and the list is empty.
            UnityPlayer.UnitySendMessage(gameObjectName, "ReceiveDataFromCompanionUtil", "No PS4");
        }

    }
}
