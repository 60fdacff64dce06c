package com.ralverio.companionutil;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;

import com.ralverio.companionutil.web.CompanionUtilBaseUrl;
import com.ralverio.companionutil.web.CompanionUtilBaseUrlClient;
import com.ralverio.companionutil.web.CompanionUtilNpAccountManager;
import com.ralverio.companionutil.web.CompanionUtilOAuthClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * CompanionUtilManager is class for PS4 SCS related API.
 */
@SuppressWarnings("WeakerAccess")
public class CompanionUtilManager {

    /**
     * signin type : with indicator.
     */
    static final int TYPE_SIGNIN_INDICATOR = 0;
    /**
     * signin type : without indicator.
     */
    static final int TYPE_SIGNIN_WITHOUT_INDICATOR = 1;
    /**
     * signin type : not specified, used by signin, signinAsAnotherUser, authorize and authorizeAsAnotherUser.
     */
    static final int TYPE_SIGNIN_INDICATOR_INVALID = 0xFFFF;
    /**
     * type of signinTransparent : with indicator.
     */
    public static final int TYPE_SIGNIN_TRANSPARENT_INDICATOR = TYPE_SIGNIN_INDICATOR;
    /**
     * type of signinTransparent : without indicator.
     */
    public static final int TYPE_SIGNIN_TRANSPARENT_WITHOUT_INDICATOR = TYPE_SIGNIN_WITHOUT_INDICATOR;
    /**
     * type of signinTransparentWithoutForm : with indicator.
     */
    public static final int TYPE_SIGNIN_TRANSPARENT_WITHOUT_FORM_INDICATOR = TYPE_SIGNIN_INDICATOR;
    /**
     * type of signinTransparentWithoutForm : without indicator.
     */
    public static final int TYPE_SIGNIN_TRANSPARENT_WITHOUT_FORM_WITHOUT_INDICATOR = TYPE_SIGNIN_WITHOUT_INDICATOR;

    /**
     * type of authorizeTransparent : with indicator.
     */
    public static final int TYPE_AUTHORIZE_TRANSPARENT_INDICATOR = 0;
    /**
     * type of authorizeTransparent : without indicator.
     */
    public static final int TYPE_AUTHORIZE_TRANSPARENT_WITHOUT_INDICATOR = 1;


    /**
     * disconnect mode : none.
     */
    public static final int DISCONNECT_MODE_NONE = 0;

    /**
     * disconnect mode : ps4 power off.
     */
    public static final int DISCONNECT_MODE_POWEROFF = 1;

    /**
     * broadcast address
     */
    public static String mBroadCastAddress = null;


    /**
     * Remote OSK open mode : none.
     */
    public static final int REMOTE_OSK_MODE_NONE = 0;
    /**
     * Remote OSK open mode : With Auto close mode.
     */
    public static final int REMOTE_OSK_MODE_AUTO_CLOSE = 1;

    /**
     * key of request code
     */
    static final String KEY_REQUEST_CODE = "request_code";
    /**
     * key of result code
     */
    static final String KEY_RESULT_CODE = "result_code";
    /**
     * key of server data
     */
    static final String KEY_SERVER_DATA = "ServerData";
    /**
     * key of signin data
     */
    static final String KEY_SIGNIN_DATA = "SigninData";
    /**
     * key of AuthorizationCodeData
     */
    static final String KEY_AUTHORIZATION_CODE_DATA = "AuthorizationCodeData";
    /**
     * key of has StatusBarColor
     */
    static final String KEY_HAS_STATUS_BAR_COLOR = "hasStatusBarColor";

    /**
     * request code : bind service
     */
    public static final int REQUEST_BIND_SERVICE = 259;
    /**
     * request code : unbind service
     */
    public static final int REQUEST_UNBIND_SERVICE = 260;
    /**
     * request code : connect and start game
     */
    public static final int REQUEST_CONNECT_AND_START_GAME = 256;
    /**
     * REQUEST CODE : remote OSK
     */
    public static final int REQUEST_OPEN_REMOTE_OSK = 257;
    /**
     * request code : disconnect
     */
    public static final int REQUEST_DISCONNECT = 258;
    /**
     * request code : signin
     */
    public static final int REQUEST_SIGNIN = 261;
    /**
     * request code : signinAsAnotherUser
     */
    public static final int REQUEST_SIGNIN_AS_ANOTHER_USER = 262;
    /**
     * request code : signinTransparent
     */
    public static final int REQUEST_SIGNIN_TRANSPARENT = 263;
    /**
     * request code : signinTransparentWithoutForm
     */
    public static final int REQUEST_SIGNIN_TRANSPARENT_WITHOUT_FORM = 264;
    /**
     * request code : authorize
     */
    public static final int REQUEST_AUTHORIZE = 265;
    /**
     * request code : authorizeAsAnotherUser
     */
    public static final int REQUEST_AUTHORIZE_AS_ANOTHER_USER = 266;
    /**
     * request code : authorizeTransparent
     */
    public static final int REQUEST_AUTHORIZE_TRANSPARENT = 267;

    /**
     * system notify code : network disconnect.
     * <p>Message.obj .. null</p>
     */
    public static final int NOTIFY_NETWORK_DISCONNECT = 512;
    /**
     * system notify code : PS4 target found.
     * <p>Message.obj .. result passed by the session service.</p>
     */
    public static final int NOTIFY_DISCOVERY = 513;
    /**
     * system notify code : signin account updated.
     * <p>Message.obj .. null</p>
     */
    public static final int NOTIFY_SIGNIN_ACCOUNT_UPDATED = 514;
    /**
     * system notify code : remote OSK open state updated.
     * <p>Message.obj .. null</p>
     */
    public static final int NOTIFY_OSK_UPDATED = 515;

    private Activity mHostActivity;
    private ICompanionUtilSessionService mSessionServiceIf = null;
    /**
     * Added to every REQUEST_XXXX when starting activities and subtracted in getResult. For
     * example, an offset of 1000 sends signin as 1261.
     */
    private int mOffset = 0;
    /**
     * Holds at most one bind callback waiting for onServiceConnected, and is cleared once
     * delivered.
     */
    private ICompanionUtilManagerOnCallbackListener mBindCallback;
    /**
     * May be null. Notifications are then dropped instead of queued.
     */
    private Handler mHandler;
    private static final String TAG = CompanionUtilManager.class.getSimpleName();

    /**
     * constructor.
     *
     * @param requestCodeBaseOffset offset of request code.
     *                              <p>The offset is added to REQUEST_XXXX when starting activities for result,
     *                              and subtracted again in getResult.</p>
     */
    public CompanionUtilManager(int requestCodeBaseOffset) {
        // The offset is kept for the lifetime of the manager, so starting requests and reading
        // results always use the same value.
        mOffset = requestCodeBaseOffset;
    }

    /**
     * "google_sdk" is checked with contains, while "sdk" must be a prefix of Build.PRODUCT.
     */
    static boolean isEmulator() {
        // Android Emulator
        // Android Studio
        return Build.PRODUCT.contains("google_sdk") || Build.PRODUCT.startsWith("sdk");
    }

    static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // True only for an active network that is Wi-Fi and fully connected. A network that is
        // still connecting does not count.
        if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI && activeNetwork.isConnected()) {
            return true;
        }
        // On an emulator, this reports Wi-Fi as connected even when the active network is not
        // Wi-Fi.
        return isEmulator();
    }

    static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Any active, connected network type counts, not just Wi-Fi.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;
        }
        return false;
    }

    static boolean isNetworkSettingsAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Returns false only when no network is connected or connecting, airplane mode is on, and
        // the Wi-Fi setting is off. Every other case returns true.
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            return true;
        } else if (isAirplaneModeOn(context)) {
            return isWifiSettingEnabled(context);
        } else {
            return true;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static boolean isWifiSettingEnabled(Context context) {
        int isWiFiOn;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isWiFiOn = Settings.Global.getInt(context.getContentResolver(), Settings.Global.WIFI_ON, 0);
        } else {
            isWiFiOn = Settings.System.getInt(context.getContentResolver(), Settings.Global.WIFI_ON, 0);
        }
        // Setting values 1 and 2 both count as on. A missing setting reads as 0, which is off.
        return (isWiFiOn == 1) || (isWiFiOn == 2);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static boolean isAirplaneModeOn(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            int airplaneMode = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
            // Any nonzero value counts as airplane mode on. A missing setting reads as 0.
            return airplaneMode != 0;
        } else {
            int airplaneMode = Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
            return airplaneMode != 0;
        }
    }

    private Activity getHostActivity() {
        return mHostActivity;
    }

    private void setHostActivity(Activity activity) {
        mHostActivity = activity;
    }

    private void startActivityForResult(Activity activity, Intent intent, int requestCode) {
        // A finishing activity is only logged. The start is still attempted.
        if (activity.isFinishing()) {
            CompanionUtilLogUtil.w(TAG, "startActivityForResult on isFinishing");
        }
        activity.startActivityForResult(intent, requestCode);
    }

    private static String getApplicationName(Context context) {
        final PackageManager pm = context.getPackageManager();
        final String packageName = context.getPackageName();
        // The application label is the fallback when no launcher activity of this package is
        // found.
        String appName = context.getApplicationInfo().loadLabel(pm).toString();
        final Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(packageName);
        final List<ResolveInfo> appList = context.getPackageManager().queryIntentActivities(intent, 0);
        // The label of the first launcher activity found in this package replaces the application
        // label.
        for (ResolveInfo app : appList) {
            if (app.activityInfo.packageName.equals(packageName)) {
                appName = app.activityInfo.loadLabel(pm).toString();
                break;
            }
        }
        return appName;
    }

    static void setApplicationInfo(Context context) {
        CompanionUtilStoreApplicationInfo aplStore = CompanionUtilStoreApplicationInfo.getInstance();
        aplStore.setInfo(3585);
        aplStore.setName(getApplicationName(context));
        aplStore.setOsVersion(Build.VERSION.RELEASE);
        // The model name is stored as "manufacturer/model".
        aplStore.setModelName(Build.MANUFACTURER + "/" + Build.MODEL);
        String pkgName = context.getPackageName();
        aplStore.setPackageName(pkgName);
        try {
            // If the package lookup fails, the exception is ignored and the app version is left
            // unset.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
            aplStore.setAppVersion(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }

    private boolean bindServiceInternal(Activity activity, @Nullable Handler handler) {
        boolean result = true;
        // CompanionUtilAdjustRatio is initialized with the application context on every bind,
        // before the bind itself.
        CompanionUtilAdjustRatio.initialize(activity.getApplicationContext());

        setHostActivity(activity);
        mHandler = handler;
        // A bind is started only while no service interface is held. The host activity and handler
        // are replaced on every call, though.
        if (mSessionServiceIf == null) {
            Intent intent = new Intent(activity, CompanionUtilSessionService.class);
            // This flag is always false from this manager.
            intent.putExtra(CompanionUtilSessionService.KEY_IS_SYSTEM_COMPANION, false);
            result = activity.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
        return result;
    }

    /**
     * Bind the service.
     *
     * @param activity host activity
     * @param handler  Handler to receive the notification (null can be set)
     */
    public void bindService(Activity activity, @Nullable Handler handler) {
        CompanionUtilLogUtil.i(TAG, "bindService call");
        int result;
        // A failed bindService is reported as result code 2 instead of RESULT_OK. The result still
        // goes through CompanionUtilDummyActivity, so it arrives in onActivityResult with the
        // offset added.
        if (bindServiceInternal(activity, handler)) {
            result = Activity.RESULT_OK;
        } else {
            result = CompanionUtilResult.ERROR_BIND_FAILED;
        }
        Intent intent = new Intent(activity, CompanionUtilDummyActivity.class);
        intent.putExtra(KEY_REQUEST_CODE, REQUEST_BIND_SERVICE);
        intent.putExtra(KEY_RESULT_CODE, result);
        intent.putExtra(KEY_HAS_STATUS_BAR_COLOR, CompanionUtilBaseActivity.hasStatusBarColor(activity.getWindow()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(activity, intent, mOffset + REQUEST_BIND_SERVICE);
    }

    /**
     * Bind the service.
     * <p>The result is delivered to the callback; if the service is not connected yet,
     * it is delivered when the connection is established.</p>
     *
     * @param activity host activity
     * @param handler  Handler to receive the notification (null can be set)
     * @param callback Listener to receive the callback (null can be set)
     */
    public void bindService(Activity activity, @Nullable Handler handler, @Nullable ICompanionUtilManagerOnCallbackListener callback) {
        CompanionUtilLogUtil.i(TAG, "bindService(callback) call");
        int result;
        // If the service is already bound, no new bind is issued and RESULT_OK is delivered at
        // once. Otherwise the callback waits for onServiceConnected.
        if (bindServiceInternal(activity, handler)) {
            if (mSessionServiceIf != null) {
                result = Activity.RESULT_OK;
            } else {
                // Only one pending callback is kept. A second call before the connection completes
                // replaces the first, and the first is never delivered.
                mBindCallback = callback;
                return;
            }
        } else {
            result = CompanionUtilResult.ERROR_BIND_FAILED;
        }
        deliver(callback, result);
    }

    private void unbindServiceInternal() {
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }
        Activity activity = getHostActivity();

        // An explicit unbind does not trigger onServiceDisconnected, so the callback is
        // unregistered and mSessionServiceIf is cleared here by hand. Otherwise later calls would
        // still see a bound service.
        activity.unbindService(mServiceConnection);
        mSessionServiceIf.unregisterCallback(mCallback);
        mSessionServiceIf = null;
        setHostActivity(null);
        mHandler = null;
    }

    /**
     * unbind the service.
     */
    public void unbindService() {
        CompanionUtilLogUtil.i(TAG, "unbindService call");
        // The activity is read before unbindServiceInternal, because that call sets the host
        // activity to null.
        final Activity activity = getHostActivity();
        unbindServiceInternal();
        Intent intent = new Intent(activity, CompanionUtilDummyActivity.class);
        intent.putExtra(KEY_REQUEST_CODE, REQUEST_UNBIND_SERVICE);
        intent.putExtra(KEY_RESULT_CODE, Activity.RESULT_OK);
        intent.putExtra(KEY_HAS_STATUS_BAR_COLOR, CompanionUtilBaseActivity.hasStatusBarColor(activity.getWindow()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(activity, intent, mOffset + REQUEST_UNBIND_SERVICE);
    }

    /**
     * unbind the service.
     * <p>As soon as the service unbinding is completed, the result is delivered to the callback.</p>
     *
     * @param callback Listener to receive the callback (null can be set)
     */
    public void unbindService(@Nullable ICompanionUtilManagerOnCallbackListener callback) {
        CompanionUtilLogUtil.i(TAG, "unbindService(callback) call");
        unbindServiceInternal();
        deliver(callback, Activity.RESULT_OK);
    }


    /**
     * search the PS4 including TitleIDs, and connect, and start Stream.
     *
     * @param npTitleIdList Treat as NP_TITLE_ID,if the specified(up to 10), NP_TITLE_ID also prioritize.
     */
    public void connectAndStartGame(ArrayList<String> npTitleIdList) {
        CompanionUtilLogUtil.i(TAG, "connectAndStartGame call");
        connectAndStartGameInternal(null, npTitleIdList);
    }

    /**
     * connect and start Stream to the specified PS4，
     *
     * @param serverData   If this value specified,it tries connect on base of serverData.
     *                     If manage server data self with using CompanionUtilServerData class,you can be specify for manual connection.
     * @param npTitleIdList Treat as NP_TITLE_ID,if the specified(up to 10), NP_TITLE_ID also prioritize.
     */
    public void connectAndStartGame(@Nullable CompanionUtilServerData serverData, ArrayList<String> npTitleIdList) {
        CompanionUtilLogUtil.i(TAG, "connectAndStartGame call");
        connectAndStartGameInternal(serverData, npTitleIdList);
    }

    /**
     * connect and start Stream to the specified PS4，
     *
     * @param serverData   If this value specified,it tries connect on base of serverData.
     * @param npTitleIdList Treat as NP_TITLE_ID,if the specified(up to 10), NP_TITLE_ID also prioritize.
     */
    private void connectAndStartGameInternal(@Nullable CompanionUtilServerData serverData, ArrayList<String> npTitleIdList) {
        if (serverData != null && !serverData.isValid()) {
            throw new IllegalArgumentException("serverData is invalid");
        }
        // The list must hold 1 to MAX_NUMBER_GAME_TITLE_ID (10) entries. A null list throws
        // NullPointerException. The argument checks run before the bind check, so bad arguments
        // fail with IllegalArgumentException even when the service is unbound.
        if (npTitleIdList.size() == 0 || npTitleIdList.size() > MAX_NUMBER_GAME_TITLE_ID) {
            throw new IllegalArgumentException("titleIdList is bad size");
        }
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }
        CompanionUtilStoreInitialInfo storeInitialInfo = CompanionUtilStoreInitialInfo.getInstance();
        if (!storeInitialInfo.hasInitialData()) {
            throw new CompanionUtilInitialInfoException("not set initial data", 2);
        }

        // pass the title ID list to the session service
        mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_SET_TITLE_ID, npTitleIdList);
        Activity activity = getHostActivity();
        Intent intent = new Intent(activity, CompanionUtilDummyActivity.class);
        intent.putExtra(KEY_REQUEST_CODE, REQUEST_CONNECT_AND_START_GAME);
        intent.putExtra(KEY_RESULT_CODE, Activity.RESULT_OK);
        intent.putExtra(KEY_HAS_STATUS_BAR_COLOR, CompanionUtilBaseActivity.hasStatusBarColor(activity.getWindow()));
        if (serverData != null) {
            // A fresh CompanionUtilServerData is built from the four fields, so the intent does
            // not carry the caller's object.
            intent.putExtra(KEY_SERVER_DATA, new CompanionUtilServerData(serverData.getGuid(), serverData.getName(),
                    serverData.getIpAddress(), serverData.getPort()));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The request code sent is mOffset + 256, and getResult subtracts mOffset again to match
        // it.
        startActivityForResult(activity, intent, mOffset + REQUEST_CONNECT_AND_START_GAME);
    }


    private void disconnectInternal() {
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }
        mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
    }

    private void poweroffInternal(ICompanionUtilManagerOnCallbackListener callback) {
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }
        // The callback is handed to the standby command object along with 2000L. This method
        // delivers no result itself.
        mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STANDBY, new CompanionUtilServiceCommandStandby(callback, 2000L));
    }

    /**
     * disconnect the current target PS4 connection and stop the stream.
     */
    public void disconnect() {
        CompanionUtilLogUtil.i(TAG, "disconnect call");
        Activity activity = getHostActivity();
        disconnectInternal();
        Intent intent = new Intent(activity, CompanionUtilDummyActivity.class);
        intent.putExtra(KEY_REQUEST_CODE, REQUEST_DISCONNECT);
        intent.putExtra(KEY_RESULT_CODE, Activity.RESULT_OK);
        intent.putExtra(KEY_HAS_STATUS_BAR_COLOR, CompanionUtilBaseActivity.hasStatusBarColor(activity.getWindow()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(activity, intent, mOffset + REQUEST_DISCONNECT);
    }

    /**
     * disconnect the current target PS4 connection and stop the stream.
     * <p>As soon as the disconnect request is issued, the result is delivered to the callback.</p>
     *
     * @param callback Listener to receive the callback (null can be set)
     */
    public void disconnect(@Nullable ICompanionUtilManagerOnCallbackListener callback) {
        CompanionUtilLogUtil.i(TAG, "disconnect(callback) call");
        disconnectInternal();
        // RESULT_OK is delivered as soon as the disconnect command is issued, not when the
        // connection actually closes.
        deliver(callback, Activity.RESULT_OK);
    }

    /**
     * disconnect method with parameters
     *
     * @param callback Listener to receive the callback (null can be set)
     * @param mode     disconnect mode : DISCONNECT_MODE_POWEROFF(PS4 force power off),DISCONNECT_MODE_NONE(only Companion disconnect(same as disconnect(callback))
     */
    public void disconnect(@Nullable ICompanionUtilManagerOnCallbackListener callback, int mode) {
        CompanionUtilLogUtil.i(TAG, "disconnect(callback,mode) call");
        // Any mode other than DISCONNECT_MODE_POWEROFF is treated as DISCONNECT_MODE_NONE.
        if (mode == DISCONNECT_MODE_POWEROFF) {
            poweroffInternal(callback);
        } else {
            disconnectInternal();
            deliver(callback, Activity.RESULT_OK);
        }
    }


    /**
     * Request open the remote OSK.
     */
    public void openRemoteOsk() {
        openRemoteOsk(REMOTE_OSK_MODE_NONE);
    }

    /**
     * Request open the remote OSK.
     *
     * @param mode REMOTE_OSK_MODE_NONE or REMOTE_OSK_MODE_AUTO_CLOSE
     */
    public void openRemoteOsk(int mode) {
        CompanionUtilLogUtil.i(TAG, "openRemoteOsk call");
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }
        Activity activity = getHostActivity();
        // The OSK activity gets the mode unvalidated. It is not given the status bar color extra
        // or the no-animation flag, unlike the other requests.
        Intent intent = new Intent(activity, CompanionUtilRemoteOskActivity.class);
        intent.putExtra(KEY_REQUEST_CODE, REQUEST_OPEN_REMOTE_OSK);
        intent.putExtra(KEY_RESULT_CODE, Activity.RESULT_OK);
        intent.putExtra("mode", mode);
        startActivityForResult(activity, intent, mOffset + REQUEST_OPEN_REMOTE_OSK);
    }

    /**
     * ask the OSK's state of remote PS4.
     *
     * @return Whether or not the OSK of remote PS4 is opened
     */
    public boolean isOskOpened() {
        CompanionUtilLogUtil.i(TAG, "isOskOpened call");
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }
        // This reads the cached OSK state from the store and makes no request to the service.
        CompanionUtilStoreOskStatus store = CompanionUtilStoreOskStatus.getInstance();
        return store.isServerOskOpened();
    }


    /**
     * set the Initial information.
     * <p>It can be set only once; signin and the other methods require it.</p>
     *
     * @param initialInfo CompanionUtilInitialInfo
     */
    public void setInitialInfo(CompanionUtilInitialInfo initialInfo) {
        CompanionUtilLogUtil.i(TAG, "setInitialInfo call");
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }
        CompanionUtilStoreInitialInfo store = CompanionUtilStoreInitialInfo.getInstance();
        // Initial info can be set only once. A second call throws with code 1 and skips
        // setApplicationInfo. A clone is stored, so later changes to the caller's object do not
        // affect the store.
        if (!store.hasInitialData()) {
            store.setInitialInfo(initialInfo.clone());
            // mHostActivity is set only while bound, which is why the bind check above comes
            // first.
            CompanionUtilNpAccountManager.setConfigAttribute(mHostActivity, store.getServer());
        } else {
            throw new CompanionUtilInitialInfoException("already set initial Info", 1);
        }

        setApplicationInfo(mHostActivity);
    }


    /**
     * Signin the main account to PS4.
     */
    public void signin() {
        CompanionUtilLogUtil.i(TAG, "signin call");
        // Non-transparent sign-in passes TYPE_SIGNIN_INDICATOR_INVALID (0xFFFF) as its type.
        signinInternal(REQUEST_SIGNIN, TYPE_SIGNIN_INDICATOR_INVALID);
    }

    /**
     * Signin the main account to PS4. there is no dialog.
     *
     * @param type TYPE_SIGNIN_TRANSPARENT_WITHOUT_INDICATOR or TYPE_SIGNIN_TRANSPARENT_INDICATOR
     */
    public void signinTransparent(int type) {
        CompanionUtilLogUtil.i(TAG, "signinTransparent call");
        // type is not validated here and is forwarded as given.
        signinInternal(REQUEST_SIGNIN_TRANSPARENT, type);
    }

    /**
     * Signin the main account to PS4 without the signin form.
     *
     * @param type TYPE_SIGNIN_TRANSPARENT_WITHOUT_FORM_WITHOUT_INDICATOR or TYPE_SIGNIN_TRANSPARENT_WITHOUT_FORM_INDICATOR
     */
    public void signinTransparentWithoutForm(int type) {
        CompanionUtilLogUtil.i(TAG, "signinTransparentWithoutForm call");
        signinInternal(REQUEST_SIGNIN_TRANSPARENT_WITHOUT_FORM, type);
    }

    /**
     * Signin another account to the PS4.
     */
    public void signinAsAnotherUser() {
        CompanionUtilLogUtil.i(TAG, "signinAsAnotherUser call");
        signinInternal(REQUEST_SIGNIN_AS_ANOTHER_USER, TYPE_SIGNIN_INDICATOR_INVALID);
    }


    /**
     * Requires a bound service and initial info. The type travels in the "type" extra.
     */
    private void signinInternal(int requestCode, int type) {
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }
        CompanionUtilStoreInitialInfo storeInitialInfo = CompanionUtilStoreInitialInfo.getInstance();
        if (!storeInitialInfo.hasInitialData()) {
            throw new CompanionUtilInitialInfoException("not set initial data", 2);
        }
        Activity activity = getHostActivity();
        Intent intent = new Intent(activity, CompanionUtilDummyActivity.class);
        intent.putExtra(KEY_REQUEST_CODE, requestCode);
        intent.putExtra(KEY_RESULT_CODE, Activity.RESULT_OK);
        intent.putExtra("type", type);
        intent.putExtra(KEY_HAS_STATUS_BAR_COLOR, CompanionUtilBaseActivity.hasStatusBarColor(activity.getWindow()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(activity, intent, mOffset + requestCode);
    }


    /**
     * Authorize the main account to service provider.
     *
     * @param additionalScope Strings added to the authorization scope (null can be set).
     * @throws CompanionUtilCoordinationAppUnsupportedException thrown by the capability version check
     */
    public void authorize(@Nullable String additionalScope) throws CompanionUtilCoordinationAppUnsupportedException {
        CompanionUtilLogUtil.i(TAG, "authorize call");
        authorizeInternal(REQUEST_AUTHORIZE, additionalScope, TYPE_SIGNIN_INDICATOR_INVALID);
    }

    /**
     * Authorize the main account to service provider. there is no dialog.
     *
     * @param additionalScope Strings added to the authorization scope (null can be set).
     * @param type            TYPE_AUTHORIZE_TRANSPARENT_INDICATOR or TYPE_AUTHORIZE_TRANSPARENT_WITHOUT_INDICATOR
     * @throws CompanionUtilCoordinationAppUnsupportedException thrown by the capability version check
     */
    public void authorizeTransparent(@Nullable String additionalScope, int type) throws CompanionUtilCoordinationAppUnsupportedException {
        CompanionUtilLogUtil.i(TAG, "authorizeTransparent call");
        authorizeInternal(REQUEST_AUTHORIZE_TRANSPARENT, additionalScope, type);
    }

    /**
     * Authorize another account to service provider.
     *
     * @param additionalScope Strings added to the authorization scope (null can be set).
     * @throws CompanionUtilCoordinationAppUnsupportedException thrown by the capability version check
     */
    public void authorizeAsAnotherUser(@Nullable String additionalScope) throws CompanionUtilCoordinationAppUnsupportedException {
        CompanionUtilLogUtil.i(TAG, "authorizeAsAnotherUser call");
        authorizeInternal(REQUEST_AUTHORIZE_AS_ANOTHER_USER, additionalScope, TYPE_SIGNIN_INDICATOR_INVALID);
    }

    private void authorizeInternal(int requestCode, @Nullable String additionalScope, int type) throws CompanionUtilCoordinationAppUnsupportedException {
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }
        CompanionUtilStoreInitialInfo storeInitialInfo = CompanionUtilStoreInitialInfo.getInstance();
        // Authorization checks hasAuthorizationData, not hasInitialData as signin does.
        if (!storeInitialInfo.hasAuthorizationData()) {
            throw new CompanionUtilInitialInfoException("not set initial data", 2);
        }
        // check the capability version
        CompanionUtilOAuthClient.INSTANCE.isSupportedCapabilityVersion(mHostActivity, 2);
        // additionalScope may be null and is passed on as is.
        storeInitialInfo.addAuthorizationScope(additionalScope);
        Activity activity = getHostActivity();
        Intent intent = new Intent(activity, CompanionUtilDummyActivity.class);
        intent.putExtra(KEY_REQUEST_CODE, requestCode);
        intent.putExtra(KEY_RESULT_CODE, Activity.RESULT_OK);
        intent.putExtra("type", type);
        intent.putExtra(KEY_HAS_STATUS_BAR_COLOR, CompanionUtilBaseActivity.hasStatusBarColor(activity.getWindow()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(activity, intent, mOffset + requestCode);
    }


    /**
     * Access token exists or not.
     *
     * @return true : exist token , false : not exist
     */
    public boolean isSignin() {
        CompanionUtilLogUtil.i(TAG, "isSignin call");
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }
        final CompanionUtilStoreToken store = CompanionUtilStoreToken.getInstance();
        return store.hasAccessToken();
    }


    /**
     * get online ID of PS4.
     *
     * @return onlineID of info acquired during signin
     */
    public String getOnlineId() {
        CompanionUtilLogUtil.i(TAG, "getOnlineId call");
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }
        final CompanionUtilStoreToken storeToken = CompanionUtilStoreToken.getInstance();
        // The online ID is available only while an access token is stored. Otherwise
        // CompanionUtilNotSigninException is thrown.
        if (!storeToken.hasAccessToken()) {
            throw new CompanionUtilNotSigninException("not exist access token");
        }
        final CompanionUtilStoreAccount storeAccount = CompanionUtilStoreAccount.getInstance();
        return storeAccount.getOnlineId();
    }


    /**
     * get accountID for PSN.
     *
     * @return accountID of info acquired during signin
     */
    public String getAccountId() {
        CompanionUtilLogUtil.i(TAG, "getAccountId call");
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }
        final CompanionUtilStoreToken store = CompanionUtilStoreToken.getInstance();
        if (!store.hasAccessToken()) {
            throw new CompanionUtilNotSigninException("not exist access token");
        }
        final CompanionUtilStoreAccount storeAccount = CompanionUtilStoreAccount.getInstance();
        return storeAccount.getAccountId();
    }


    /**
     * get accessToken of OAuth token.
     *
     * @return accessToken acquired during signin
     */
    public String getAccessToken() {
        CompanionUtilLogUtil.i(TAG, "getAccessToken call");
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }
        final CompanionUtilStoreToken store = CompanionUtilStoreToken.getInstance();
        // A missing token throws CompanionUtilNotSigninException rather than returning null.
        if (!store.hasAccessToken()) {
            throw new CompanionUtilNotSigninException("not exist access token");
        }
        return store.getAccessToken();
    }


    /**
     * get idToken information.
     *
     * @return idToken acquired during signin
     */
    public String getIdToken() {
        CompanionUtilLogUtil.i(TAG, "getIdToken call");
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }
        final CompanionUtilStoreToken store = CompanionUtilStoreToken.getInstance();
        if (!store.hasAccessToken()) {
            throw new CompanionUtilNotSigninException("not exist access token");
        }
        return store.getIdToken();
    }


    private String combineUrl(String baseUrl, String sourceUrl) {
        String url;
        if (baseUrl.endsWith("/")) {
            if (sourceUrl.startsWith("/")) {
                url = baseUrl + sourceUrl.substring(1);
            } else {
                url = baseUrl + sourceUrl;
            }
        } else {
            if (sourceUrl.startsWith("/")) {
                url = baseUrl + sourceUrl;
            } else {
                url = baseUrl + "/" + sourceUrl;
            }
        }
        return url;
    }

    /**
     * Setup the connection for access to PSN Web API. Generate HttpURLConnection.
     * <p>The following contents are set as HTTP header.</p>
     * <p>Set accessToken to "Authorization: Bearer {access_token}"</p>
     *
     * @param apiGroup   API group whose base URL is used.
     * @param requestUrl   Endpoint URL such as /v1/group/members
     * @return HttpURLConnection of request, or null if the base URL could not be obtained
     * @throws CompanionUtilWebApiException Exception for Web API error.
     * @throws IOException                        Errors other than Http Error occur during the connection.
     */
    public HttpURLConnection psnWebApiGetUrlConnection(String apiGroup, String requestUrl)
            throws CompanionUtilWebApiException, IOException {
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }
        final CompanionUtilStoreToken storeToken = CompanionUtilStoreToken.getInstance();
        if (!storeToken.hasAccessToken()) {
            throw new CompanionUtilNotSigninException("not exist access token");
        }
        URL urlObj;

        // Generate fullURL from baseUrl and requestUrl.
        final CompanionUtilStoreBaseUrl storeBaseUrl = CompanionUtilStoreBaseUrl.getInstance();
        // Base URLs are cached per apiGroup. The token is not part of the cache key; the current
        // access token is added to the header on every call.
        String baseUrl = storeBaseUrl.getCache(apiGroup);
        if (baseUrl != null) {
            //cache
            urlObj = new URL(combineUrl(baseUrl, requestUrl));
        } else {
            CompanionUtilNpConfig config = new CompanionUtilNpConfig();
            CompanionUtilBaseUrlClient baseUrlClient = new CompanionUtilBaseUrlClient(config.getNpName(getHostActivity()));
            // On a cache miss, the base URL is fetched over the network using the current access
            // token. A null result makes this method return null, and nothing is cached.
            CompanionUtilBaseUrl baseUrlData = baseUrlClient.getBaseUrl(storeToken.getAccessToken(), apiGroup);
            if (baseUrlData != null) {
                // save to cache
                storeBaseUrl.setCache(apiGroup, baseUrlData.url);
                urlObj = new URL(combineUrl(baseUrlData.url, requestUrl));
            } else {
                return null;
            }
        }
        // openConnection does not connect. The caller sets the method and body and then connects.
        HttpURLConnection urlConnection = (HttpURLConnection) urlObj.openConnection();

        // set Header
        if (urlConnection != null) {
            // The connect and read timeouts are each 30000 ms (30 s).
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            urlConnection.setRequestProperty("Authorization", "Bearer " + storeToken.getAccessToken());
        }
        return urlConnection;
    }

    /**
     * Enforced only by connectAndStartGame, not by startDiscovery.
     */
    public static final int MAX_NUMBER_GAME_TITLE_ID = 10;

    /**
     * start discovery.
     *
     * @param npTitleIdList Treat as NP_TITLE_ID,if the specified,NP_TITLE_ID also prioritize.
     */
    public void startDiscovery(@Nullable ArrayList<String> npTitleIdList) {
        CompanionUtilLogUtil.i(TAG, "startDiscovery call");
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }
        CompanionUtilStoreInitialInfo storeInitialInfo = CompanionUtilStoreInitialInfo.getInstance();
        if (!storeInitialInfo.hasInitialData()) {
            throw new CompanionUtilInitialInfoException("not set initial data", 2);
        }
        // ask the session service whether discovery is already running
        String[] params;
        // The command is expected to return an array whose first element is a String. Any text
        // containing "true" is treated as discovery already running, which throws with code 1.
        params = mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_IS_ANONYMOUS_DISCOVERY, null);
        String result = params[0];
        if (result.contains("true")) {
            throw new CompanionUtilDiscoveryException("already running.", 1);
        }
        // Unlike connectAndStartGame, the list size is not checked here, and a null list is passed
        // through.
        mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_START_ANONYMOUS_DISCOVERY, npTitleIdList);
    }

    /**
     * stop discovery. if need.
     */
    public void cancelDiscovery() {
        CompanionUtilLogUtil.i(TAG, "cancelDiscovery call");
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }
        CompanionUtilStoreInitialInfo storeInitialInfo = CompanionUtilStoreInitialInfo.getInstance();
        // Cancelling also requires initial info, so it throws before setInitialInfo even if
        // nothing is running.
        if (!storeInitialInfo.hasInitialData()) {
            throw new CompanionUtilInitialInfoException("not set initial data", 2);
        }
        mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_CANCEL_ANONYMOUS_DISCOVERY, null);
    }

    /**
     * ask for the DUID information.
     *
     * @return duid string information.
     * @throws CompanionUtilInsufficientPermissionException exception.
     */
    public String getDuid() throws CompanionUtilInsufficientPermissionException {
        CompanionUtilLogUtil.i(TAG, "getDuid call");
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }
        // Only a bound service is required here. Initial info and sign-in are not checked.
        return CompanionUtilOAuthClient.INSTANCE.getDuid(mHostActivity);
    }

    /**
     * set the custom parameters used for authorization.
     *
     * @param customParams custom parameters
     */
    public void setCustomParams(CompanionUtilAuthorizationCustomParams customParams) {
        CompanionUtilLogUtil.i(TAG, "setCustomParams call");
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }
        CompanionUtilStoreInitialInfo store = CompanionUtilStoreInitialInfo.getInstance();
        // Custom params can be set before or after setInitialInfo, and each call replaces the
        // stored params.
        store.setCustomParams(customParams);

    }

    /**
     * A null callback is skipped silently.
     */
    private static void deliver(@Nullable ICompanionUtilManagerOnCallbackListener callback, int result) {
        if (callback != null) {
            new CompanionUtilCallbackDeliver(callback).deliver(result);
        }
    }

    /**
     * get the result, when onActivityResult is called
     *
     * @param requestCode onActivityResult parameters (including the offset)
     * @param resultCode  onActivityResult parameters
     * @param data        onActivityResult parameters
     * @return result object for the request code
     */
    public Object getResult(int requestCode, int resultCode, Intent data) {
        CompanionUtilLogUtil.i(TAG, "getResult requestCode[" + requestCode + "]");
        Object result;
        // The offset is removed before matching. For example, with an offset of 1000, requestCode
        // 1261 maps to REQUEST_SIGNIN (261).
        switch (requestCode - mOffset) {
            case REQUEST_CONNECT_AND_START_GAME:
                CompanionUtilServerData serverData = null;
                if (data != null) {
                    serverData = (CompanionUtilServerData) data.getExtras().getSerializable(KEY_SERVER_DATA);
                }
                // A missing extra becomes a placeholder server with "unknown" fields and port 100,
                // so callers always get a non-null object.
                if (serverData == null) {
                    serverData = new CompanionUtilServerData("unknown", "unknown", "unknown", 100);
                }
                result = serverData;
                break;
            case REQUEST_OPEN_REMOTE_OSK:
                CompanionUtilRemoteOskData oskData = null;
                if (data != null) {
                    oskData = (CompanionUtilRemoteOskData) data.getExtras().getSerializable(CompanionUtilRemoteOskActivity.KEY_REMOTE_OSK_DATA);
                }
                // A missing result becomes a data object with error 100 instead of null.
                if (oskData == null) {
                    oskData = new CompanionUtilRemoteOskData();
                    oskData.setError(CompanionUtilResult.ERROR_UNKNOWN);
                }
                result = oskData;
                break;
            case REQUEST_SIGNIN:
            case REQUEST_SIGNIN_AS_ANOTHER_USER:
            case REQUEST_SIGNIN_TRANSPARENT:
            case REQUEST_SIGNIN_TRANSPARENT_WITHOUT_FORM:

                CompanionUtilSigninData signinData = null;
                if (data != null) {
                    signinData = (CompanionUtilSigninData) data.getExtras().getSerializable(CompanionUtilManager.KEY_SIGNIN_DATA);
                }
                // A missing sign-in result is reported as error 100 rather than as null.
                if (signinData == null) {
                    signinData = new CompanionUtilSigninData();
                    signinData.setError(CompanionUtilResult.ERROR_UNKNOWN);
                }
                result = signinData;
                break;

            case REQUEST_AUTHORIZE:
            case REQUEST_AUTHORIZE_AS_ANOTHER_USER:
            case REQUEST_AUTHORIZE_TRANSPARENT:

                CompanionUtilAuthorizationCodeData codeData = null;
                if (data != null) {
                    codeData = (CompanionUtilAuthorizationCodeData) data.getExtras().getSerializable(CompanionUtilManager.KEY_AUTHORIZATION_CODE_DATA);
                }
                // A missing authorization result is reported as error 100 rather than as null.
                if (codeData == null) {
                    codeData = new CompanionUtilAuthorizationCodeData();
                    codeData.setError(CompanionUtilResult.ERROR_UNKNOWN);
                }
                result = codeData;
                break;
            // This branch covers bind, unbind and disconnect, and also any request code this
            // manager never started, so callers should filter their own codes first. Result codes
            // above 100 are clamped to 100. RESULT_OK (-1) and the bind failure code 2 pass
            // through unchanged.
            default:
                if (resultCode > CompanionUtilResult.ERROR_UNKNOWN) {
                    result = CompanionUtilResult.ERROR_UNKNOWN;
                } else {
                    result = resultCode;
                }
                break;
        }

        return result;
    }


    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            CompanionUtilLogUtil.i(TAG, "onServiceConnected");
            // The cast only succeeds when the service returns a local binder in the same process.
            // If getService() returns null, a pending bind callback stays pending and is not
            // delivered.
            mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder) service).getService();
            if (mSessionServiceIf == null) {
                CompanionUtilLogUtil.e(TAG, "getService() is failed");
            } else {
                // The service callback is registered before the pending bind callback is
                // delivered, so the host never sees a successful bind without notifications being
                // routed.
                mSessionServiceIf.registerCallback(mCallback);
                if (mBindCallback != null) {
                    deliver(mBindCallback, Activity.RESULT_OK);
                    // The pending callback is cleared after delivery, so a later reconnect from
                    // the framework does not report the bind result a second time.
                    mBindCallback = null;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            CompanionUtilLogUtil.i(TAG, "onServiceDisconnected");
            // Android calls this only when the connection is lost unexpectedly, not after
            // unbindService. The host activity and handler are kept, so if the framework
            // reconnects, onServiceConnected restores mSessionServiceIf and re-registers the
            // callback. Until then, every public method throws "not exist bind service".
            if (mSessionServiceIf != null) {
                mSessionServiceIf.unregisterCallback(mCallback);
                mSessionServiceIf = null;
            }
        }
    };

    // forwards session service events to the host handler as NOTIFY_XXXX messages
    private final ICompanionUtilSessionServiceCallback mCallback = new ICompanionUtilSessionServiceCallback() {
        @Override
        public void onResultReady(int type, Object result) {
            CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + type + "]");
            // Only these four service types become NOTIFY_XXXX messages. Other types are
            // dropped, and so is every event while mHandler is null.
            switch (type) {
                case CompanionUtilSessionService.CALLBACK_RESULT_SOCKET_CLOSE:
                    if (mHandler != null) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = NOTIFY_NETWORK_DISCONNECT;
                        msg.obj = null;
                        mHandler.sendMessage(msg);
                    }
                    break;
                case CompanionUtilSessionService.CALLBACK_RESULT_ANONYMOUS_DISCOVERY:
                    if (mHandler != null) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = NOTIFY_DISCOVERY;
                        // Only NOTIFY_DISCOVERY carries a payload: the service result, passed on
                        // unchanged.
                        msg.obj = result;
                        mHandler.sendMessage(msg);
                    }
                    break;
                case CompanionUtilSessionService.CALLBACK_RESULT_SIGNIN_ACCOUNT_UPDATED:
                    if (mHandler != null) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = NOTIFY_SIGNIN_ACCOUNT_UPDATED;
                        msg.obj = null;
                        mHandler.sendMessage(msg);
                    }
                    break;
                case CompanionUtilSessionService.CALLBACK_RESULT_OSK_STATUS_UPDATED:
                    if (mHandler != null) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = NOTIFY_OSK_UPDATED;
                        msg.obj = null;
                        mHandler.sendMessage(msg);
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
