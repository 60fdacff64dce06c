/*
 * Plays the Android system around CompanionUtilManager so that whole connect, boot and disconnect
 * flows run under Robolectric. The until loop advances the main looper and the wall clock, starts
 * each screen that was requested, and finishes screens that called finish. It routes each result
 * to the screen that asked for it, or, for a screen with no caller, to manager.getResult, whose
 * return lands in result. The screens deque, newest first, is the state all helpers share: top,
 * view and the typing helpers act on its head. setUp binds and idles before setInitialInfo, and
 * each test then starts a flow and answers its screens in the order they appear.
 */
package com.ralverio.companionutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draratro.snei.np.android.sso.client.BrowserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import standin.AccountServiceStandIn;
import standin.ConsoleStandIn;

/**
 * Connect and start game, disconnect and power off, through the manager and the screens it
 * starts (sign-in, console list, connecting, PIN and pass code), against the console, sign-in
 * and account service stand-ins in the test LAN.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanionUtilConnectTest {

    /**
     * Passed to the manager and added back in finishScreens. For example, a bottom screen whose
     * request carries a request_code extra of 5 has its result handed to getResult as request
     * 1005, as an app's onActivityResult would see it.
     */
    private static final int OFFSET = 1000;
    private static final String TITLE = "ABCD12345_00";
    /**
     * Only TITLE is asked for, so the second title installed in setUp counts as some other game
     * when it is running.
     */
    private static final ArrayList<String> TITLES = new ArrayList<>(List.of(TITLE));

    /**
     * JUnit builds a new instance for each test, so each test gets a fresh manager and empty
     * lists.
     */
    private final CompanionUtilManager manager = new CompanionUtilManager(OFFSET);
    /**
     * Collects the manager's listener results; setUp clears the bind's entry so tests see only
     * their own calls.
     */
    private final List<Object> callbacks = new ArrayList<>();
    private AccountServiceStandIn web;
    private TestDevice device;
    private ConsoleStandIn console;

    /** A screen the system runs, with the intent it was started by and the screen its result goes to. */
    private static final class Screen {
        ActivityController<? extends Activity> controller;
        /**
         * The intent whose result this screen owes. It is null once a FORWARD_RESULT screen has
         * taken the request over, and finishScreens then delivers nothing for this screen.
         */
        Intent request;
        /**
         * The screen that gets the result, or null when this is the first screen the manager
         * started; that screen's result goes to manager.getResult instead.
         */
        Screen caller;
    }

    /**
     * Holds the newest screen first, because push and peek both work at the head.
     */
    private final Deque<Screen> screens = new ArrayDeque<>();
    /**
     * Set by finishScreens and read once by result(), which clears it so the next call waits for a
     * new value.
     */
    private Object result;

    @Before
    public void setUp() throws Exception {
        web = TestDevice.startAccountService();
        device = new TestDevice(true);
        // The console listens on the device's Wi-Fi address, where discovery looks for it. It has
        // both titles installed, so one can be booted while the other runs.
        console = new ConsoleStandIn(TestDevice.WIFI_IP, "HOST1", "Console1");
        console.installTitle(TITLE, "Game");
        console.installTitle("WXYZ99999_00", "Other");
        manager.bindService(device.activity, null, callbacks::add);
        // Idling lets the bind complete and report before setInitialInfo runs and before the clear
        // below drops the bind's result.
        TestDevice.idle();
        CompanionUtilInitialInfo info = new CompanionUtilInitialInfo();
        info.setClientId("client");
        info.setClientSecret("secret");
        manager.setInitialInfo(info);
        callbacks.clear();
        // the progress images cycle for as long as a screen shows them: frames follow the clock
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        // Closed in the reverse of the order in which setUp created them.
        console.close();
        device.close();
        web.close();
    }

    // ---- the system: runs the screens, hands each result to the screen that asked for it ----

    /** Runs the system (and the clock) until the condition holds. */
    private void until(BooleanSupplier condition) throws Exception {
        // Polls for up to 20 s of real time. Each pass sleeps 20 ms so network threads can
        // progress, advances the Robolectric clock by 20 ms, and then starts and finishes screens.
        // The condition is checked last, so a condition about a screen sees the stack as it stands
        // after that pass.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            startScreens();
            finishScreens();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }

    @SuppressWarnings("unchecked")
    private void startScreens() throws Exception {
        // Drains every started intent recorded for device.activity, so all screens requested since
        // the last pass are built, in the order they were started.
        for (Intent next; (next = shadowOf(device.activity).getNextStartedActivity()) != null; ) {
            // The intent must name its component: the class is loaded by that name and run to
            // resumed with the intent.
            Class<Activity> type = (Class<Activity>) Class.forName(next.getComponent().getClassName());
            Screen s = new Screen();
            s.controller = Robolectric.buildActivity(type, next).setup();
            // A BrowserActivity is taken from create through to destroy and then dropped: it joins
            // no stack, and its result is not delivered.
            if (s.controller.get() instanceof BrowserActivity) {
                s.controller.pause().stop().destroy();
                continue;
            }
            s.request = next;
            s.caller = screens.peek();
            // With FORWARD_RESULT the new screen inherits the current top's request and caller,
            // and the top's request is cleared. When the top finishes it therefore delivers
            // nothing, and the new screen answers the original caller in its place.
            if ((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0) {
                s.request = screens.peek().request;
                s.caller = screens.peek().caller;
                screens.peek().request = null;
            }
            screens.push(s);
        }
    }

    private void finishScreens() {
        // Iterates over a copy because finished screens are removed from the deque during the
        // loop.
        for (Screen s : new ArrayList<>(screens)) {
            Activity a = s.controller.get();
            if (a.isFinishing()) {
                screens.remove(s);
                s.controller.pause().stop().destroy();
                if (s.request == null) {
                    continue;
                }
                // The result code and intent are read from the shadow after destroy; the shadow
                // keeps what setResult stored.
                int code = shadowOf(a).getResultCode();
                Intent data = shadowOf(a).getResultIntent();
                if (s.caller == null) {
                    // A screen with no caller answers the manager directly, with OFFSET added back
                    // to its request code as the app would pass it.
                    result = manager.getResult(OFFSET + s.request.getIntExtra("request_code", 0), code, data);
                } else {
                    // Delivers onActivityResult to the caller with the original request intent.
                    shadowOf(s.caller.controller.get()).receiveResult(s.request, code, data);
                }
            }
        }
    }

    private Activity top() {
        // Returns null when no screen runs, which makes any condition about the top false, so
        // until keeps waiting.
        return screens.isEmpty() ? null : screens.peek().controller.get();
    }

    private View view(String id) {
        Activity top = top();
        // Ids are looked up by name in the top screen's resources; the result is null when there
        // is no screen or no such view.
        return top == null ? null : top.findViewById(CompanionUtilResource.getResourceId(top, "id", id));
    }

    private static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dialog that has been dismissed does not count, so until waits for the next one to
        // show.
        return d != null && d.isShowing() ? d : null;
    }

    private Object result() throws Exception {
        until(() -> result != null);
        Object r = result;
        result = null;
        return r;
    }

    /** Picks the console from the list screen once it shows there. */
    private void pickFromList() throws Exception {
        // The list count stays at 0 until discovery reports the console.
        until(() -> top() instanceof CompanionUtilDiscoveryActivity && ((ListView) view("listView")).getCount() > 0);
        ListView list = (ListView) view("listView");
        View row = list.getAdapter().getView(0, null, list);
        // Row 0 is built through the adapter so that its label can be checked before it is
        // clicked.
        assertEquals("Console1", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        shadowOf(list).performItemClick(0);
    }

    private void typePin(String pin) throws Exception {
        // Both checks are needed because the field is looked up on whatever screen is on top.
        until(() -> top() instanceof CompanionUtilPinCodeActivity && view("com_ralverio_companionutil_id_pincode_edit_text") != null);
        ((EditText) view("com_ralverio_companionutil_id_pincode_edit_text")).setText(pin);
        view("com_ralverio_companionutil_id_send_button").performClick();
    }

    private void typePassCode(String code) throws Exception {
        until(() -> top() instanceof CompanionUtilPassCodeActivity && view("com_ralverio_companionutil_id_passcode_edit_text1") != null);
        // Each of the four fields gets one character, so code must have at least four characters;
        // no button is clicked.
        for (int i = 0; i < 4; i++) {
            ((EditText) view("com_ralverio_companionutil_id_passcode_edit_text" + (i + 1))).setText(code.substring(i, i + 1));
        }
    }

    /** The text of the dialog that shows next; its OK (or the confirm view's) button is clicked. */
    private String answerDialog(boolean confirm) throws Exception {
        until(() -> dialog() != null);
        Dialog d = dialog();
        // When confirm is true, the custom confirm dialog's game-name text and its positive view
        // are used. Otherwise the dialog must be an AlertDialog, and its standard message and
        // positive button are used.
        TextView message = d.findViewById(confirm ? R.id.com_ralverio_companionutil_id_alert_confirm_game_name_text : android.R.id.message);
        String text = message.getText().toString();
        if (confirm) {
            d.findViewById(R.id.dialog_permission_positive).performClick();
        } else {
            ((android.support.v7.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE).performClick();
        }
        return text;
    }

    private boolean sessionAlive() {
        // Any non-empty answer counts as alive; its contents are not checked.
        return device.service.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_SESSION_ALIVE, null).length > 0;
    }

    /** Connects to the console picked from the list, or to the one given (no list then). */
    private CompanionUtilServerData connect(CompanionUtilServerData to) throws Exception {
        // A null target makes the manager show the console list, which is answered here; a given
        // target skips the list.
        manager.connectAndStartGame(to, TITLES);
        if (to == null) {
            pickFromList();
        }
        return (CompanionUtilServerData) result();
    }

    // ---- tests ----

    @Test
    public void signinListPinAndBoot() throws Exception {
        console.setPin("12345678");
        manager.connectAndStartGame(TITLES);
        pickFromList();
        until(() -> top() instanceof CompanionUtilPinCodeActivity);
        // the connecting screen's progress images cycle: an ended fade-in starts the next one
        Activity connecting = screens.toArray(new Screen[0])[1].controller.get();
        Animation fade = connecting.findViewById(R.id.com_ralverio_companionutil_id_progress_animation_imageview1).getAnimation();
        // Asking for the transformation 1000 ms ahead runs the fade past its end without moving
        // the clock, so its end handling runs before the start time is checked.
        fade.getTransformation(AnimationUtils.currentAnimationTimeMillis() + 1000, new Transformation());
        assertTrue(fade.getStartTime() > 0);
        typePin("12345678");
        CompanionUtilServerData data = (CompanionUtilServerData) result();
        // -1 is the error value that every successful flow in these tests reports.
        assertEquals(-1, data.getError());
        assertEquals("Console1", data.getName());
        assertEquals("Game", data.getRunningAppName());
        assertEquals(TITLE, data.getConnectableGameNpTitleId());
        assertEquals(TITLE, console.getRunningAppTitleId());
        assertTrue(manager.isSignin());
        assertTrue(sessionAlive());
    }

    @Test
    public void disconnectAndPowerOff() throws Exception {
        // Tries three disconnect forms in turn, each after a reconnect to the same console.
        // Without a listener, the result comes through a screen and getResult. With a listener, it
        // arrives before disconnect returns. In power-off mode, it arrives later and the console
        // goes to standby.
        CompanionUtilServerData data = connect(null);
        assertEquals(-1, data.getError());
        manager.disconnect();
        assertEquals(Activity.RESULT_OK, result());
        assertFalse(sessionAlive());

        // Passing the earlier data connects without showing the list.
        assertEquals(-1, connect(data).getError());
        manager.disconnect(callbacks::add);
        assertEquals(List.of(Activity.RESULT_OK), callbacks);
        assertFalse(sessionAlive());

        assertEquals(-1, connect(data).getError());
        // Cleared so that the power-off result is the only entry.
        callbacks.clear();
        manager.disconnect(callbacks::add, CompanionUtilManager.DISCONNECT_MODE_POWEROFF);
        until(() -> !callbacks.isEmpty());
        assertEquals(List.of(Activity.RESULT_OK), callbacks);
        until(console::isStandby);
        assertFalse(sessionAlive());
    }

    @Test
    public void wrongPinThenPassCode() throws Exception {
        console.setPin("12345678");
        console.setPassCode("1234");
        manager.connectAndStartGame(TITLES);
        pickFromList();
        // The wrong PIN brings up an error dialog; once it is answered, the PIN screen takes the
        // right PIN.
        typePin("87654321");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.com_ralverio_companionutil_msg_comp_error_wrong_number_entered),
                answerDialog(false));
        typePin("12345678");
        // A wrong pass code shows the warning view; the right code is then typed into the same
        // four fields.
        typePassCode("4321");
        until(() -> view("com_ralverio_companionutil_id_passcode_warning") != null
                && view("com_ralverio_companionutil_id_passcode_warning").getVisibility() == View.VISIBLE);
        typePassCode("1234");
        assertEquals(-1, ((CompanionUtilServerData) result()).getError());
        // the pass code's digits are not logged
        assertTrue(ShadowLog.getLogsForTag("CompanionUtilPassCodeActivity").stream().noneMatch(l -> l.msg.contains("4")));
    }

    @Test
    public void codeScreensWithoutDialogGiveTheConvertedDetail() throws Exception {
        // app info 0: the PIN and pass code screens end at a login error without a dialog
        CompanionUtilStoreApplicationInfo.getInstance().setInfo(0);
        // The server data is set directly on the service, because these screens are built here
        // without the flow that would set it.
        ConcurrentHashMap<String, Object> server = new ConcurrentHashMap<>();
        server.put("ServerData", new CompanionUtilServerData("HOST1", "Console1", TestDevice.WIFI_IP, 997));
        device.service.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_SET_SERVERDATA, server);
        // Each screen is built with no intent and pushed, so that top() and the typing helpers act
        // on it.
        for (Class<? extends Activity> type : List.of(CompanionUtilPinCodeActivity.class, CompanionUtilPassCodeActivity.class)) {
            Screen s = new Screen();
            s.controller = Robolectric.buildActivity(type).setup();
            screens.push(s);
            if (type == CompanionUtilPinCodeActivity.class) {
                typePin("12345678");
            } else {
                typePassCode("1234");
            }
            // no session answers: the login times out
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            assertEquals(3, shadowOf(top()).getResultCode());
            assertEquals(CompanionUtilResult.convertErrorCode(2051), shadowOf(top()).getResultIntent().getIntExtra("errorDetail", 0));
        }
    }

    @Test
    public void standbyConsoleIsWokenThenLoggedIn() throws Exception {
        // In standby the flow has to wake the console before login, and the wakeup count shows
        // that it did.
        console.setStandby(true);
        manager.connectAndStartGame(TITLES);
        pickFromList();
        CompanionUtilServerData data = (CompanionUtilServerData) result();
        assertEquals(-1, data.getError());
        assertTrue(console.getWakeupCount() > 0);
        assertEquals(TITLE, console.getRunningAppTitleId());
    }

    @Test
    public void bootConfirmClosesTheRunningTitle() throws Exception {
        // Another title running makes the flow ask to close it, and the confirm dialog shows that
        // title's name.
        console.setRunningApp("WXYZ99999_00", "Other");
        manager.connectAndStartGame(TITLES);
        pickFromList();
        assertEquals("Other", answerDialog(true));
        assertEquals(-1, ((CompanionUtilServerData) result()).getError());
        assertEquals(TITLE, console.getRunningAppTitleId());
    }

    /** Answers the next dialog; the flow then ends with error 3 and the detail of the code the dialog told. */
    private void assertError3(int code, int message) throws Exception {
        // The dialog's text must equal the given string resource, and the flow's result must then
        // carry error 3 and the converted code.
        assertEquals(RuntimeEnvironment.getApplication().getString(message), answerDialog(false));
        CompanionUtilServerData data = (CompanionUtilServerData) result();
        assertEquals(3, data.getError());
        assertEquals(CompanionUtilResult.convertErrorCode(code), data.getDetailError());
    }

    @Test
    public void timeoutsAndNoWifiEndWithError3() throws Exception {
        // the console stops answering while the user confirms: the boot times out after 10 minutes
        console.setRunningApp("WXYZ99999_00", "Other");
        manager.connectAndStartGame(TITLES);
        pickFromList();
        until(() -> dialog() != null);
        // The console goes silent only after the confirm dialog shows, so the boot step, not
        // discovery, is what times out once the clock is moved 10 minutes.
        console.setSilent(true);
        answerDialog(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertError3(2050, R.string.com_ralverio_companionutil_msg_comp_error_connection_timeout);
        // the console given is not found within the discovery window
        manager.connectAndStartGame(new CompanionUtilServerData("HOST1", "Console1", TestDevice.WIFI_IP, 997), TITLES);
        assertError3(2050, R.string.com_ralverio_companionutil_msg_comp_error_connection_timeout);
        // no Wi-Fi
        shadowOf(device.activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        manager.connectAndStartGame(TITLES);
        assertError3(0x801, R.string.com_ralverio_companionutil_msg_error_network_connection); // ERROR_DETAIL_NO_NETWORK
    }
}
