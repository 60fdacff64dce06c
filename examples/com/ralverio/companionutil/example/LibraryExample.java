package com.ralverio.companionutil.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ralverio.companionutil.CompanionUtilInitialInfo;
import com.ralverio.companionutil.CompanionUtilManager;
import com.ralverio.companionutil.CompanionUtilNpConfig;
import com.ralverio.companionutil.CompanionUtilSessionService;
import com.ralverio.companionutil.CompanionUtilSigninData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.AccountServiceStandIn;

/**
 * An app's part: an activity that binds the library's service, sets its initial info, signs in
 * and prints the online id. Robolectric plays the device and the system (it binds the service,
 * runs the screens the library starts and hands their result back); the sign-in client and the
 * account web service are the stand-ins in stubs/. Run by {@code mvn -B -o test -Pexamples}.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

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
            }
        }
    }

    @Test
    public void run() throws Exception {
        Application device = RuntimeEnvironment.getApplication();
        // the app's manifest meta-data: the NP name of the account service's host names
        Bundle meta = new Bundle();
        meta.putString(CompanionUtilNpConfig.META_DATA_NP_NAME, "np");
        shadowOf(device.getPackageManager()).getInternalMutablePackageInfo(device.getPackageName())
                .applicationInfo.metaData = meta;
        CompanionUtilSessionService service = Robolectric.setupService(CompanionUtilSessionService.class);
        Intent bind = new Intent(device, CompanionUtilSessionService.class);
        shadowOf(device).setComponentNameAndServiceForBindService(new ComponentName(device, bind.getComponent().getClassName()),
                service.onBind(bind));
        AccountServiceStandIn web = new AccountServiceStandIn();
        try {
            AppActivity app = Robolectric.setupActivity(AppActivity.class);
            idle();
            runScreens(app);
        } finally {
            web.close();
            service.onUnbind(bind);
        }
    }

    /** The system: runs the screens the app started until the last one finishes, then gives the app its result. */
    @SuppressWarnings("unchecked")
    private static void runScreens(Activity app) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
        Intent intent = shadowOf(app).getNextStartedActivity();
        Activity screen = null;
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (intent != null) {
                Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
                Activity started = Robolectric.buildActivity(type, intent).setup().get();
                // a result forwarded to the next screen: that one answers the app
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0 || screen == null) {
                    screen = started;
                }
            }
            idle();
            intent = shadowOf(screen).getNextStartedActivity();
            if (intent == null && screen.isFinishing()) {
                shadowOf(app).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
                return;
            }
        }
        throw new AssertionError("the screens gave no result");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
