/*
 * Binds CompanionUtilManager to the session service the way an app does, and checks each API's
 * guard, its results and the notices posted to the app's Handler. Results reach the test in two
 * ways. A listener given to bindService or unbindService gets them directly; without one, the
 * manager starts CompanionUtilDummyActivity for result, and resultThroughDummy plays the system
 * and passes that result to getResult. login sends service commands straight to device.service, as
 * the connecting screen would. Handler notices are seen only after the main looper is idled.
 */
package com.ralverio.companionutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ralverio.companionutil.web.CompanionUtilAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import standin.ConsoleStandIn;

/**
 * CompanionUtilManager bound to the session service as an app binds it: bind/unbind in both
 * forms, initial info, discovery and the session-lost notice, against the console stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanionUtilManagerTest {

    private static final int OFFSET = 1000;
    private static final ArrayList<String> TITLES = new ArrayList<>(List.of("ABCD12345_00"));

    private TestDevice device;
    private ConsoleStandIn console;
    private final CompanionUtilManager manager = new CompanionUtilManager(OFFSET);
    /** What the app's Handler got, as {what, obj}. */
    private final List<Object[]> notices = new ArrayList<>();
    /**
     * Runs on the main looper, so notices appear only after the looper is idled.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            notices.add(new Object[]{msg.what, msg.obj});
        }
    };
    private final List<Object> results = new ArrayList<>();
    /**
     * Receives the bind and unbind results when it is passed as the listener.
     */
    private final ICompanionUtilManagerOnCallbackListener callback = results::add;

    @Before
    public void setUp() throws Exception {
        device = new TestDevice(true);
        console = new ConsoleStandIn(TestDevice.WIFI_IP, "HOST1", "Console1");
    }

    @After
    public void tearDown() {
        console.close();
        device.close();
    }

    private void bind() {
        manager.bindService(device.activity, handler, callback);
        // Idling delivers the service connection, and with it the listener's result.
        TestDevice.idle();
    }

    private void setInitialInfo() {
        CompanionUtilInitialInfo info = new CompanionUtilInitialInfo();
        info.setClientId("id");
        info.setClientSecret("secret");
        manager.setInitialInfo(info);
    }

    /** The started dummy screen runs and finishes; the app hands its result to getResult. */
    private Object resultThroughDummy(int request) {
        // The dummy screen is started for result with OFFSET added to the request code.
        ShadowActivity.IntentForResult started = shadowOf(device.activity).getNextStartedActivityForResult();
        assertEquals(OFFSET + request, started.requestCode);
        Activity dummy = Robolectric.buildActivity(CompanionUtilDummyActivity.class, started.intent).setup().get();
        // Advancing the clock by 500 ms lets the dummy screen finish itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(dummy.isFinishing());
        return manager.getResult(started.requestCode, shadowOf(dummy).getResultCode(), shadowOf(dummy).getResultIntent());
    }

    private static void assertThrows(String message, int code, Runnable call) {
        try {
            call.run();
            // Reached only when the call threw nothing.
            fail("no " + message);
        } catch (CompanionUtilException e) {
            assertEquals(message, e.getMessage());
            assertEquals(code, e.getErrorCode());
        }
    }

    @Test
    public void bindAndUnbindWithCallback() {
        manager.bindService(device.activity, handler, callback);
        // Nothing is reported until the looper is idled.
        assertEquals(List.of(), results);
        TestDevice.idle();
        assertEquals(List.of(Activity.RESULT_OK), results);
        manager.bindService(device.activity, handler, callback);
        manager.unbindService(callback);
        // The second bind and the unbind each add a RESULT_OK, giving three in all. After the
        // unbind, calls fail as unbound, with code 0.
        assertEquals(List.of(Activity.RESULT_OK, Activity.RESULT_OK, Activity.RESULT_OK), results);
        assertThrows("not exist bind service", 0, manager::cancelDiscovery);
    }

    @Test
    public void bindAndUnbindThroughDummyActivity() {
        manager.bindService(device.activity, handler);
        assertEquals(Activity.RESULT_OK, resultThroughDummy(CompanionUtilManager.REQUEST_BIND_SERVICE));
        TestDevice.idle();
        setInitialInfo();
        // The unbind result also comes through the dummy screen; afterwards, setInitialInfo fails
        // as unbound.
        manager.unbindService();
        assertEquals(Activity.RESULT_OK, resultThroughDummy(CompanionUtilManager.REQUEST_UNBIND_SERVICE));
        assertThrows("not exist bind service", 0, this::setInitialInfo);
    }

    @Test
    public void initialInfoOnceAndCustomParams() {
        bind();
        // Once bound but without initial info, calls fail with code 2; a second setInitialInfo
        // then fails with code 1.
        assertThrows("not set initial data", 2, () -> manager.startDiscovery(TITLES));
        assertThrows("not set initial data", 2, manager::cancelDiscovery);
        setInitialInfo();
        assertThrows("already set initial Info", 1, this::setInitialInfo);
        CompanionUtilAuthorizationCustomParams params = new CompanionUtilAuthorizationCustomParams();
        params.setParam(CompanionUtilAuthorizationCustomParams.PARAM_KEY.SCOPE, "psn:s2s");
        manager.setCustomParams(params);
        // The scope from the custom params ends up in CompanionUtilStoreInitialInfo.
        assertEquals("psn:s2s", CompanionUtilStoreInitialInfo.getInstance().getScope());
    }

    @Test
    public void discoveryResultReachesHandler() throws Exception {
        bind();
        setInitialInfo();
        manager.startDiscovery(TITLES);
        // Ending the discovery window posts exactly one NOTIFY_DISCOVERY, which lists the one
        // console.
        TestDevice.endDiscoveryWindow();
        assertEquals(1, notices.size());
        assertEquals(CompanionUtilManager.NOTIFY_DISCOVERY, notices.get(0)[0]);
        CompanionUtilDiscoveryResult result = (CompanionUtilDiscoveryResult) notices.get(0)[1];
        assertEquals(-1, result.getError());
        assertEquals(1, result.getServerDataList().size());
        assertEquals("Console1", result.getServerDataList().get(0).getName());
        // cancelDiscovery: PS4DiscoveryTest.stopDiscoveryCancelsThePass
    }

    @Test
    public void consoleClosingSocketNotifiesDisconnect() throws Exception {
        bind();
        setInitialInfo();
        CompanionUtilAccount account = new CompanionUtilAccount();
        account.mAccountId = "user1";
        // The account id is put in CompanionUtilStoreAccount before login.
        CompanionUtilStoreAccount.getInstance().setAccount(account);
        login(TestDevice.WIFI_IP, 1);
        CompanionUtilSessionTest.waitFor(() -> console.getAppInfo() != null); // logged in
        // When the console drops its connections, the notice reaches the Handler as
        // NOTIFY_NETWORK_DISCONNECT. The wait idles the looper on each check so the posted message
        // gets handled.
        console.closeConnections();
        CompanionUtilSessionTest.waitFor(() -> {
            TestDevice.idle();
            return notices.size() > 0;
        });
        assertEquals(1, notices.size());
        assertEquals(CompanionUtilManager.NOTIFY_NETWORK_DISCONNECT, notices.get(0)[0]);
    }

    /** As the connecting screen drives the service: the console (its address as its id), then the login. */
    private void login(String address, int status) {
        ConcurrentHashMap<String, Object> data = new ConcurrentHashMap<>();
        // The address serves as host id, name and IP. Tests pass 2 when the console is in standby
        // and 1 otherwise.
        data.put("ServerData", new CompanionUtilServerData(address, address, address, 997, status));
        device.service.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_SET_SERVERDATA, data);
        device.service.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_LOGIN, data);
    }

    @Test
    public void standbyLoginWakesTheConsoleChosen() throws Exception {
        bind();
        setInitialInfo();
        ConsoleStandIn.addAddress("10.99.0.2");
        ConsoleStandIn second = new ConsoleStandIn("10.99.0.2", "HOST2", "Console2");
        try {
            // For each console in turn, discovery is restarted, and the login to that console's
            // address must then bring it out of standby.
            for (ConsoleStandIn c : List.of(console, second)) {
                c.setStandby(true);
                device.service.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);
                device.service.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_START_DISCOVERY, null);
                login(c.getAddress(), 2);
                CompanionUtilSessionTest.waitFor(() -> !c.isStandby());
            }
        } finally {
            second.close();
        }
    }

    @Test
    public void commandsBeforeTheirSetUp() throws Exception {
        bind();
        // Before any discovery, the service has no title ids and answers with an empty array.
        assertArrayEquals(new String[0], device.service.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_GET_TITLE_ID, null));
        // a Wi-Fi address on no interface: no broadcast address, so discovery does not start
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("10.98.0.1"));
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(info);
        assertArrayEquals(new String[]{"false"}, device.service.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_START_DISCOVERY, null));
        // Login still wakes the standby console even though discovery did not start.
        console.setStandby(true);
        login(TestDevice.WIFI_IP, 2);
        CompanionUtilSessionTest.waitFor(() -> !console.isStandby());
    }

    @Test
    public void unbindStopsDiscoveryWithoutSession() throws Exception {
        bind();
        setInitialInfo();
        manager.startDiscovery(TITLES);
        device.close(); // the system unbinds the last client
        // Unbinding ends the discovery, so the end of the window posts no notice.
        assertArrayEquals(new String[]{"false"}, device.service.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_IS_ANONYMOUS_DISCOVERY, null));
        TestDevice.endDiscoveryWindow();
        assertEquals(List.of(), notices);
        device.service.onBind(null); // bound again for tearDown
    }

    @Test
    public void callsBeforeBindThrow() {
        // Every guarded call fails with code 0 before any bind.
        assertThrows("not exist bind service", 0, () -> manager.startDiscovery(TITLES));
        assertThrows("not exist bind service", 0, manager::cancelDiscovery);
        assertThrows("not exist bind service", 0, this::setInitialInfo);
        assertThrows("not exist bind service", 0, () -> manager.setCustomParams(null));
        assertThrows("not exist bind service", 0, () -> manager.unbindService(callback));
    }
}
