package com.ralverio.companionutil;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;

import com.draratro.snei.np.android.sso.client.SsoStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.AccountServiceStandIn;

import java.net.InetAddress;
import java.time.Duration;

/**
 * The device's side of a test: its Wi-Fi state (on Robolectric's shadows, with the test LAN's
 * address 10.99.0.1 read through WifiManager) and the system's part of binding
 * CompanionUtilSessionService.
 */
public final class TestDevice {

    public static final String WIFI_IP = "10.99.0.1";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Intent serviceIntent = new Intent(app, CompanionUtilSessionService.class);
    public final CompanionUtilSessionService service;
    public final Activity activity;

    /** A device with Wi-Fi on or off, the service ready to be bound and a running activity. */
    public TestDevice(boolean wifi) throws Exception {
        NetworkInfo network = wifi ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null;
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(WIFI_IP));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        // a normal permission of the manifest: granted at install on a device
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        service = Robolectric.setupService(CompanionUtilSessionService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CompanionUtilSessionService.class), service.onBind(serviceIntent));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * A fresh sign-in client stand-in and the account service stand-in in the test LAN; the app's
     * manifest meta-data gives the NP name "np" that its host names take.
     */
    public static AccountServiceStandIn startAccountService() throws Exception {
        SsoStandIn.reset();
        Application app = RuntimeEnvironment.getApplication();
        Bundle meta = new Bundle();
        meta.putString(CompanionUtilNpConfig.META_DATA_NP_NAME, "np");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        return new AccountServiceStandIn();
    }

    /** Runs what is due on the main looper (connections, callbacks, messages). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the consoles answer (real time), then ends the 5 s discovery window on the looper's clock. */
    public static void endDiscoveryWindow() throws InterruptedException {
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** The system's part when the last client has gone: the service is unbound and its stores cleared. */
    public void close() {
        service.onUnbind(serviceIntent);
    }
}
