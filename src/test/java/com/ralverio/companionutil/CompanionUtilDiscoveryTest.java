/*
 * Runs CompanionUtilDiscovery and CompanionUtilWakeup against consoles on test addresses. Each
 * discovery callback is stored twice: as a "kind name" string in events, and as a copy of its
 * server data in data. expect takes one of each, with a timeout. The tests check the add, change
 * and delete sequence for two consoles, and a standby console brought to running by a wakeup.
 */
package com.ralverio.companionutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.ConsoleStandIn;

/**
 * CompanionUtilDiscovery and CompanionUtilWakeup against console stand-ins in the test LAN.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanionUtilDiscoveryTest {

    private static final String TITLE = "ABCD12345_00";
    private static final String SECOND_IP = "10.99.0.2";

    private ConsoleStandIn console;
    private ConsoleStandIn second;
    private final CompanionUtilDiscovery discovery = new CompanionUtilDiscovery(false, null);
    /** Callbacks as "add|change|delete name", with a copy of their server data alongside. */
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<CompanionUtilServerData> data = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        console = new ConsoleStandIn(CompanionUtilSessionTest.CONSOLE_IP, "HOST1", "Console1");
        // The address pair given lies in the same 10.99.0.x range as both consoles.
        discovery.setCallback(new ICompanionUtilDiscoveryCallback() {
            public void addServer(CompanionUtilServerData d)    { record("add", d); }
            public void changeServer(CompanionUtilServerData d) { record("change", d); }
            public void deleteServer(CompanionUtilServerData d) { record("delete", d); }
            public String getWifiIpAddress() { return "10.99.0.1,10.99.0.255"; }
        });
    }

    private void record(String event, CompanionUtilServerData d) {
        // A copy is stored so the values checked are those at the time of the callback. Data is
        // added before the event, so once expect sees an event, its data is already queued.
        data.add(d.clone());
        events.add(event + " " + d.getName());
    }

    /** The data of the next event, which must be the expected one. */
    private CompanionUtilServerData expect(String event, int seconds) throws InterruptedException {
        String e = events.poll(seconds, TimeUnit.SECONDS);
        if (e == null) {
            fail("no " + event);
        }
        CompanionUtilServerData d = data.poll();
        // An expected event that contains a space must match both kind and name; a bare kind is
        // compared only with the part before the space.
        assertEquals(event, event.contains(" ") ? e : e.substring(0, e.indexOf(' ')));
        return d;
    }

    @After
    public void tearDown() {
        discovery.stopDiscovery();
        console.close();
        if (second != null) {
            second.close();
        }
    }

    @Test
    public void findsConsolesThenChangeAndDelete() throws Exception {
        console.setRunningApp(TITLE, "Game");
        ConsoleStandIn.addAddress(SECOND_IP);
        second = new ConsoleStandIn(SECOND_IP, "HOST2", "Console2");
        assertTrue(discovery.startDiscovery(Arrays.asList("XXXX00000_00", TITLE)));
        // A second start while discovery is running returns false.
        assertFalse(discovery.startDiscovery());

        CompanionUtilServerData a = expect("add", 5);
        CompanionUtilServerData b = expect("add", 5);
        // The two adds can arrive in either order, so they are swapped when needed to make a the
        // first console.
        if (a.getIpAddress().equals(SECOND_IP)) {
            CompanionUtilServerData t = a;
            a = b;
            b = t;
        }
        assertEquals("Console1", a.getName());
        assertEquals("Console2", b.getName());
        assertEquals(CompanionUtilSessionTest.CONSOLE_IP, a.getIpAddress());
        assertEquals(997, a.getPort());
        assertEquals(CompanionUtilDiscovery.STATUS_RUNNING, a.getStatus());
        assertEquals("Game", a.getRunningAppName());
        assertEquals(TITLE, a.getConnectableGameNpTitleId());
        // Only Console1 runs a title from the list passed to startDiscovery, so only it has a
        // connectable title.
        assertNull(b.getConnectableGameNpTitleId());
        assertFalse(a.getGuid().equals(b.getGuid()));

        console.setRunningApp("WXYZ99999_00", "Other");
        CompanionUtilServerData c = expect("change Console1", 5);
        assertEquals("Other", c.getRunningAppName());
        // The new running title is not in the list, so the connectable title becomes null.
        assertNull(c.getConnectableGameNpTitleId());

        console.setSilent(true);
        // A silent console is dropped within 15 s, and no other event is left queued afterwards.
        expect("delete Console1", 15);
        assertTrue(events.isEmpty());
    }

    @Test
    public void wakeupBringsStandbyConsoleToRunning() throws Exception {
        console.setStandby(true);
        assertTrue(discovery.startDiscovery());
        assertEquals(CompanionUtilDiscovery.STATUS_STANDBY, expect("add Console1", 5).getStatus());

        CompanionUtilWakeup wakeup = new CompanionUtilWakeup(CompanionUtilSessionTest.CONSOLE_IP, 987, "user1");
        wakeup.startWakeup();
        try {
            assertEquals(CompanionUtilDiscovery.STATUS_RUNNING, expect("change Console1", 5).getStatus());
        } finally {
            // Stopped in finally so that a failed wait does not leave the wakeup running.
            wakeup.stopWakeup();
        }
        assertFalse(console.isStandby());
        assertTrue(console.getWakeupCount() > 0);
    }
}
