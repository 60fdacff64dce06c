/*
 * Acts as an invisible relay between a caller's request code and the sign-in, authorize, discovery
 * and connecting screens, and hands their outcome back as this activity's result. onCreate reads
 * request_code from the launching intent. Sign-in and authorize requests are passed to their
 * screens with FLAG_ACTIVITY_FORWARD_RESULT, and this activity then finishes at once. A
 * connect-and-start-game request binds the session service, and the connection callback picks
 * sign-in, discovery or connecting. onActivityResult then chains those screens through the
 * COMMAND_ codes and keeps mServerData as the shared outcome until setResultAndFinish returns it.
 * When there is no network, a dialog is shown, and closing it sets a failure result that matches
 * the request.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

import java.util.concurrent.ConcurrentHashMap;

/**
 * This Activity class will display CompanionUtilDummyActivity.
 */
public class CompanionUtilDummyActivity extends CompanionUtilBaseLegacyActivity implements
        ICompanionUtilSessionServiceCallback
{
    private static final String TAG = CompanionUtilDummyActivity.class.getSimpleName();

    /**
     * Request codes this activity passes to startActivityForResult. onActivityResult switches on
     * them to tell which child screen returned, so they must stay distinct from one another.
     */
    private static final int COMMAND_SIGNIN = 1;
    private static final int COMMAND_DISCOVERY = 2;
    private static final int COMMAND_CONNECT = 3;

    /**
     * Set only in onServiceConnected and cleared on disconnect or destroy. onActivityResult treats
     * null as not yet bound and parks the incoming result in mActivityResult instead of handling
     * it.
     */
    private ICompanionUtilSessionService mSessionServiceIf = null;
    // Whether the service bind made in onCreate is still held.
    private boolean mBound = false;

    /**
     * Copied from the launching intent's request_code extra, and 0 when that extra is absent.
     * setNoNetworkResultAndFinish switches on it to pick which failure payload to return.
     */
    private int mRequestCode = 0;
    /**
     * Outcome carried through the whole flow. It is set from the launching intent, from the
     * session service, or from discovery or connecting results, and setResultAndFinish finally
     * puts it under KEY_SERVER_DATA. Null means no server is chosen yet, which makes
     * doConnectAndStartGame fall back to the service's data or to discovery.
     */
    private CompanionUtilServerData mServerData = null;

    // The flag that finish is delayed.
    private boolean mOnFinishDelayed = false;

    /**
     * Holds the network error dialog while it is shown, so dismissAlertDialog can close it before
     * a new one opens or when a button or cancel ends the activity.
     */
    private AlertDialog mAlertDialog = null;

    /**
     * A child result that arrived while mSessionServiceIf was still null. onServiceConnected
     * replays it instead of starting the flow, and onActivityResult clears it once the service is
     * available.
     */
    ActivityResult mActivityResult = null;

    /**
     * Plain holder for the three onActivityResult arguments, so they can be replayed later
     * unchanged.
     */
    private static class ActivityResult {
        int requestCode;
        int resultCode;
        Intent data;

        ActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    /**
     * After binding, the callback is registered first. Then a waiting result is replayed, or the
     * flow starts: the server data is passed on with SERVICE_COMMAND_SET_SERVERDATA, followed by connecting (if a token
     * exists) or sign-in.
     */
    private final ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            CompanionUtilLogUtil.d(TAG, "onServiceConnected()");

            // The cast requires the binder to be the service's own SessionServiceBinder, which is
            // what a local bind to CompanionUtilSessionService returns.
            mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder) service)
                    .getService();
            if (mSessionServiceIf == null)
            {
                CompanionUtilLogUtil.e(TAG, "getService() is failed");
            }
            else
            { // success
                mSessionServiceIf.registerCallback(CompanionUtilDummyActivity.this);
                // The replay calls onActivityResult with mSessionServiceIf now set, so the held
                // result is handled rather than stored again, and the normal start below is
                // skipped.
                if (mActivityResult != null) {
                    // deliver the result that arrived before the service was bound
                    onActivityResult(mActivityResult.requestCode, mActivityResult.resultCode, mActivityResult.data);
                } else {
                    // set server info
                    if (mServerData != null) {
                        // A fresh map is built for each command, and the caller's server data is
                        // passed under KEY_SERVER_DATA.
                        ConcurrentHashMap<String, Object> data = new ConcurrentHashMap<String, Object>();
                        data.put(CompanionUtilManager.KEY_SERVER_DATA, mServerData);
                        mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_SET_SERVERDATA, data);
                    }
                    // A stored access token skips sign-in, and doConnectAndStartGame goes straight
                    // to connecting or discovery. Without a token, sign-in needs a network; when
                    // there is none, the error dialog ends the activity with a no-network result.
                    CompanionUtilStoreToken store = CompanionUtilStoreToken.getInstance();
                    if (store.hasAccessToken())
                    {
                        doConnectAndStartGame(true);
                    }
                    else
                    {
                        if (CompanionUtilManager.isNetworkConnected(CompanionUtilDummyActivity.this)) {
                            // Network connection available
                            startSigninActivity(true);
                        } else {
                            // No network connection
                            showNetworkErrorDialog();
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
            // The null check is needed because onDestroy may already have cleared the interface.
            // Clearing it here makes later onActivityResult calls store their result rather than
            // use a dead service.
            if (mSessionServiceIf != null)
            {
                // unregisterCallback()
                mSessionServiceIf.unregisterCallback(CompanionUtilDummyActivity.this);
                mSessionServiceIf = null;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        CompanionUtilLogUtil.d(TAG, "onCreate start");

        // A non-null bundle means the system recreated this activity. It then finishes without
        // redoing the request, so a recreated instance never rebinds or relaunches a child screen.
        if (savedInstanceState == null) {
            // Read once here and handed on only to the transparent sign-in and authorize screens.
            boolean hasStatusBarColor = getIntent().getBooleanExtra("hasStatusBarColor", false);
            if(hasStatusBarColor)
                setStatusBarTransparentColor();

            // result_code defaults to 0 and is used only by the disconnect and bind/unbind cases,
            // which just echo it back to the caller.
            mRequestCode = getIntent().getIntExtra("request_code", 0);
            int resultCode = getIntent().getIntExtra("result_code", 0);
            switch (mRequestCode)
            {
                case CompanionUtilManager.REQUEST_CONNECT_AND_START_GAME:
                    // Connect-and-start-game requires Wi-Fi specifically, while the sign-in and
                    // authorize cases below accept any network.
                    if (!CompanionUtilManager.isWifiConnected(this)) {
                        // No wifi connection
                        showNetworkErrorDialog();
                        break;
                    }
                    // The caller's server data may be null; doConnectAndStartGame then chooses
                    // between an alive session and discovery. Flag value 1 is
                    // Context.BIND_AUTO_CREATE, so the service is created if it is not running.
                    // mBound records whether bindService accepted the request, so that onDestroy
                    // unbinds only in that case.
                    mServerData = (CompanionUtilServerData) getIntent().getSerializableExtra(
                            CompanionUtilManager.KEY_SERVER_DATA);

                    // start
                    Intent intent = new Intent(this, CompanionUtilSessionService.class);
                    // bind SessionService
                    mBound = bindService(intent, mConnection /* conn */, 1 /* flags */);
                    break;

                case CompanionUtilManager.REQUEST_DISCONNECT:
                case CompanionUtilManager.REQUEST_BIND_SERVICE:
                case CompanionUtilManager.REQUEST_UNBIND_SERVICE:
                    // These requests need no work here. The given result_code is echoed back and
                    // finishing is delayed by 500 ms; during that wait back presses pass through
                    // because finishDelayed sets mOnFinishDelayed.
                    setResult(resultCode);
                    finishDelayed(500);
                    break;

                case CompanionUtilManager.REQUEST_SIGNIN:
                case CompanionUtilManager.REQUEST_SIGNIN_AS_ANOTHER_USER:
                {
                    // The network check comes first, so an offline request shows the dialog and
                    // never opens the sign-in screen.
                    if (!CompanionUtilManager.isNetworkConnected(this)) {
                        // No network connection
                        showNetworkErrorDialog();
                        break;
                    }
                    // start CompanionUtilSigninActivity
                    Intent signinIntent = new Intent(this, CompanionUtilSigninActivity.class);
                    // FLAG_ACTIVITY_FORWARD_RESULT hands this activity's caller over to the
                    // sign-in screen. Finishing right after still lets that screen's result reach
                    // the original caller.
                    signinIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    signinIntent.putExtra("request_code", mRequestCode);
                    startActivity(signinIntent);
                    finish();
                    break;
                }
                case CompanionUtilManager.REQUEST_SIGNIN_TRANSPARENT:
                case CompanionUtilManager.REQUEST_SIGNIN_TRANSPARENT_WITHOUT_FORM:
                {
                    if (!CompanionUtilManager.isNetworkConnected(this)) {
                        // No network connection
                        showNetworkErrorDialog();
                        break;
                    }
                    // start CompanionUtilSigninTransparentActivity
                    Intent signinIntent = new Intent(this, CompanionUtilSigninTransparentActivity.class);
                    signinIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    signinIntent.putExtra("request_code", mRequestCode);
                    // The transparent variants also forward the type extra (0 when absent) and the
                    // status bar flag read above.
                    signinIntent.putExtra("type", getIntent().getIntExtra("type", 0));
                    signinIntent.putExtra("hasStatusBarColor", hasStatusBarColor);
                    startActivity(signinIntent);
                    finish();
                    break;
                }
                case CompanionUtilManager.REQUEST_AUTHORIZE:
                case CompanionUtilManager.REQUEST_AUTHORIZE_AS_ANOTHER_USER:
                {
                    if (!CompanionUtilManager.isNetworkConnected(this)) {
                        // No network connection
                        showNetworkErrorDialog();
                        break;
                    }
                    // start CompanionUtilAuthorizeActivity
                    Intent authorizeIntent = new Intent(this, CompanionUtilAuthorizeActivity.class);
                    // Authorize requests follow the same forward-and-finish pattern with the
                    // authorize screen. Only the transparent variant below also forwards type and
                    // the status bar flag.
                    authorizeIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    authorizeIntent.putExtra("request_code", mRequestCode);
                    startActivity(authorizeIntent);
                    finish();
                    break;
                }
                case CompanionUtilManager.REQUEST_AUTHORIZE_TRANSPARENT:
                {
                    if (!CompanionUtilManager.isNetworkConnected(this)) {
                        // No network connection
                        showNetworkErrorDialog();
                        break;
                    }
                    // start CompanionUtilAuthorizeTransparentActivity
                    Intent authorizeIntent = new Intent(this, CompanionUtilAuthorizeTransparentActivity.class);
                    authorizeIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    authorizeIntent.putExtra("request_code", mRequestCode);
                    authorizeIntent.putExtra("type", getIntent().getIntExtra("type", 0));
                    authorizeIntent.putExtra("hasStatusBarColor", hasStatusBarColor);
                    startActivity(authorizeIntent);
                    finish();
                    break;
                }
                default:
                    break;
            }
        }
        else {
            finish();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        boolean result = false;
        // Back presses are swallowed while the flow runs; only after finishDelayed has set
        // mOnFinishDelayed do they reach the normal handling. Other keys, and the back key's
        // ACTION_UP event, always go to the default dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (!mOnFinishDelayed) {
                CompanionUtilLogUtil.d(TAG, "dispatchKeyEvent KEYCODE_BACK canceled");
                result = true;
            } else {
                result = super.dispatchKeyEvent(event);
            }

        } else {
            result = super.dispatchKeyEvent(event);
        }

        return result;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        CompanionUtilLogUtil.d(TAG, "onResume()");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        CompanionUtilLogUtil.d(TAG, "onDestroy()");
        // Unregistering before unbinding stops the service from calling back into a destroyed
        // activity.
        if (mSessionServiceIf != null)
        {
            // unregisterCallback()
            mSessionServiceIf.unregisterCallback(CompanionUtilDummyActivity.this);
            mSessionServiceIf = null;
        }
        // Unbound even when the service never connected, has disconnected or returned no
        // interface.
        if (mBound)
        {
            unbindService(mConnection);
            mBound = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        CompanionUtilLogUtil.d(TAG, "onActivityResult requestCode[" + requestCode + "],resultCode["
                + resultCode + "]");
        // Without the service, doConnectAndStartGame and the SET_SERVERDATA and STOP_DISCOVERY
        // commands cannot run, so the result is held for onServiceConnected to replay. A later
        // result overwrites an earlier held one.
        if (mSessionServiceIf == null) {
            mActivityResult = new ActivityResult(requestCode, resultCode, data);
            return;
        }
        mActivityResult = null;
        switch (requestCode)
        {
            case COMMAND_SIGNIN:
                // Sign-in success continues to connecting without animation. On failure, the
                // caller gets an empty server data carrying the sign-in error. When the child sent
                // no SigninData, the raw resultCode becomes the error; for example, a cancel
                // (RESULT_CANCELED, which is 0) reports error 0 with detail 0.
                if (resultCode == Activity.RESULT_OK)
                {
                    doConnectAndStartGame(false);
                }
                else
                {
                    mServerData = new CompanionUtilServerData("", "", "", 0);
                    CompanionUtilSigninData signinData = null;
                    if (data != null) {
                        Bundle bundle = data.getExtras();
                        if (bundle != null) {
                            signinData = (CompanionUtilSigninData) bundle.getSerializable("SigninData");
                        }
                    }

                    if (signinData != null) {
                        mServerData.setError(signinData.getError());
                        mServerData.setDetailError(signinData.getDetailError());
                    } else {
                        mServerData.setError(resultCode);
                        mServerData.setDetailError(0);
                    }
                    setResultAndFinish();
                }
                break;

            case COMMAND_DISCOVERY:
                // isDiscoverySuccess also replaces mServerData with the chosen server, or with an
                // empty one if reading fails, so both branches below see the new value.
                if (isDiscoverySuccess(data))
                {
                    ConcurrentHashMap<String, Object> param = new ConcurrentHashMap<String, Object>();
                    param.put(CompanionUtilManager.KEY_SERVER_DATA, mServerData);
                    // The service receives the newly discovered server before connecting starts,
                    // and start_mode is 0 because no alive-session check is made on this path.
                    mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_SET_SERVERDATA,
                            param);
                    // invoke CompanionUtilConnectingActivity again
                    startConnectingActivity(false, false);
                }
                else
                {
                    // On failure, discovery is stopped in the service, and whatever server data
                    // isDiscoverySuccess left in mServerData goes back to the caller.
                    mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY,
                            null);
                    setResultAndFinish();
                }
                break;

            case COMMAND_CONNECT:
                // An empty server data is created so the setters below never meet null. Server
                // data sent back by the connecting screen replaces it.
                if (mServerData == null) {
                    mServerData = new CompanionUtilServerData("", "", "", 0);
                }
                if (data != null)
                {
                    CompanionUtilServerData serverData = (CompanionUtilServerData) data
                            .getSerializableExtra(CompanionUtilManager.KEY_SERVER_DATA);
                    if (serverData != null) {
                        mServerData = serverData;
                    }
                }
                if (resultCode == Activity.RESULT_OK)
                {
                    // GAME/RP started
                    if (data != null)
                    {
                        Bundle bundle = data.getExtras();
                        if (bundle != null) {
                            // A missing key gives null, which is stored as is on the server data.
                            String runningAppName = bundle.getString("runningAppName", null);
                            mServerData.setRunningAppName(runningAppName);

                            String npTitleId = bundle.getString("connectableGameNpTitleId", null);
                            mServerData.setConnectableGameNpTitleId(npTitleId);
                        }
                    }
                    mServerData.setError(CompanionUtilResult.RESULT_OK);
                    mServerData.setDetailError(0);
                    setResultAndFinish();
                }
                else if (resultCode == CompanionUtilResult.ERROR_SESSION_FAILED)
                {
                    // session failed
                    CompanionUtilLogUtil.d(TAG, "onActivityResult ERROR_SESSION_FAILED");
                    mServerData.setError(CompanionUtilResult.ERROR_SESSION_FAILED);
                    // The detail code is read from the errorDetail int extra of the connecting
                    // screen's result.
                    mServerData.setDetailError(data.getExtras().getInt("errorDetail"));
                    setResultAndFinish();
                }
                else if (resultCode == CompanionUtilResult.RETRY_DISCOVERY)
                {
                    // retry from discovery
                    mServerData.setError(0);
                    // The cleared data stays in mServerData during the retry, and the
                    // connect-then-discover loop can repeat until connecting ends some other way.
                    mServerData.setDetailError(0);
                    startDiscoveryActivity(false);
                }
                else
                {
                    // other results
                    mServerData.setError(0);
                    // Any other code, including RESULT_CANCELED, reaches the caller as RESULT_OK
                    // with error and detail set to 0.
                    mServerData.setDetailError(0);
                    setResultAndFinish();
                }
                break;

            default:
                CompanionUtilLogUtil.e(TAG, "onActivityResult default");
                break;
        }
    }

    private void setResultAndFinish()
    {
        // The outer result code is always RESULT_OK, and success or failure travels in the server
        // data's error fields. Every caller sets mServerData first, which the log line below
        // relies on when it reads the name.
        Intent intent = new Intent();
        intent.putExtra(CompanionUtilManager.KEY_SERVER_DATA, mServerData);
        setResult(Activity.RESULT_OK, intent);
        CompanionUtilLogUtil.d(TAG, "setResult ServerData[" + mServerData.getName() + "]");
        finish();
    }

    private void setNoNetworkResultAndFinish()
    {
        // Each request family gets its own payload type under its own extra key, each carrying
        // ERROR_SESSION_FAILED and ERROR_DETAIL_NO_NETWORK. Other request codes finish without
        // calling setResult, so the caller sees the default RESULT_CANCELED.
        switch (mRequestCode)
        {
            case CompanionUtilManager.REQUEST_CONNECT_AND_START_GAME:
            {
                Intent intent = new Intent();
                CompanionUtilServerData serverData = new CompanionUtilServerData("", "", "", 0);
                serverData.setError(CompanionUtilResult.ERROR_SESSION_FAILED);
                serverData.setDetailError(CompanionUtilResult.ERROR_DETAIL_NO_NETWORK);
                intent.putExtra(CompanionUtilManager.KEY_SERVER_DATA, serverData);
                setResult(CompanionUtilResult.ERROR_SESSION_FAILED, intent);
                break;
            }
            case CompanionUtilManager.REQUEST_SIGNIN:
            case CompanionUtilManager.REQUEST_SIGNIN_AS_ANOTHER_USER:
            case CompanionUtilManager.REQUEST_SIGNIN_TRANSPARENT:
            case CompanionUtilManager.REQUEST_SIGNIN_TRANSPARENT_WITHOUT_FORM:
            {
                Intent intent = new Intent();
                CompanionUtilSigninData signinData = new CompanionUtilSigninData();
                signinData.setError(CompanionUtilResult.ERROR_SESSION_FAILED);
                signinData.setDetailError(CompanionUtilResult.ERROR_DETAIL_NO_NETWORK);
                intent.putExtra("SigninData", signinData);
                setResult(CompanionUtilResult.ERROR_SESSION_FAILED, intent);
                break;
            }
            case CompanionUtilManager.REQUEST_AUTHORIZE:
            case CompanionUtilManager.REQUEST_AUTHORIZE_AS_ANOTHER_USER:
            case CompanionUtilManager.REQUEST_AUTHORIZE_TRANSPARENT:
            {
                Intent intent = new Intent();
                CompanionUtilAuthorizationCodeData authorizationCodeData = new CompanionUtilAuthorizationCodeData();
                authorizationCodeData.setError(CompanionUtilResult.ERROR_SESSION_FAILED);
                authorizationCodeData.setDetailError(CompanionUtilResult.ERROR_DETAIL_NO_NETWORK);
                intent.putExtra("AuthorizationCodeData", authorizationCodeData);
                setResult(CompanionUtilResult.ERROR_SESSION_FAILED, intent);
                break;
            }
            default:
                break;
        }

        finish();
    }

    /**
     * method to determine whether searching data exists.
     * 
     * @return determination result
     */
    private boolean isDiscoverySuccess(Intent data)
    {
        // Any failure while reading the extra throws inside the try and yields false with an empty
        // server data. This covers a null intent, no extras, or a missing entry, since a null
        // entry then throws on getName. Success also needs the service to still be bound.
        boolean ret = false;
        try
        {
            mServerData = (CompanionUtilServerData) data.getExtras().getSerializable(
                    CompanionUtilManager.KEY_SERVER_DATA);
            CompanionUtilLogUtil.v(TAG, "getResult=" + mServerData.getName());
            CompanionUtilLogUtil.v(TAG, "getResult=" + mServerData.getIpAddress());
            CompanionUtilLogUtil.v(TAG, "getResult=" + mServerData.getPort());
            if (mServerData.getError() == CompanionUtilResult.RESULT_OK
                    && mSessionServiceIf != null) {
                ret = true;
            }

        }
        catch (Exception e)
        {
            mServerData = new CompanionUtilServerData("", "", "", 0);
            mServerData.setError(0);
            mServerData.setDetailError(0);
        }
        return ret;
    }

    /**
     * put connect and start game.
     */
    private void doConnectAndStartGame(boolean animation)
    {
        // connection
        String[] returnAry = mSessionServiceIf.serviceCommand(
                CompanionUtilSessionService.SERVICE_COMMAND_SESSION_ALIVE, null);
        // A non-empty reply to SERVICE_COMMAND_SESSION_ALIVE means a session already exists; the service must be
        // bound.
        CompanionUtilStringArray result = new CompanionUtilStringArray(returnAry);

        // Three cases. When the caller supplied server data, connecting starts with start_mode 1
        // if a session is alive and 0 if not. With no data but an alive session, the server data
        // is taken from the service and start_mode is 1. Otherwise discovery runs first.
        boolean connect = (!result.isEmpty());

        if (mServerData != null) {
            startConnectingActivity(animation, connect);
        } else if (connect) {
            // invoke SessionService method
            mServerData = mSessionServiceIf.getServerData();
            startConnectingActivity(animation, true);
        } else {
            startDiscoveryActivity(animation);
        }
    }

    /**
     * start Sign-in Activity.
     */
    private void startSigninActivity(boolean animation) {
        // Launched for result so onActivityResult receives COMMAND_SIGNIN. Only onServiceConnected
        // calls this, and always with animation on.
        Intent intent = new Intent(this, CompanionUtilSigninActivity.class);

        if (!animation) {
            // set flag
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        startActivityForResult(intent, COMMAND_SIGNIN);
    }

    /**
     * start Activity for discovery.
     */
    private void startDiscoveryActivity(boolean animation)
    {
        // Called with animation on when the flow first starts, and with it off when connecting
        // returns RETRY_DISCOVERY.
        Intent intent = new Intent(this, CompanionUtilDiscoveryActivity.class);
        if(!animation)
        {
            // set flag
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        startActivityForResult(intent, COMMAND_DISCOVERY);
    }

    /**
     * start CompanionUtilConnectingActivity.
     * 
     * @param animation transition animation
     * @param connect determination result that represents the session exists
     */
    private void startConnectingActivity(boolean animation, boolean connect) {
        // start Activity
        Intent intent = new Intent(this, CompanionUtilConnectingActivity.class);
        // start_mode is 1 when connect is true and 0 otherwise. Only doConnectAndStartGame can
        // pass true; the discovery path always passes false.
        intent.putExtra("start_mode", connect ? 1
                : 0);
        if(!animation)
        {
            // set flag
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        startActivityForResult(intent, COMMAND_CONNECT);
    }

    /**
     * Command retrieval result notification method.
     * 
     * @param command command
     * @param result result
     */
    @Override
    public void onResultReady(int command, Object result)
    {
        // The callback registered with the service only logs the command number and changes no
        // state.
        CompanionUtilLogUtil.d(TAG, "onResultReady recv[" + command + "]");
    }

    /**
     * display pop-up to notify network connection error.
     */
    private void showNetworkErrorDialog() {
        // Any dialog already shown is closed first, so only one is tracked at a time. The OK
        // button and cancel end the same way, with the no-network result for the current request.
        dismissAlertDialog();

        String errString = getResources().getString(R_string("com_ralverio_companionutil_msg_error_network_connection"));
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CompanionUtil_Theme_DialogAlert);

        builder.setMessage(errString);

        builder.setPositiveButton(getResources().getString(R_string("com_ralverio_companionutil_msg_ok")),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dismissAlertDialog();

                        setNoNetworkResultAndFinish();
                    }
                });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissAlertDialog();

                setNoNetworkResultAndFinish();
            }
        });

        // If the activity is already finishing, the dialog is not shown and mAlertDialog stays
        // null.
        if (!isFinishing()) {
            mAlertDialog = builder.show();
        }
    }

    /**
     * Nulling the field after dismissing means a second call does nothing.
     */
    private void dismissAlertDialog() {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }

    /**
     * The method to delay finish.<br>
     * Finishes this Activity after the given delay.
     *
     * @param timeMsec delay time
     */
    private void finishDelayed(long timeMsec) {
        // The flag is set before posting, so back presses are allowed during the wait. new
        // Handler() binds to the calling thread's looper, which is the main thread when called
        // from onCreate. The runnable skips finish if the activity has already finished.
        mOnFinishDelayed = true;
        Handler handler = new Handler();
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        CompanionUtilLogUtil.d(TAG, "finish call");
                        if (!isFinishing()) {
                            finish();
                            overridePendingTransition(0, 0);    // no animation
                        }
                    }
                }, timeMsec);
    }
}
