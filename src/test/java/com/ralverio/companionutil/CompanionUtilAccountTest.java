/*
 * Drives the manager's account calls through Robolectric. Each test starts an account service
 * through TestDevice, binds the manager to a CompanionUtilSessionService that Robolectric sets up,
 * and gives it client ids. drive then plays each screen a request starts, clicks OK on any dialog,
 * and passes the finished screen's result to getResult. SsoStandIn keeps grants that tests look up
 * by token or code, and tests reset, revoke or invalidate it to reach error paths. idle() runs the
 * main looper's queued work, so tests call it after a bind, broadcast or invalidation before
 * checking the effect.
 */
package com.ralverio.companionutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.draratro.snei.np.android.sso.client.BrowserActivity;
import com.draratro.snei.np.android.sso.client.SsoClientAttribute;
import com.draratro.snei.np.android.sso.client.SsoClientConfiguration;
import com.draratro.snei.np.android.sso.client.SsoClientManager;
import com.draratro.snei.np.android.sso.client.SsoSpec;
import com.draratro.snei.np.android.sso.client.SsoStandIn;
import com.draratro.snei.np.android.sso.client.SsoType;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import standin.AccountServiceStandIn;

/**
 * Sign-in, authorize, account getters, web API connection and device id, through the manager
 * and its screens as an app joins them, against the sign-in client and account service
 * stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanionUtilAccountTest {

    private static final int OFFSET = 1000;

    private final CompanionUtilManager manager = new CompanionUtilManager(OFFSET);
    /**
     * Holds the what of each Handler message the manager posts, in order; tests compare it with
     * NOTIFY_SIGNIN_ACCOUNT_UPDATED.
     */
    private final List<Integer> notices = new ArrayList<>();
    /**
     * Holds the message text of each error dialog drive confirmed, in the order shown.
     */
    private final List<String> dialogs = new ArrayList<>();
    /**
     * Counts the requests it receives through getRequests; tests use the count to see whether a
     * call reached the service.
     */
    private AccountServiceStandIn web;
    private CompanionUtilSessionService service;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        web = TestDevice.startAccountService();
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(CompanionUtilSessionService.class);
        // Routes the manager's bindService to this service's binder, so the manager binds to the
        // same instance that tearDown unbinds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CompanionUtilSessionService.class),
                service.onBind(new Intent(app, CompanionUtilSessionService.class)));
        host = Robolectric.setupActivity(Activity.class);
        Object[] bound = {null};
        // The third argument receives the bind result, which the assertion below expects to be
        // RESULT_OK.
        manager.bindService(host, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                notices.add(msg.what);
            }
        }, result -> bound[0] = result);
        // The bind's connection callback runs only when the main looper is idled, so the result is
        // checked after this call.
        idle();
        assertEquals(Activity.RESULT_OK, bound[0]);
        CompanionUtilInitialInfo info = new CompanionUtilInitialInfo();
        info.setClientId("client");
        info.setClientSecret("secret");
        info.setAppServerClientId("appserver");
        // These ids appear in the grants: sign-in tokens carry client id "client" and
        // authorization codes carry "appserver".
        manager.setInitialInfo(info);
    }

    @After
    public void tearDown() {
        service.onUnbind(null);
        web.close();
        // installServiceApp replaces the static attribute, so it is reset here to keep it from
        // reaching the next test.
        SsoClientConfiguration.setAttribute(new SsoClientAttribute());
    }

    /**
     * Runs the screens the last request started, as the system would (a forwarded result goes to
     * the app), answers error dialogs with OK, and hands the result to getResult.
     */
    private Object drive(boolean cancelBrowser) throws Exception {
        // The request code comes from the for-result record and the intent from the started list;
        // both describe the one screen the request started.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        Activity screen = open(shadowOf(host).getNextStartedActivity(), false);
        // Polls for up to 20 seconds in 20 ms steps, because the screens finish work on background
        // threads. Each pass first confirms a showing dialog, then opens a newly started screen,
        // and otherwise returns once the watched screen is finishing.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (dialog != null && dialog.isShowing()) {
                dialogs.add(((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
                ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
            } else if (next != null) {
                Activity opened = open(next, cancelBrowser);
                // A browser screen is opened but not followed; the loop keeps watching the screen
                // that started it, and that screen's finish gives the result.
                if (!(opened instanceof BrowserActivity)) {
                    screen = opened;
                }
            } else if (screen.isFinishing()) {
                // Passes the request code, result code and result intent to getResult, as the
                // system would pass a finished screen's result back to its caller.
                return manager.getResult(started.requestCode, shadowOf(screen).getResultCode(),
                        shadowOf(screen).getResultIntent());
            }
        }
        // fail throws, so the return below is never reached.
        fail("no result");
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent, boolean cancel) throws Exception {
        Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        // When cancelling, the browser is only created and started and then backed out, so it
        // finishes without loading a page; other screens go through full setup up to visible.
        if (cancel && BrowserActivity.class.isAssignableFrom(type)) {
            Activity browser = Robolectric.buildActivity(type, intent).create().start().get();
            browser.onBackPressed();
            return browser;
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A trusted sign-in service app of the version is installed (the client then signs in through it). */
    private static void installServiceApp(int version) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = new SsoClientAttribute().getPackageName();
        info.versionCode = version;
        // The signature bytes feed the fingerprint below, so the package counts as trusted only
        // while both use the same bytes.
        info.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        // SHA-1 of the signature bytes, written as 40 upper-case hex digits with leading zeros, is
        // set as the only trusted fingerprint.
        String sha1 = String.format("%040X", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(new byte[] {1, 2, 3})));
        SsoClientConfiguration.setAttribute(new SsoClientAttribute() {
            @Override
            public Set<String> getSignatureFingerprintSet() {
                return Collections.singleton(sha1);
            }
        });
        // signinEndsWhenTheClientCannotBeMadeAnew revokes this permission to keep the client from
        // being made anew.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signinFormsStoreTokenAndAccount() throws Exception {
        // nobody signed in: the transparent screen hands over to the sign-in screen
        manager.signinTransparent(CompanionUtilManager.TYPE_SIGNIN_TRANSPARENT_INDICATOR);
        // The first sign-in gives an access token granted to client "client" with scope
        // psn:clientapp.
        assertEquals(Activity.RESULT_OK, ((CompanionUtilSigninData) drive(false)).getError());
        SsoStandIn.Grant grant = SsoStandIn.lookup(manager.getAccessToken());
        assertEquals(SsoStandIn.ACCESS_TOKEN, grant.kind);
        assertEquals("client", grant.clientId);
        assertEquals("psn:clientapp", grant.scope);
        String first = manager.getAccessToken();
        manager.signin();
        assertEquals(Activity.RESULT_OK, ((CompanionUtilSigninData) drive(false)).getError());
        // Each sign-in gets a new access token, even for the same account.
        assertFalse(first.equals(manager.getAccessToken()));
        // Changes the account the sign-in flow returns, so the next sign-in shows the other online
        // id and account id.
        SsoStandIn.setAccount("2000000000000000002", "OtherUser");
        manager.signinAsAnotherUser();
        assertEquals(Activity.RESULT_OK, ((CompanionUtilSigninData) drive(false)).getError());
        assertEquals("OtherUser", manager.getOnlineId());
        // With an account already signed in, the form-less screen completes without showing the
        // form.
        manager.signinTransparentWithoutForm(CompanionUtilManager.TYPE_SIGNIN_TRANSPARENT_WITHOUT_FORM_WITHOUT_INDICATOR);
        assertEquals(Activity.RESULT_OK, ((CompanionUtilSigninData) drive(false)).getError());
        assertEquals("2000000000000000002", manager.getAccountId());
        // each sign-in loaded its account from the account service
        assertEquals(4, web.getRequests().size());
    }

    @Test
    public void accountGettersNeedSignin() throws Exception {
        for (ThrowingRunnable getter : new ThrowingRunnable[] {manager::getOnlineId, manager::getAccountId,
                manager::getAccessToken, manager::getIdToken}) {
            // Each getter throws before any sign-in instead of returning a value.
            assertThrows(CompanionUtilNotSigninException.class, getter);
        }
        assertFalse(manager.isSignin());
        manager.signin();
        drive(false);
        assertTrue(manager.isSignin());
        assertEquals("StandInUser", manager.getOnlineId());
        assertEquals("1000000000000000001", manager.getAccountId());
        assertEquals(SsoStandIn.ID_TOKEN, SsoStandIn.lookup(manager.getIdToken()).kind);
    }

    @Test
    public void authorizeGivesCodeForClientAndScope() throws Exception {
        // nobody signed in: the transparent screen hands over to the authorize screen
        manager.authorizeTransparent("psn:extra", CompanionUtilManager.TYPE_AUTHORIZE_TRANSPARENT_WITHOUT_INDICATOR);
        CompanionUtilAuthorizationCodeData data = (CompanionUtilAuthorizationCodeData) drive(false);
        assertEquals(Activity.RESULT_OK, data.getError());
        SsoStandIn.Grant grant = SsoStandIn.lookup(data.getAuthCode());
        assertEquals(SsoStandIn.CODE, grant.kind);
        assertEquals("appserver", grant.clientId);
        assertEquals("psn:s2s,psn:extra", grant.scope);
        manager.authorize(null);
        data = (CompanionUtilAuthorizationCodeData) drive(false);
        assertEquals("psn:s2s", SsoStandIn.lookup(data.getAuthCode()).scope);
        SsoStandIn.setAccount("2000000000000000002", "OtherUser");
        manager.authorizeAsAnotherUser(null);
        data = (CompanionUtilAuthorizationCodeData) drive(false);
        assertEquals("OtherUser", SsoStandIn.lookup(data.getAuthCode()).onlineId);
    }

    @Test
    public void accountEventsClearSigninAndNotify() throws Exception {
        manager.signin();
        drive(false);
        // An outside sign-out posts one account-updated notice and clears the manager's sign-in.
        SsoStandIn.signOutExternally();
        idle();
        assertEquals(Arrays.asList(CompanionUtilManager.NOTIFY_SIGNIN_ACCOUNT_UPDATED), notices);
        assertFalse(manager.isSignin());
        manager.signin();
        drive(false);
        // Invalidating the client instances clears the sign-in as well and posts the second
        // notice.
        SsoStandIn.invalidateInstances();
        idle();
        assertEquals(2, notices.size());
        assertFalse(manager.isSignin());
        // the client was made anew: signing in works again
        manager.signinTransparent(CompanionUtilManager.TYPE_SIGNIN_TRANSPARENT_WITHOUT_INDICATOR);
        assertEquals(Activity.RESULT_OK, ((CompanionUtilSigninData) drive(false)).getError());
    }

    @Test
    public void serviceAppBroadcastsClearSignin() throws Exception {
        Intent removed = new Intent("com.draratro.snei.np.android.sso.service.action.ACCOUNT_REMOVED");
        manager.signin();
        drive(false);
        // not signed in through the service app: its broadcasts are not for this app
        removed.putExtra("pl1", CompanionUtilStoreToken.getInstance().getToken().digest);
        host.sendBroadcast(removed);
        idle();
        assertTrue(manager.isSignin());
        // Installs a trusted service app of version 1 and invalidates the client, so the next
        // sign-in goes through that app and its broadcasts apply.
        installServiceApp(1);
        SsoStandIn.invalidateInstances();
        idle();
        manager.signin();
        drive(false);
        notices.clear();
        Intent changed = new Intent("com.draratro.snei.np.android.sso.service.action.ACCOUNT_CHANGED");
        // ACCOUNT_CHANGED keeps the sign-in, while ACCOUNT_REMOVED below clears it and posts a
        // single notice.
        host.sendBroadcast(changed.putExtra("pl1", CompanionUtilStoreToken.getInstance().getToken().digest));
        idle();
        assertTrue(manager.isSignin());
        host.sendBroadcast(removed);
        idle();
        assertEquals(Arrays.asList(CompanionUtilManager.NOTIFY_SIGNIN_ACCOUNT_UPDATED), notices);
        assertFalse(manager.isSignin());
        // this service app is too old to authorize
        assertThrows(CompanionUtilCoordinationAppUnsupportedException.class, () -> manager.authorize(null));
    }

    @Test
    public void webApiConnectionCarriesTokenAndCachesBaseUrl() throws Exception {
        assertThrows(CompanionUtilNotSigninException.class, () -> manager.psnWebApiGetUrlConnection("userProfile", "/v1/me"));
        manager.signin();
        drive(false);
        // The group name and path are joined under the base URL that the account service returns
        // for the group.
        HttpURLConnection con = manager.psnWebApiGetUrlConnection("userProfile", "/v1/me");
        assertEquals("https://asm.np.community.playstation.net/userProfile/v1/me", con.getURL().toString());
        assertEquals(200, con.getResponseCode());
        assertEquals("StandInUser", new JSONObject(new String(con.getInputStream().readAllBytes(), "UTF-8")).getString("onlineId"));
        int requests = web.getRequests().size();
        // A path with or without its leading slash gives the same URL, and the cached base URL
        // means no new request reaches the account service.
        con = manager.psnWebApiGetUrlConnection("userProfile", "v1/friends");
        assertEquals("https://asm.np.community.playstation.net/userProfile/v1/friends", con.getURL().toString());
        assertEquals(requests, web.getRequests().size());
        // a revoked token: the web API and the base URL service refuse it
        SsoStandIn.revoke(manager.getAccessToken());
        // This connection was not connected before the revoke, so its first request carries the
        // revoked token and gets 401.
        assertEquals(401, con.getResponseCode());
        // A new group needs its base URL fetched, which is refused; the status and error code
        // reach the caller in CompanionUtilWebApiException.
        CompanionUtilWebApiException e = assertThrows(CompanionUtilWebApiException.class,
                () -> manager.psnWebApiGetUrlConnection("gameList", "/v1/games"));
        assertEquals(401, e.getStatusCode());
        assertEquals(AccountServiceStandIn.ERROR_INVALID_TOKEN, e.getErrorCode());
    }

    @Test
    public void duidIsTheSigninClients() throws Exception {
        String duid = manager.getDuid();
        // The device id has 32 characters, matches what SsoClientManager gives, and stays the same
        // on a second call.
        assertEquals(32, duid.length());
        SsoClientManager client = SsoClientManager.get(host, Collections.singletonList(new SsoSpec(SsoType.WEB_BROWSER, 0)), null, null);
        assertEquals(client.getDuid(), duid);
        assertEquals(duid, manager.getDuid());
    }

    @Test
    public void screensFinishOnCancel() throws Exception {
        manager.signin();
        // Backing out of the browser ends the request with RESULT_CANCELED and no sign-in.
        CompanionUtilSigninData signin = (CompanionUtilSigninData) drive(true);
        assertEquals(Activity.RESULT_CANCELED, signin.getError());
        assertFalse(manager.isSignin());
        manager.authorizeAsAnotherUser(null);
        assertEquals(Activity.RESULT_CANCELED, ((CompanionUtilAuthorizationCodeData) drive(true)).getError());
    }

    @Test
    public void screensFinishWithoutNetwork() throws Exception {
        // With no active network, each screen shows one error dialog and finishes with error 3,
        // which makes two dialogs for the two requests.
        shadowOf(host.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        manager.signinTransparent(CompanionUtilManager.TYPE_SIGNIN_TRANSPARENT_INDICATOR);
        CompanionUtilSigninData signin = (CompanionUtilSigninData) drive(false);
        assertEquals(3, signin.getError());
        assertEquals(-2131228671, signin.getDetailError());
        manager.authorize(null);
        assertEquals(3, ((CompanionUtilAuthorizationCodeData) drive(false)).getError());
        assertEquals(2, dialogs.size());
    }

    @Test
    public void accountServiceErrorGivesServerErrorCode() throws Exception {
        // what happens meanwhile, once, before the screen loads the account
        Runnable[] meanwhile = {SsoStandIn::reset};
        // The override runs meanwhile[0] before each AsyncTask goes to the thread pool. The array
        // slot lets a step be swapped in later, and each step replaces itself with a no-op so that
        // it runs once.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            meanwhile[0].run();
            meanwhile[0] = () -> { };
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        });
        // the token is revoked: the code is shown, then the user signs in again
        manager.signin();
        CompanionUtilSigninData signin = (CompanionUtilSigninData) drive(false);
        // The code shown in the dialog is the same one that the second run returns as getPsnError.
        assertTrue(dialogs.get(0), dialogs.get(0).endsWith("(C-82001001)"));
        assertEquals(Activity.RESULT_OK, signin.getError());
        // and with the network gone too, the screen finishes with the codes
        meanwhile[0] = () -> {
            SsoStandIn.reset();
            shadowOf(host.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        };
        manager.signin();
        signin = (CompanionUtilSigninData) drive(false);
        assertEquals(3, signin.getError());
        assertEquals(-2131227903, signin.getDetailError());
        assertEquals(0x82001001, signin.getPsnError());
    }

    @Test
    public void signinEndsWhenTheClientCannotBeMadeAnew() throws Exception {
        // while the account loads: the token is revoked (the user signs in again), and a trusted
        // service app comes without its permission as the client is invalidated: no new client
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            SsoStandIn.reset();
            try {
                installServiceApp(1);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.GET_ACCOUNTS);
            SsoStandIn.invalidateInstances();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        });
        manager.signin();
        CompanionUtilSigninData signin = (CompanionUtilSigninData) drive(false);
        assertEquals(3, signin.getError());
        assertEquals(-2131227390, signin.getPsnError());
    }

    @Test
    public void transparentScreenLeftBeforeTheServiceConnectsUnbinds() throws Exception {
        // Copies the bound connections before the screen starts, so its own bind can be told
        // apart.
        List<ServiceConnection> bound = new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections());
        Intent intent = new Intent(host, CompanionUtilSigninTransparentActivity.class).putExtra("request_code", 263);
        // resumed, not yet visible: the bind is not connected yet when the user cancels
        ActivityController<CompanionUtilSigninTransparentActivity> screen = Robolectric.buildActivity(CompanionUtilSigninTransparentActivity.class, intent).create().start().resume();
        screen.get().onButtonCancelClick(null);
        screen.pause().stop().destroy();
        idle();
        // After destroy and idle, the bound connections are the same as before, so the screen's
        // bind was released.
        assertEquals(bound, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections());
    }

    @Test
    public void withoutFormFinishesWhenTheFormIsNeeded() throws Exception {
        // With nobody signed in and the form not allowed, the screen finishes with error 7 and
        // leaves the manager signed out.
        manager.signinTransparentWithoutForm(CompanionUtilManager.TYPE_SIGNIN_TRANSPARENT_WITHOUT_FORM_INDICATOR);
        CompanionUtilSigninData signin = (CompanionUtilSigninData) drive(false);
        assertEquals(7, signin.getError());
        assertEquals(-2131228159, signin.getDetailError());
        assertFalse(manager.isSignin());
    }
}
