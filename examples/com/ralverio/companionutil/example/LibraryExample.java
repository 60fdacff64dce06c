package com.ralverio.companionutil.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.ListView;

import com.draratro.snei.np.android.sso.client.BrowserActivity;

import com.ralverio.companionutil.CompanionUtilInitialInfo;
import com.ralverio.companionutil.CompanionUtilManager;
import com.ralverio.companionutil.CompanionUtilRemoteOskActivity;
import com.ralverio.companionutil.CompanionUtilRemoteOskData;
import com.ralverio.companionutil.CompanionUtilServerData;
import com.ralverio.companionutil.R;
import com.ralverio.companionutil.TestDevice;
import com.ralverio.companionutil.CompanionUtilSigninData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import standin.AccountServiceStandIn;
import standin.ConsoleStandIn;

/**
 * An app's part: an activity that binds the library's service, sets its initial info, signs in
 * and prints the online id, then connects to a console running its game and prints the server
 * data it got. Robolectric plays the device and the system (it binds the service,
 * runs the screens the library starts and hands their result back); the sign-in client, the
 * account web service and the console are the stand-ins in stubs/. Run by {@code mvn -B -o test -Pexamples}.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    private static final String TITLE = "ABCD12345_00";

    /** The app's activity. */
    public static class AppActivity extends Activity {
        final CompanionUtilManager manager = new CompanionUtilManager(1000);

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Handler notices = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    System.out.println("notice " + msg.what);
                }
            };
            manager.bindService(this, notices, result -> {
                System.out.println("bindService: " + result);
                CompanionUtilInitialInfo info = new CompanionUtilInitialInfo();
                info.setClientId("example-client");
                info.setClientSecret("example-secret");
                manager.setInitialInfo(info);
                manager.signin();
            });
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            Object result = manager.getResult(requestCode, resultCode, data);
            if (requestCode == 1000 + CompanionUtilManager.REQUEST_SIGNIN) {
                System.out.println("signin: error " + ((CompanionUtilSigninData) result).getError());
                System.out.println("online id: " + manager.getOnlineId());
                manager.connectAndStartGame(new ArrayList<>(List.of(TITLE)));
            } else if (requestCode == 1000 + CompanionUtilManager.REQUEST_CONNECT_AND_START_GAME) {
                CompanionUtilServerData server = (CompanionUtilServerData) result;
                System.out.println("connectAndStartGame: error " + server.getError() + ", " + server.getName() + " at "
                        + server.getIpAddress() + ", running " + server.getRunningAppName() + " (" + server.getConnectableGameNpTitleId() + ")");
            }
            if (requestCode == 1000 + CompanionUtilManager.REQUEST_OPEN_REMOTE_OSK) {
                CompanionUtilRemoteOskData osk = (CompanionUtilRemoteOskData) result;
                System.out.println("remote keyboard: error " + osk.getError() + ", text " + osk.getText());
            }
        }
    }

    @Test
    public void run() throws Exception {
        TestDevice wifi = new TestDevice(true); // Wi-Fi on, the session service ready to bind
        // the account service (its host names take the NP name of the app's manifest meta-data)
        AccountServiceStandIn web = TestDevice.startAccountService();
        ConsoleStandIn console = new ConsoleStandIn(TestDevice.WIFI_IP, "HOST1", "LivingRoom");
        console.installTitle(TITLE, "Game");
        console.setRunningApp(TITLE, "Game");
        try {
            AppActivity app = Robolectric.setupActivity(AppActivity.class);
            idle();
            // the progress images of the connecting screen cycle: frames follow the clock
            ShadowChoreographer.setPaused(true);
            runScreens(app);
            runScreens(app);
            typeOnConsoleKeyboard(app, console);
        } finally {
            console.close();
            web.close();
            wifi.close();
        }
    }

    /**
     * The system: runs the screens the app's last request started, each result going back to the
     * screen that asked for it (the user picks the first console of a list), then gives the app
     * its result.
     */
    @SuppressWarnings("unchecked")
    private static void runScreens(Activity app) throws Exception {
        // each screen: {controller, the intent whose request it answers, the screen waiting for it}
        Deque<Object[]> screens = new ArrayDeque<>();
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                Class<Activity> type = (Class<Activity>) Class.forName(next.getComponent().getClassName());
                ActivityController<Activity> started = Robolectric.buildActivity(type, next).setup();
                Object[] top = screens.peek();
                if (started.get() instanceof BrowserActivity) {
                    started.pause().stop().destroy(); // the sign-in page, done by itself
                } else if ((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0) {
                    screens.push(new Object[] {started, top[1], top[2]});
                    top[1] = null; // a result forwarded to the next screen: that one answers
                } else {
                    screens.push(new Object[] {started, next, top});
                }
            }
            ListView list = screens.isEmpty() ? null : ((ActivityController<Activity>) screens.peek()[0]).get().findViewById(R.id.listView);
            if (list != null && list.getCount() > 0) {
                shadowOf(list).performItemClick(0);
            }
            for (Object[] s : new ArrayList<>(screens)) {
                Activity screen = ((ActivityController<Activity>) s[0]).get();
                if (screen.isFinishing()) {
                    screens.remove(s);
                    ((ActivityController<Activity>) s[0]).pause().stop().destroy();
                    Activity to = s[2] == null ? app : ((ActivityController<Activity>) ((Object[]) s[2])[0]).get();
                    if (s[1] != null) {
                        shadowOf(to).receiveResult((Intent) s[1], shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
                    }
                    if (to == app && s[1] != null) {
                        return;
                    }
                }
            }
        }
        throw new AssertionError("the screens gave no result");
    }

    /**
     * On the connected console a game asks for a word: the app opens the remote keyboard, the
     * user types "hello" and taps Done, and the system gives the app the screen's result.
     */
    private static void typeOnConsoleKeyboard(AppActivity app, ConsoleStandIn console) throws Exception {
        console.openKeyboard("", 16);
        app.manager.openRemoteOsk(CompanionUtilManager.REMOTE_OSK_MODE_NONE);
        Intent request = shadowOf(app).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(CompanionUtilRemoteOskActivity.class, request).setup().get();
        EditText field = screen.findViewById(R.id.com_ralverio_companionutil_id_remote_osk_edit_text);
        for (long end = System.currentTimeMillis() + 5000; !field.isEnabled() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            // until the console hands its keyboard over (the clock runs: the connecting screen paused frames)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        field.setText("hello");
        screen.findViewById(R.id.com_ralverio_companionutil_id_remote_osk_done_button).performClick();
        shadowOf(app).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        for (int i = 0; i < 100 && console.getCommittedText() == null; i++) {
            Thread.sleep(50); // the text and the close reach the console
        }
        System.out.println("the console's keyboard got: " + console.getCommittedText());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
