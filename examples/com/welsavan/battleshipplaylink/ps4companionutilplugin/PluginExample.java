package com.welsavan.battleshipplaylink.ps4companionutilplugin;

import com.ralverio.companionutil.TestDevice;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ConsoleStandIn;

/**
 * The engine's part of the plug-in (mvn -B test -Pexamples), on Robolectric in the test LAN with
 * a console stand-in answering: start the plug-in in the engine's activity, run one discovery
 * pass, print what the engine received, stop discovery. TestDevice plays the device (Wi-Fi on)
 * and the system's part of binding the session service.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    @Test
    public void run() throws Exception {
        try (ConsoleStandIn console = new ConsoleStandIn(TestDevice.WIFI_IP, "HOST1", "LivingRoom")) {
            TestDevice device = new TestDevice(true);
            UnityPlayer.currentActivity = device.activity;
            PS4Discovery.start("PS4Manager");
            TestDevice.idle(); // the session service connects and the initial info is set
            PS4Discovery.getInstance().initDiscovery();
            TestDevice.endDiscoveryWindow();
            System.out.println("engine received " + UnityPlayer.messages.size() + " message(s) after the pass");
            PS4Discovery.getInstance().stopDiscovery();
            device.close();
        }
    }
}
