/*
 * Joins the remote keyboard parts as an app would. A logged-in session is set up through service
 * commands, openRemoteOsk starts CompanionUtilRemoteOskActivity for result, the screen's text
 * field is kept in step with the console's keyboard, and the screen's result is passed to
 * getResult. The Handler given to bindService records each notice's what, so tests can count
 * NOTIFY_OSK_UPDATED. Without login before open, or without a keyboard open on the console, the
 * screen ends with error 3.
 */
package com.ralverio.companionutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;

import com.ralverio.companionutil.web.CompanionUtilAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.ConsoleStandIn;

/**
 * The remote keyboard (openRemoteOsk, its screen, isOskOpened, NOTIFY_OSK_UPDATED) as an app
 * joins them, against the console stand-in's keyboard.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanionUtilRemoteOskTest {

    private static final int OFFSET = 1000;

    private TestDevice device;
    private ConsoleStandIn console;
    private final CompanionUtilManager manager = new CompanionUtilManager(OFFSET);
    private final List<Integer> notices = new ArrayList<>();
    private ShadowActivity.IntentForResult started;
    private CompanionUtilRemoteOskActivity screen;
    private EditText field;

    @Before
    public void setUp() throws Exception {
        device = new TestDevice(true);
        console = new ConsoleStandIn(TestDevice.WIFI_IP, "HOST1", "Console1");
        // No listener is given, so the Handler is the only way the manager reports to the test.
        manager.bindService(device.activity, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                notices.add(msg.what);
            }
        }, null);
        TestDevice.idle();
        CompanionUtilInitialInfo info = new CompanionUtilInitialInfo();
        info.setClientId("id");
        info.setClientSecret("secret");
        manager.setInitialInfo(info);
    }

    @After
    public void tearDown() {
        console.close();
        device.close();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // Checks up to 100 times, sleeping 100 ms and idling the main looper between checks, then
        // asserts so that a condition still false fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            TestDevice.idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A logged-in session, as the connecting screen drives the service. */
    private void login() throws InterruptedException {
        CompanionUtilAccount account = new CompanionUtilAccount();
        account.mAccountId = "user1";
        CompanionUtilStoreAccount.getInstance().setAccount(account);
        ConcurrentHashMap<String, Object> data = new ConcurrentHashMap<>();
        data.put("ServerData", new CompanionUtilServerData("HOST1", "Console1", TestDevice.WIFI_IP, 997, 1));
        device.service.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_SET_SERVERDATA, data);
        device.service.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_LOGIN, data);
        // The session counts as logged in once the console has received app info.
        until(() -> console.getAppInfo() != null);
    }

    /** openRemoteOsk; the system runs the screen it starts. */
    private void open(int mode) {
        manager.openRemoteOsk(mode);
        // openRemoteOsk starts the screen for result from device.activity; its intent and request
        // code are kept for result().
        started = shadowOf(device.activity).getNextStartedActivityForResult();
        screen = Robolectric.buildActivity(CompanionUtilRemoteOskActivity.class, started.intent).setup().get();
        field = (EditText) screen.findViewById(R.id.com_ralverio_companionutil_id_remote_osk_edit_text);
    }

    /** The screen finishes; the app hands its result to getResult. */
    private CompanionUtilRemoteOskData result() throws InterruptedException {
        until(screen::isFinishing);
        // The screen must have finished; its code and intent go to getResult under the recorded
        // request code.
        return (CompanionUtilRemoteOskData) manager.getResult(started.requestCode,
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    @Test
    public void typeOnBothSidesThenDone() throws Exception {
        login();
        console.openKeyboard("hi", 16);
        // A keyboard open on the console is not enough: isOskOpened stays false before any screen
        // is started.
        assertFalse(manager.isOskOpened());
        open(CompanionUtilManager.REMOTE_OSK_MODE_NONE);
        // The field is read only after it becomes enabled, and by then it holds the console's
        // text.
        until(field::isEnabled);
        assertEquals("hi", field.getText().toString());
        // the screen's client status (keyboard shown) brought the console's server status
        until(() -> notices.size() == 1);
        assertEquals(CompanionUtilManager.NOTIFY_OSK_UPDATED, (int) notices.get(0));
        assertTrue(console.isKeyboardShownOnClient() && manager.isOskOpened());
        // Text flows both ways: typed in the field it reaches the console, and typed on the
        // console it reaches the field.
        field.setText("hello");
        until(() -> "hello".equals(console.getKeyboardText()));
        console.typeOnConsole("hello!");
        until(() -> "hello!".equals(field.getText().toString()));
        click(R.id.com_ralverio_companionutil_id_remote_osk_done_button);
        CompanionUtilRemoteOskData data = result();
        // Done gives RESULT_OK with the latest text, which the console commits as it closes its
        // keyboard; a second NOTIFY_OSK_UPDATED follows.
        assertEquals(Activity.RESULT_OK, data.getError());
        assertEquals("hello!", data.getText());
        until(() -> !console.isKeyboardOpen());
        assertEquals("hello!", console.getCommittedText());
        until(() -> notices.size() == 2);
        assertEquals(CompanionUtilManager.NOTIFY_OSK_UPDATED, (int) notices.get(1));
        assertFalse(console.isKeyboardShownOnClient() || manager.isOskOpened());
    }

    @Test
    public void cancelDropsTheText() throws Exception {
        login();
        console.openKeyboard("hi", 16);
        open(CompanionUtilManager.REMOTE_OSK_MODE_NONE);
        until(field::isEnabled);
        field.setText("typo");
        until(() -> "typo".equals(console.getKeyboardText()));
        click(R.id.com_ralverio_companionutil_id_remote_osk_cancel_button);
        CompanionUtilRemoteOskData data = result();
        // Cancel gives RESULT_CANCELED and no text, and nothing is committed on the console.
        assertEquals(Activity.RESULT_CANCELED, data.getError());
        assertNull(data.getText());
        until(() -> !console.isKeyboardOpen());
        assertNull(console.getCommittedText());
    }

    @Test
    public void consoleClosingKeyboardClosesScreenOnlyInAutoCloseMode() throws Exception {
        login();
        console.openKeyboard("hi", 16);
        open(CompanionUtilManager.REMOTE_OSK_MODE_NONE);
        until(field::isEnabled);
        List<Integer> events = new CopyOnWriteArrayList<>();
        // The service callback records each command id it reports.
        device.service.registerCallback((command, result) -> events.add(command));
        console.closeKeyboardOnConsole();
        until(() -> events.contains(CompanionUtilSessionService.CALLBACK_RESULT_OSK_CONTROL));
        TestDevice.idle(); // the screen has handled it too
        // In MODE_NONE, the console closing its keyboard reaches the service and the screen, but
        // the screen stays open.
        assertFalse(screen.isFinishing());
        click(R.id.com_ralverio_companionutil_id_remote_osk_cancel_button);
        result();

        console.openKeyboard("again", 16);
        // In AUTO_CLOSE mode, the same close finishes the screen with RESULT_OK and the text the
        // console had.
        open(CompanionUtilManager.REMOTE_OSK_MODE_AUTO_CLOSE);
        until(field::isEnabled);
        console.closeKeyboardOnConsole();
        CompanionUtilRemoteOskData data = result();
        assertEquals(Activity.RESULT_OK, data.getError());
        assertEquals("again", data.getText());
    }

    @Test
    public void noSessionOrNoKeyboardOrSessionLostGivesError3() throws Exception {
        open(CompanionUtilManager.REMOTE_OSK_MODE_NONE);
        // Without a session, the screen ends with error 3.
        assertEquals(3, result().getError());
        login();
        // the console has no keyboard open: it refuses the start
        open(CompanionUtilManager.REMOTE_OSK_MODE_NONE);
        assertEquals(3, result().getError());
        console.openKeyboard("hi", 16);
        open(CompanionUtilManager.REMOTE_OSK_MODE_NONE);
        until(manager::isOskOpened);
        // Losing the connection while the keyboard is open also ends with error 3, and isOskOpened
        // turns false.
        console.closeConnections();
        assertEquals(3, result().getError());
        assertFalse(manager.isOskOpened());
    }
}
