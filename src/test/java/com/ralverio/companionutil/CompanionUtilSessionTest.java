/*
 * Tests CompanionUtilSession against a ConsoleStandIn at 10.99.0.1. A Recorder receives every
 * session callback into one queue. Each test calls start(port), which opens a session and waits
 * for its first login result, then sends requests and reads back the matching result type with
 * Recorder.next. setUp fills the singleton account and application-info stores before every test,
 * because those stores outlive a single test. tearDown stops the session before closing the
 * console.
 */
package com.ralverio.companionutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralverio.companionutil.web.CompanionUtilAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.ConsoleStandIn;

/**
 * A session started by CompanionUtilSession against the console stand-in in the test LAN.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanionUtilSessionTest {

    static final String CONSOLE_IP = "10.99.0.1";
    private static final String TITLE = "ABCD12345_00";

    private ConsoleStandIn console;
    private CompanionUtilSession session;
    /**
     * JUnit 4 builds a new test instance per test, so each test gets an empty event queue.
     */
    private final Recorder rec = new Recorder();

    /** Keeps what the session reports, in order; a socket close is the string "close". */
    static final class Recorder implements ICompanionUtilSessionCallback {
        /**
         * A blocking queue lets next wait, with a timeout, until an event is added.
         */
        final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();

        /** The next event of the type, skipping others. */
        <T> T next(Class<T> type, int seconds) throws InterruptedException {
            // The deadline is fixed once and computed in long, so the millisecond product cannot
            // overflow int. For example, seconds 5 gives end = now + 5000.
            long end = System.currentTimeMillis() + seconds * 1000L;
            // The remaining time is recomputed on each pass, so skipped events never stretch the
            // wait past the deadline; once left reaches 0 the loop ends.
            for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
                // poll gives null on timeout, and isInstance(null) is false, so a timeout just
                // ends the loop.
                Object o = events.poll(left, TimeUnit.MILLISECONDS);
                // Events of other types are dropped here, not put back, so a later next call
                // cannot find them.
                if (type.isInstance(o)) {
                    return type.cast(o);
                }
            }
            // fail throws, so the return below is never reached.
            fail("no " + type.getSimpleName());
            return null;
        }

        public CompanionUtilDebugSetting loadDebugSettings() { return null; }
        public void loginResultCallback(CompanionUtilPacketLoginResult p) { events.add(p); }
        public void logoutResultCallback(CompanionUtilPacketLogoutResult p) { events.add(p); }
        public void bootResultCallback(CompanionUtilPacketBootResult p) { events.add(p); }
        public void bootResult2Callback(CompanionUtilPacketBootResult2 p) { events.add(p); }
        public void oskStartResultCallback(CompanionUtilPacketOSKStartResult p) { events.add(p); }
        public void oskChangeStringsCallback(CompanionUtilPacketOSKChangeStrings p) { events.add(p); }
        public void oskControlCallback(CompanionUtilPacketOSKControl p) { events.add(p); }
        public void standbyResultCallback(CompanionUtilPacketStandbyResult p) { events.add(p); }
        public void httpdStatusCallback(CompanionUtilPacketHttpdStatus p) { events.add(p); }
        public void screenStatusCallback(CompanionUtilPacketScreenStatus p) { events.add(p); }
        public void serverStatusCallback(CompanionUtilPacketServerStatus p) { events.add(p); }
        /**
         * A String marks the close, so next(String.class, ...) waits for it among packet events.
         */
        public void socketCloseCallback() { events.add("close"); }
        public void commentViewerStartResultCallback(CompanionUtilPacketCommentViewerStartResult p) { events.add(p); }
        public void commentViewerNewCommentCallback(CompanionUtilPacketCommentViewerNewComment p) { events.add(p); }
        public void commentViewerNewCommentHalfCallback(CompanionUtilPacketCommentViewerNewCommentHalf p) { events.add(p); }
        public void commentViewerEventCallback(CompanionUtilPacketCommentViewerEvent p) { events.add(p); }
    }

    /**
     * Checks up to 50 times, 100 ms apart (about 5 s). The final assert checks once more, so a
     * condition still false then fails the test.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Before
    public void setUp() throws Exception {
        console = new ConsoleStandIn(CONSOLE_IP, "HOST1", "Console1");
        CompanionUtilAccount account = new CompanionUtilAccount();
        account.mAccountId = "user1";
        // Both stores are singletons shared by all tests, so every field a test may change is set
        // here again.
        CompanionUtilStoreAccount store = CompanionUtilStoreAccount.getInstance();
        store.setAccount(account);
        store.setPinCode("");
        store.setPassCode("");
        CompanionUtilStoreApplicationInfo app = CompanionUtilStoreApplicationInfo.getInstance();
        // The console later reports these two values as "com.example.game/1.0", package and
        // version joined by a slash.
        app.setPackageName("com.example.game");
        app.setAppVersion("1.0");
    }

    @After
    public void tearDown() {
        // session stays null only if a test never reached start.
        if (session != null) {
            session.stopSession();
        }
        console.close();
    }

    /**
     * The recorder is set before startSession so it is in place for the login result. The return
     * value is the result code of the first login result within 15 s.
     */
    private int start(int port) throws InterruptedException {
        session = new CompanionUtilSession(CONSOLE_IP, port);
        session.setCallback(rec);
        session.startSession();
        return rec.next(CompanionUtilPacketLoginResult.class, 15).getResult();
    }

    /** Like a user typing, after the result has been handled. */
    private void retry(String pin, String passCode) throws InterruptedException {
        Thread.sleep(300);
        // The store is updated before retryLogin, so the retry carries the new PIN and pass code.
        CompanionUtilStoreAccount.getInstance().setPinCode(pin);
        CompanionUtilStoreAccount.getInstance().setPassCode(passCode);
        session.retryLogin();
    }

    @Test
    public void loginOverEncryptedLinkThenLogout() throws Exception {
        // The console listens on 997; 0 is a successful login.
        assertEquals(0, start(997));
        // the login request went out encrypted after the session key; app info follows it
        waitFor(() -> "com.example.game/1.0".equals(console.getAppInfo()));
        // The console counts launches; at least one must have happened by now.
        assertTrue(console.getLaunchCount() > 0);
        session.logout();
        assertEquals(0, rec.next(CompanionUtilPacketLogoutResult.class, 5).getResult());
        // logged out: a second logout is refused locally
        session.logout();
        assertEquals(2051, rec.next(CompanionUtilPacketLogoutResult.class, 5).getResult());
    }

    @Test
    public void pinAndPassCodeRules() throws Exception {
        console.setPin("1234");
        console.setPassCode("pass");
        // With both a PIN and a pass code required, a login with neither gives 20.
        assertEquals(20, start(997));
        // Sequence: a wrong PIN gives 23, the right PIN gives 22 (pass code still needed), a wrong
        // pass code gives 24, and the right one gives 0.
        retry("9999", "");
        assertEquals(23, rec.next(CompanionUtilPacketLoginResult.class, 5).getResult());
        retry("1234", "");
        assertEquals(22, rec.next(CompanionUtilPacketLoginResult.class, 5).getResult());
        // the right PIN registered this user: the pass code screen sends no PIN
        retry("", "wrong");
        assertEquals(24, rec.next(CompanionUtilPacketLoginResult.class, 5).getResult());
        retry("", "pass");
        assertEquals(0, rec.next(CompanionUtilPacketLoginResult.class, 5).getResult());
        // convertErrorCode maps 23, the wrong-PIN code above, to ERROR_DETAIL_PIN_IS_UNMATCHED.
        assertEquals(CompanionUtilResult.ERROR_DETAIL_PIN_IS_UNMATCHED, CompanionUtilResult.convertErrorCode(23));
    }

    @Test
    public void bootAndBootWithConfirm() throws Exception {
        console.installTitle(TITLE, "Game");
        console.installTitle("WXYZ99999_00", "Other");
        assertEquals(0, start(997));
        // This title is not installed on the console, so the console answers ERROR_NO_SUCH_GAME.
        session.gameBoot(new ArrayList<>(Arrays.asList("NONE00000_00")));
        assertEquals(ConsoleStandIn.ERROR_NO_SUCH_GAME, rec.next(CompanionUtilPacketBootResult.class, 5).getResult());
        session.gameBoot(new ArrayList<>(Arrays.asList(TITLE)));
        assertEquals(0, rec.next(CompanionUtilPacketBootResult.class, 5).getResult());
        assertEquals(TITLE, console.getRunningAppTitleId());

        ArrayList<String> other = new ArrayList<>(Arrays.asList("WXYZ99999_00"));
        // Dialog id 0 while TITLE is running: the console answers 31 with the running title's name
        // and a dialog id.
        session.gameBoot2(new CompanionUtilPacketBootRequest2(0, 0, other));
        CompanionUtilPacketBootResult2 confirm = rec.next(CompanionUtilPacketBootResult2.class, 5);
        assertEquals(31, confirm.getResult());
        assertEquals("Game", confirm.getObstructionTitleName());
        // Passing that dialog id back confirms the switch, after which the other title runs.
        session.gameBoot2(new CompanionUtilPacketBootRequest2(confirm.getObstructionDialogId(), 0, other));
        assertEquals(0, rec.next(CompanionUtilPacketBootResult2.class, 5).getResult());
        assertEquals("WXYZ99999_00", console.getRunningAppTitleId());
    }

    @Test
    public void keyboardStartChangeControl() throws Exception {
        // The keyboard is open before the session starts, holding "hi".
        console.openKeyboard("hi", 16);
        assertEquals(0, start(997));
        session.sendClientStatus();
        // The server status answer to sendClientStatus reports the open keyboard.
        assertTrue(rec.next(CompanionUtilPacketServerStatus.class, 5).isOskOpened());
        session.oskStart();
        CompanionUtilPacketOSKStartResult started = rec.next(CompanionUtilPacketOSKStartResult.class, 5);
        assertEquals(0, started.getResult());
        assertEquals("hi", started.getString());
        session.oskChgStr(new CompanionUtilPacketOSKChangeStrings("hello"));
        // No callback confirms a client-side change, so the test polls the console's text.
        waitFor(() -> "hello".equals(console.getKeyboardText()));
        console.typeOnConsole("hello!");
        // Typing on the console reaches the client as an OSKChangeStrings packet.
        assertEquals("hello!", rec.next(CompanionUtilPacketOSKChangeStrings.class, 5).getString());
        // OPTION_RETURN closes the keyboard and commits its current text.
        session.oskControl(new CompanionUtilPacketOSKControl(CompanionUtilPacketOSKControl.OPTION_RETURN));
        waitFor(() -> !console.isKeyboardOpen());
        assertEquals("hello!", console.getCommittedText());
        // the keyboard is closed now: a new start is refused by the console
        session.oskStart();
        assertEquals(ConsoleStandIn.ERROR_INVALID_PARAMETER, rec.next(CompanionUtilPacketOSKStartResult.class, 5).getResult());
    }

    @Test
    public void standbyResultThenConsoleCloses() throws Exception {
        assertEquals(0, start(997));
        session.standbyRequest(3000L);
        // With the console answering, result 0 comes first, then the console drops the connection,
        // which arrives as "close".
        assertEquals(0, rec.next(CompanionUtilPacketStandbyResult.class, 5).getResult());
        assertEquals("close", rec.next(String.class, 5));
        assertTrue(console.isStandby());
        assertFalse(session.isSocketAlive());
    }

    @Test
    public void standbyTimerWhenConsoleSilent() throws Exception {
        assertEquals(0, start(997));
        // A silent console never answers, so the 2050 result comes from the session itself within
        // 5 s.
        console.setSilent(true);
        session.standbyRequest(1000L);
        assertEquals(2050, rec.next(CompanionUtilPacketStandbyResult.class, 5).getResult());
        assertFalse(console.isStandby());
    }

    @Test
    public void consoleClosingSocketReachesCallback() throws Exception {
        assertEquals(0, start(997));
        // The oskStart result is never read; next(String.class, ...) skips it if it arrives first.
        session.oskStart();
        console.closeConnections();
        assertEquals("close", rec.next(String.class, 5));
        assertFalse(session.isSocketAlive());
    }

    @Test
    public void noConsoleListeningGives2050() throws Exception {
        // Nothing listens on 998, and the login result is 2050, the same code as the
        // silent-standby case.
        assertEquals(2050, start(998));
    }
}
