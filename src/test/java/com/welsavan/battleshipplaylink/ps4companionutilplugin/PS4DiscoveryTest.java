/*
 * Drives PS4Discovery the way the engine does and reads back what it sends to the engine from
 * UnityPlayer.messages, each entry being target object, method and payload. TestDevice supplies
 * the Wi-Fi state, the bindable session service and the activity. The service connects only when
 * the main looper is idled, so start idles and startUnconnected does not. Discovery results appear
 * only after endDiscoveryWindow, which waits in real time and then advances the looper clock past
 * the window.
 */
package com.welsavan.battleshipplaylink.ps4companionutilplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.ralverio.companionutil.CompanionUtilInitialInfo;
import com.ralverio.companionutil.CompanionUtilInitialInfoException;
import com.ralverio.companionutil.TestDevice;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.ConsoleStandIn;

/**
 * The plug-in as the engine drives it: start, initDiscovery, stopDiscovery, with the session
 * service and the console stand-ins in the test LAN.
 */
@RunWith(RobolectricTestRunner.class)
public class PS4DiscoveryTest {

    /**
     * The address is registered with ConsoleStandIn.addAddress before a console is created on it.
     */
    private static final String SECOND_IP = "10.99.0.2";

    private TestDevice device;
    /**
     * Every console added here is closed in tearDown.
     */
    private final List<ConsoleStandIn> consoles = new ArrayList<>();

    /** The engine starts the plug-in in its activity; the service connects when the looper runs. */
    private void startUnconnected(boolean wifi) throws Exception {
        device = new TestDevice(wifi);
        // messages is static, so it is cleared before each test. The activity is set before start,
        // which attaches the plug-in's fragment to it.
        UnityPlayer.messages.clear();
        UnityPlayer.currentActivity = device.activity;
        PS4Discovery.start("Game");
    }

    private void start(boolean wifi) throws Exception {
        startUnconnected(wifi);
        TestDevice.idle();
    }

    /** What the engine received, in order. */
    private static List<String> received() {
        // Each message must target "Game" and ReceiveDataFromCompanionUtil; only the payloads are
        // returned.
        List<String> out = new ArrayList<>();
        for (String[] m : UnityPlayer.messages) {
            assertEquals("Game", m[0]);
            assertEquals("ReceiveDataFromCompanionUtil", m[1]);
            out.add(m[2]);
        }
        return out;
    }

    @After
    public void tearDown() {
        for (ConsoleStandIn c : consoles) {
            c.close();
        }
        device.close();
    }

    @Test
    public void startAddsFragmentBindsAndSetsInitialInfo() throws Exception {
        startUnconnected(true);
        // before the service has connected, a failure's message reaches the engine
        PS4Discovery.getInstance().initDiscovery();
        assertEquals(List.of("not exist bind service"), received());
        TestDevice.idle();
        assertSame(PS4Discovery.getInstance(),
                device.activity.getFragmentManager().findFragmentByTag(PS4Discovery.TAG));
        try {
            // setInitialInfo fails with code 1, which the test takes as proof that start already
            // set the initial info.
            PS4Discovery.getInstance().manager.setInitialInfo(new CompanionUtilInitialInfo());
            fail("initial info was not set");
        } catch (CompanionUtilInitialInfoException e) {
            assertEquals(1, e.getErrorCode());
        }
    }

    /** Each pass on one bound service reports both consoles, one of them after stopDiscovery. */
    @Test
    public void discoveryReportsEachConsole() throws Exception {
        consoles.add(new ConsoleStandIn(TestDevice.WIFI_IP, "HOST1", "Console1"));
        ConsoleStandIn.addAddress(SECOND_IP);
        consoles.add(new ConsoleStandIn(SECOND_IP, "HOST2", "Console2"));
        start(true);
        PS4Discovery.getInstance().initDiscovery();
        // A second initDiscovery during the first pass gives only the "already running." message;
        // no results exist before the window ends.
        PS4Discovery.getInstance().initDiscovery();
        assertEquals(List.of("already running."), received());
        UnityPlayer.messages.clear();
        // Pass 0 finishes the first discovery, and passes 1 to 3 each start a new one. Pass 2
        // first starts and stops a discovery, and the restart after the stop must still report
        // both consoles.
        for (int pass = 0; pass < 4; pass++) {
            if (pass == 2) {
                PS4Discovery.getInstance().initDiscovery();
                PS4Discovery.getInstance().stopDiscovery();
            }
            if (pass > 0) {
                PS4Discovery.getInstance().initDiscovery();
            }
            TestDevice.endDiscoveryWindow();
            List<String> got = received();
            // Sorted so the check does not depend on the order the answers arrive in.
            got.sort(null);
            assertEquals("pass " + pass, List.of("Console1+10.99.0.1", "Console2+10.99.0.2"), got);
            UnityPlayer.messages.clear();
        }
    }

    @Test
    public void noConsoleGivesNoPs4() throws Exception {
        start(true);
        PS4Discovery.getInstance().initDiscovery();
        TestDevice.endDiscoveryWindow();
        // With no console answering, exactly one message reports that none was found.
        assertEquals(List.of("No PS4"), received());
    }

    @Test
    public void noWifiGivesReason() throws Exception {
        start(false);
        // With Wi-Fi off, the reason arrives after one idle, without waiting for a discovery
        // window.
        PS4Discovery.getInstance().initDiscovery();
        TestDevice.idle();
        assertEquals(List.of("REASON_NO_WIFI"), received());
    }

    @Test
    public void stopDiscoveryCancelsThePass() throws Exception {
        consoles.add(new ConsoleStandIn(TestDevice.WIFI_IP, "HOST1", "Console1"));
        start(true);
        PS4Discovery.getInstance().initDiscovery();
        // Stopping before the window ends means nothing is reported, even with a console present.
        PS4Discovery.getInstance().stopDiscovery();
        TestDevice.endDiscoveryWindow();
        assertEquals(List.of(), received());
    }
}
