/*
 * Runs a sign-in screen that spins a loading image while it binds a session service, checks
 * runtime permissions, signs in through the shared OAuth client and then loads the account. The
 * flow runs onCreate binds the service, then onServiceConnected calls preparePermissions, then
 * doSignin, then the OAuth client reports back to mSigninCallback, then AccountLoadTask runs, then
 * finishResult. mMode records which stage is running, and this choice affects the error detail,
 * how an HTTP error is turned into mPsnError, and whether terminate cancels the OAuth client. Any
 * failure is shown in a single dialog, which either restarts sign-in as another user or finishes
 * with ERROR_SESSION_FAILED. Every exit goes through finishResult, which returns a SigninData
 * extra to the caller.
 */
package com.ralverio.companionutil;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.ralverio.companionutil.web.CompanionUtilAccount;
import com.ralverio.companionutil.web.CompanionUtilAccountClient;
import com.ralverio.companionutil.web.CompanionUtilNpAccountManagerResult;
import com.ralverio.companionutil.web.CompanionUtilOAuthClient;
import com.ralverio.companionutil.web.CompanionUtilOAuthToken;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Set;

public class CompanionUtilSigninActivity
    extends CompanionUtilBaseActivity
    implements ICompanionUtilSessionServiceCallback, ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = CompanionUtilSigninActivity.class.getSimpleName();

    /**
     * Stage of the flow: UNKNOWN until the first sign-in call, OAUTH while the OAuth client is
     * signing in, and LOGIN while the account is being loaded.
     */
    private enum Mode {
        UNKNOWN,
        OAUTH,
        LOGIN,
    }

    // Request Code for onRequestPermissionsResult
    private static final int REQUEST_PERMISSION_FOR_SIGNIN = 100;

    /**
     * The message sent for each frame of the spinning loading image.
     */
    private static final int MSG_PROGRESS_TIMER = 1;
    /**
     * Delay in milliseconds between animation frames. At 12 degrees a frame, the image turns once
     * every 30 frames, which takes 1.2 seconds.
     */
    private static final int PROGRESS_TIMER = 40;
    private static final int PROGRESS_ROTATE_DEGREE = 12;

    /**
     * Holds the activity only through a weak reference inside MyHandler, so a queued animation
     * message does not keep a destroyed activity alive.
     */
    private final MyHandler mHandler = new MyHandler(this);

    private static class MyHandler extends Handler {
        private final WeakReference<CompanionUtilSigninActivity> mActivity;

        private MyHandler(CompanionUtilSigninActivity activity) {
            mActivity = new WeakReference<CompanionUtilSigninActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The activity may already be collected or finishing when a delayed message arrives,
            // and then the message is dropped.
            CompanionUtilSigninActivity activity = mActivity.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            switch (msg.what) {
            case MSG_PROGRESS_TIMER:
                activity.rotateProgressImage();
                break;

            default:
                break;
            }
        }
    }

    /**
     * Set by doSigninProcess and doSigninAsAnotherUserProcess to OAUTH, and by
     * doAfterSigninProcess to LOGIN.
     */
    private Mode mMode = Mode.UNKNOWN;

    /**
     * Normalised in onCreate to one of four request codes. doSigninAsAnotherUserProcess switches
     * it to REQUEST_SIGNIN_AS_ANOTHER_USER, so any later doSignin retry takes the another-user
     * path.
     */
    private int mRequestCode = 0;
    /**
     * Error code shown in the dialog as "(C-XXXXXXXX)" and returned to the caller on failure. It
     * is 0 on success and on cancel.
     */
    private int mPsnError = 0;

    /**
     * Non-null only between onServiceConnected and either onServiceDisconnected or terminate. Code
     * that calls the service checks it first.
     */
    private ICompanionUtilSessionService mSessionServiceIf;
    /**
     * True once bindService succeeds. terminate uses it to unbind exactly once.
     */
    private boolean mBound = false;

    private CompanionUtilOAuthClient mOAuthClient;

    private CompanionUtilAccountClient mAccountClient;
    private AccountLoadTask mAccountLoadTask;
    /**
     * Decoded lazily on the first frame and then reused for every later frame.
     */
    private Bitmap mLoadingBitmap;
    private float mDegree = 0;
    /**
     * Only one failure dialog exists at a time. While this is non-null, further error messages are
     * dropped.
     */
    private AlertDialog mFailDialog;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            CompanionUtilLogUtil.d(TAG, "onServiceConnected");
            // A connection that arrives once the activity is finishing starts nothing.
            if (isFinishing()) {
                return;
            }
            // The binder is cast to the local service's binder type, so the service must run in
            // this process.
            mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder) service).getService();
            if (mSessionServiceIf == null) {
                CompanionUtilLogUtil.e(TAG, "getService() is failed");
            } else {
                // Registration comes before the permission step, so this activity is already a
                // callback when sign-in starts.
                mSessionServiceIf.registerCallback(CompanionUtilSigninActivity.this);

                // Prepare runtime permissions for signin.
                preparePermissions();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
            // The interface is cleared here, so terminate skips its cleanup block afterwards but
            // still unbinds because mBound stays set.
            if (mSessionServiceIf != null) {
                mSessionServiceIf.unregisterCallback(CompanionUtilSigninActivity.this);
                mSessionServiceIf = null;
            }
        }
    };

    private final AccountManagerCallback<Bundle> mSigninCallback = new AccountManagerCallback<Bundle>() {
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            try {
                // The OAuth client can report back after the user has already left, and such a
                // result is ignored.
                if (isFinishing()) {
                    return;
                }

                CompanionUtilNpAccountManagerResult result = new CompanionUtilNpAccountManagerResult();
                result.parse(future);
                if (result.isCanceled()) {
                    finishResult(RESULT_CANCELED, 0, 0);
                    return;
                }

                // The error is recorded before branching, so any dialog shown below displays the
                // code from this result.
                setPsnError(result);

                // When the result asks for a UI step, sign-in is started again through
                // doSigninProcess.
                if (result.getHasIntent()) {
                    CompanionUtilLogUtil.w(TAG, "need to signin with UI");
                    doSigninProcess();
                } else {
                    if (result.isServiceGone()) {
                        // PSN service is gone.
                        onErrorOccurred(getResources().getString(R_string("com_ralverio_companionutil_msg_error_psn_closed")), false);
                    } else if (result.isMaintenance()) {
                        // PSN is under maintenance.
                        onErrorOccurred(getResources().getString(R_string("com_ralverio_companionutil_msg_error_psn_maintenance")), false);
                    } else if (result.isUnResolvableFailed()) {
                        // unresolvable error.
                        onErrorOccurred(true);
                    } else if (result.isFailed()) {
                        // In the low-power case the SSO types are changed to 0 and sign-in is
                        // retried through doSignin, which follows mRequestCode.
                        if (result.isLowPowerConsumption()) {
                            CompanionUtilOAuthClient.INSTANCE.changeSsoTypes(0);
                            doSignin();
                        } else {
                            CompanionUtilLogUtil.w(TAG, "signin failed:" + result.toString());
                            onErrorOccurred(false);
                        }
                    } else {
                        // Success: the access token, ID token, expiry and digest from the result
                        // are copied into a token for the account load.
                        CompanionUtilOAuthToken token = new CompanionUtilOAuthToken();
                        token.accessToken = result.getAccessToken();
                        token.idToken = result.getIdToken();
                        token.expirationDate = result.getExpirationDate();
                        token.digest = result.getDigest();
                        // A digest that does not match the stored one sends the user to the
                        // another-user flow, which clears the stored token, account and digest.
                        if (CompanionUtilOAuthClient.isMatchDigest(getApplicationContext(), token.digest)) {
                            doAfterSigninProcess(token);
                        } else {
                            doSigninAsAnotherUserProcess();
                        }
                    }
                }
            } catch (AuthenticatorException e) {
                CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
                // The fixed codes here and below mark failures that carry no server code, so each
                // exception type shows its own "(C-...)" value.
                setPsnError(-2131227389);
                onErrorOccurred(false);
            } catch (IOException e) {
                CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
                setPsnError(-2131227388);
                onErrorOccurred(false);
            }
        }
    };

    private final CompanionUtilSigninExceptionCallback mSigninExceptionCallback = new CompanionUtilSigninExceptionCallback() {

        // Called by the OAuth client when sign-in throws. The exception type is mapped to a fixed
        // code, and then the non-signout error dialog is shown.
        @Override
        public void callbackCall(Exception e) {
            int errorCode;

            if (e instanceof PackageManager.NameNotFoundException) {
                errorCode = -2131227391;
            } else if (e instanceof SecurityException) {
                errorCode = -2131227390;
            } else {
                errorCode = -2131227387;
            }
            setPsnError(errorCode);
            onErrorOccurred(false);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        CompanionUtilLogUtil.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because Android rejects window features that are
        // requested once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent;
        int requestCode;
        Uri uri;

        mOAuthClient = CompanionUtilOAuthClient.INSTANCE;
        // Each activity instance gets a new account client, built from the name returned by
        // CompanionUtilNpConfig.
        mAccountClient = new CompanionUtilAccountClient(new CompanionUtilNpConfig().getNpName(this));

        // An unknown or missing request code falls back to REQUEST_SIGNIN. For example, an extra
        // of 999 gives mRequestCode = REQUEST_SIGNIN.
        requestCode = getIntent().getIntExtra("request_code", CompanionUtilManager.REQUEST_SIGNIN);
        switch (requestCode) {
        case CompanionUtilManager.REQUEST_SIGNIN:
        case CompanionUtilManager.REQUEST_SIGNIN_AS_ANOTHER_USER:
        case CompanionUtilManager.REQUEST_SIGNIN_TRANSPARENT:
        case CompanionUtilManager.REQUEST_SIGNIN_TRANSPARENT_WITHOUT_FORM:
            mRequestCode = requestCode;
            break;
        default:
            mRequestCode = CompanionUtilManager.REQUEST_SIGNIN;
            break;
        }

        uri = getIntent().getData();
        // A launch that carries a data Uri does no sign-in and finishes at once as cancelled, with
        // ERROR_DETAIL_INTERNAL_ERROR.
        if (uri == null) {
            // start SessionService
            intent = new Intent(this, CompanionUtilSessionService.class);
            // Sign-in starts only after this bind completes, in onServiceConnected, so nothing
            // more happens here if binding fails.
            mBound = this.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

            setStatusBarColor();
            setContentView(R_layout("companionutil_layout_activity_signin"));

            Toolbar toolbar = (Toolbar) findViewById(R_id("com_ralverio_companionutil_toolbar"));
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The toolbar's navigation button cancels in the same way as the
                            // cancel button.
                            onButtonCancelClick(null);
                        }
                    });
            }
        } else {
            finishResult(RESULT_CANCELED, CompanionUtilResult.ERROR_DETAIL_INTERNAL_ERROR, 0);
        }
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // activity life cycle
    // ----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onPause() {
        // finish() leads to onPause with isFinishing() true, so cleanup starts here instead of
        // waiting for onDestroy. The second call from onDestroy then only finds the fields already
        // cleared.
        CompanionUtilLogUtil.v(TAG, "onPause");

        super.onPause();

        if (isFinishing()) {
            terminate();
        }
    }

    @Override
    protected void onStop() {
        CompanionUtilLogUtil.v(TAG, "onStop");
        super.onStop();

        // Stops the animation loop while the activity is not visible. onStart restarts it.
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
    }

    @Override
    protected void onStart() {
        CompanionUtilLogUtil.v(TAG, "onStart");
        super.onStart();

        // Any pending frame is removed first, so a restart never runs two animation loops at once.
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
    }

    @Override
    protected void onDestroy() {
        CompanionUtilLogUtil.v(TAG, "onDestroy");
        super.onDestroy();

        mHandler.removeMessages(MSG_PROGRESS_TIMER);
        // Runs even after onPause cleanup, for the case where the activity is destroyed without
        // finishing first.
        terminate();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;

        // Only the back key's down event is consumed. It finishes as cancelled, and false is
        // returned because result is never set on this path.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // prohibition of back key on device
            finishResult(RESULT_CANCELED, 0, 0);
        } else {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Button Click event Listener
    // ----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public void onButtonCancelClick(View view) {
        // Cancels with detail 0 and error 0, the same result as the back key and the toolbar
        // button.
        CompanionUtilLogUtil.d(TAG, "onButtonCancelClick");
        finishResult(RESULT_CANCELED, 0, 0);
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Callbacks from session service
    // ----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onResultReady(int command, Object dataMap) {
        // Results from the session service are only logged. The sign-in flow does not depend on
        // them.
        CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + command + "]");
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Callbacks from permission check
    // ----------------------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Called after the request made in preparePermissions. All grants must succeed for sign-in
        // to proceed. The never-ask-again flag is only logged.
        boolean result = CompanionUtilRuntimePermissionUtils.verifyPermissions(grantResults);
        boolean alreadySetNeverAskAgain = CompanionUtilRuntimePermissionUtils.isAlreadySetNeverAskAgain(this, permissions);

        CompanionUtilLogUtil.i(TAG, "onRequestPermissionsResult[" + requestCode + "][" + result + "][" + alreadySetNeverAskAgain + "]");

        switch (requestCode) {
        case REQUEST_PERMISSION_FOR_SIGNIN:
            if (result) {
                // Proceed for signing.
                mOAuthClient.setup(this);
                doSignin();
            } else {
                // A refusal finishes with ERROR_PERMISSION_NOT_GRANTED. mMode is still UNKNOWN at
                // this point, so the detail is the OAuth generic value.
                finishResult(CompanionUtilResult.ERROR_PERMISSION_NOT_GRANTED, getErrorDetail(), 0);
            }
            break;

        default:
            break;
        }
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Set progress image
    // ----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    private void rotateProgressImage() {
        // Draws one frame and always queues the next, even when the image view is not found. The
        // loop stops only through removeMessages in onStop or onDestroy, or when the handler drops
        // the message.
        final ImageView iv = (ImageView) findViewById(R_id("com_ralverio_companionutil_id_phone_loading_image_view"));
        if (iv != null) {
            if (mLoadingBitmap == null) {
                mLoadingBitmap = BitmapFactory.decodeResource(getResources(), R_drawable("companionutil_drawable_podracer_loading_blue"));
            }
            int bw = mLoadingBitmap.getWidth();
            int bh = mLoadingBitmap.getHeight();

            float vw = iv.getWidth();
            float vh = iv.getHeight();

            Matrix ma = new Matrix();
            // Rotation happens about the bitmap's own centre first, and scaling happens after it.
            // The spin stays centred, and then the result is stretched to the view size.
            ma.postRotate(mDegree, bw / 2.0f, bh / 2.0f);
            // Scales the bitmap to fill the view. For example, a 100x100 bitmap in a 200x150 view
            // scales by 2.0 horizontally and 1.5 vertically.
            ma.postScale(vw / bw, vh / bh);

            // The angle grows by 12 on each frame: 0, 12, 24, and so on.
            mDegree += PROGRESS_ROTATE_DEGREE;

            // MATRIX scale type is needed, because otherwise the view ignores the image matrix.
            iv.setScaleType(ImageView.ScaleType.MATRIX);
            iv.setImageMatrix(ma);
        }

        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Processes error information
    // ----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    private int getErrorDetail() {
        // The error detail follows the stage that failed. UNKNOWN falls back to the OAuth generic
        // detail, the same as OAUTH.
        int errorDetail;

        switch (mMode) {
        case OAUTH:
            errorDetail = CompanionUtilResult.ERROR_DETAIL_SIGNIN_OAUTH_GENERIC;
            break;

        case LOGIN:
            errorDetail = CompanionUtilResult.ERROR_DETAIL_SIGNIN_LOGIN_GENERIC;
            break;

        default:
            errorDetail = CompanionUtilResult.ERROR_DETAIL_SIGNIN_OAUTH_GENERIC;
            break;
        }

        return errorDetail;
    }

    private void setPsnError(CompanionUtilNpAccountManagerResult result) {
        // An HTTP status of 0 means no HTTP error, and then the result's reason code is used as
        // is.
        int reasonCode = result.getReasonCode();
        int httpStatusCode = result.getVersaErrorHttpStatusCode();
        int errorCode = result.getVersaErrorCode();

        if (httpStatusCode != 0) {
            // Set http error.
            setPsnError(httpStatusCode, errorCode);
        } else {
            // Set Sce Server Error.
            mPsnError = reasonCode;
        }
    }

    private void setPsnError(int httpStatusCode, int errorCode) {
        // The same HTTP status and error code give a different mPsnError depending on the stage.
        // LOGIN uses the server mapping, while OAUTH and UNKNOWN use the auth-server mapping.
        switch (mMode) {
        case LOGIN:
            mPsnError = CompanionUtilSceServerError.SCE_SERVER_ERROR_SERVER_JSON_CODE(errorCode, httpStatusCode);
            break;

        case OAUTH:
        default:
            mPsnError = CompanionUtilSceServerError.SCE_AUTH_SERVER_ERROR_SERVER_JSON_CODE(errorCode, httpStatusCode);
            break;
        }
    }

    private void setPsnError(int error) {
        mPsnError = error;
    }

    private int getPsnError() {
        return mPsnError;
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Cleans up all instances.
    // ----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    private void terminate() {
        // Cleanup runs only while the service interface is held, and it nulls that field at the
        // end; the unbind runs while mBound is set, even for a bind that never connected or whose
        // service disconnected. Because of this, calls from both onPause and onDestroy do the work
        // once.
        if (mSessionServiceIf != null) {
            // cancel(true) may interrupt the background account load. Once a task is cancelled,
            // AsyncTask calls onCancelled instead of onPostExecute, so no late result reaches a
            // finished activity.
            if (mAccountLoadTask != null) {
                mAccountLoadTask.cancel(true);
                mAccountLoadTask = null;
            }
            if (mFailDialog != null) {
                mFailDialog.dismiss();
                mFailDialog = null;
            }

            // The OAuth client is cancelled only during the OAuth stage. After the flow has
            // reached LOGIN, it is left alone.
            if (mMode == Mode.OAUTH) {
                mOAuthClient.cancel();
            }
            mSessionServiceIf.unregisterCallback(this);
            mSessionServiceIf = null;
        }
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Shows the dialog of error message.
    // ----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    private void onErrorOccurred(boolean signout) {
        // Builds the generic message with the current mPsnError as eight upper-case hex digits.
        // For example, 255 gives "(C-000000FF)", and -1 gives "(C-FFFFFFFF)" through two's
        // complement.
        String msg = getResources().getString(R_string("com_ralverio_companionutil_msg_error_occurred"));
        msg += "\n";
        msg += "(C-" + String.format(Locale.ENGLISH, "%08x", getPsnError()).toUpperCase(Locale.ENGLISH) + ")";

        onErrorOccurred(msg, signout);
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Shows the dialog of error message.
    // ----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    private void onErrorOccurred(String message, final boolean signout) {
        // A second error that arrives while a dialog is showing is dropped, together with its
        // message and signout choice.
        if (mFailDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CompanionUtil_Theme_DialogAlert);
            builder.setMessage(message);
            // The OK button and the cancel listener below do the same thing. Each clears
            // mFailDialog first, so a later error can show a new dialog.
            builder.setPositiveButton(getResources().getString(R_string("com_ralverio_companionutil_msg_ok")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mFailDialog != null) {
                            mFailDialog.dismiss();
                            mFailDialog = null;
                        }

                        // With signout set, the dialog restarts sign-in as another user instead of
                        // finishing.
                        if (signout) {
                            doSigninAsAnotherUserProcess();
                        } else {
                            // getErrorDetail and getPsnError are read when the user closes the
                            // dialog, not when it was built.
                            finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, getErrorDetail(), getPsnError());
                        }
                    }
                });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (mFailDialog != null) {
                            mFailDialog.dismiss();
                            mFailDialog = null;
                        }

                        if (signout) {
                            doSigninAsAnotherUserProcess();
                        } else {
                            finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, getErrorDetail(), getPsnError());
                        }
                    }
                });
            // The dialog is not shown on a finishing activity, and then mFailDialog stays null.
            if (!isFinishing()) {
                mFailDialog = builder.show();
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Finish the activity, returns result code to the caller.
    // ----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    private void finishResult(int resultCode, int errorDetail, int psnError) {
        // The result code is also stored as the SigninData error, so callers can read it from
        // either place. finish() then triggers the cleanup in onPause.
        CompanionUtilLogUtil.i(TAG, "finishResult");
        Intent intent = new Intent();
        CompanionUtilSigninData signinData = new CompanionUtilSigninData();

        signinData.setError(resultCode);
        signinData.setDetailError(errorDetail);
        signinData.setPsnError(psnError);

        intent.putExtra("SigninData", signinData);
        // Must be called before finish(), because a result set afterwards is not delivered to the
        // caller.
        setResult(resultCode, intent);	// return result to the caller of startActivityForResult()
        finish();
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Processes signin
    // ----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    private void doSignin() {
        // Routes by mRequestCode. Only REQUEST_SIGNIN_AS_ANOTHER_USER takes the another-user path,
        // and the other three codes use normal sign-in.
        try {
            switch (mRequestCode) {
            case CompanionUtilManager.REQUEST_SIGNIN_AS_ANOTHER_USER:
                doSigninAsAnotherUserProcess();
                break;

            default:
                doSigninProcess();
                break;
            }
        } catch (ActivityNotFoundException e) {
            CompanionUtilLogUtil.e(TAG, "doSignin: No Activity");
            // No server code exists for a missing activity, so the dialog shows "(C-00000000)".
            setPsnError(0);
            onErrorOccurred(false);
        }
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Processes signin
    // ----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    private void doSigninProcess() {
        // The mode is set before the call, so errors reported for this attempt map as OAUTH.
        mMode = Mode.OAUTH;
        mOAuthClient.signin(CompanionUtilStoreInitialInfo.getInstance().getClientId(),
                            CompanionUtilStoreInitialInfo.getInstance().getClientSecret(),
                            mSigninCallback,
                            mSigninExceptionCallback);
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Processes signin as another user
    // ----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    private void doSigninAsAnotherUserProcess() {
        // Force close the session service.
        if (mSessionServiceIf != null) {
            // The session is force-closed before the stored data is cleared.
            CompanionUtilLogUtil.d(TAG, "doSigninAsAnotherUserProcess SERVICE_COMMAND_FORCE_CLOSE");
            // SERVICE_COMMAND_FORCE_CLOSE is sent only
            // while the service is bound.
            mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
        }

        // The stored token, the stored account and the saved digest are all cleared, so the next
        // success is saved as a new user and the digest check starts from empty.
        CompanionUtilStoreToken.getInstance().clear();
        CompanionUtilStoreAccount.getInstance().clear();
        CompanionUtilOAuthClient.clearDigest(getApplicationContext());

        // Later retries through doSignin also use the another-user path, because of this switch.
        mRequestCode = CompanionUtilManager.REQUEST_SIGNIN_AS_ANOTHER_USER;
        mMode = Mode.OAUTH;
        mOAuthClient.signinWithAnotherUser(CompanionUtilStoreInitialInfo.getInstance().getClientId(),
                CompanionUtilStoreInitialInfo.getInstance().getClientSecret(),
                                           mSigninCallback,
                                           mSigninExceptionCallback);
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Loads account information after the signin.
    // ----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    private void doAfterSigninProcess(CompanionUtilOAuthToken token) {
        // LOGIN is set before the task starts, so HTTP errors from the account load map through
        // the server table and not the auth table.
        mMode = Mode.LOGIN;
        // The task is kept so that terminate can cancel it.
        mAccountLoadTask = new AccountLoadTask();
        mAccountLoadTask.execute(token);
    }

    /**
     * Loads the account with the access token on a background thread. It returns null on any
     * caught failure after setting mPsnError. The token is kept in a field for onPostExecute.
     */
    private class AccountLoadTask extends AsyncTask<CompanionUtilOAuthToken, Void, CompanionUtilAccount> {
        private final String TAG = AccountLoadTask.class.getSimpleName();
        private CompanionUtilOAuthToken token;
        private boolean signoutOnFailure;

        @Override
        protected CompanionUtilAccount doInBackground(CompanionUtilOAuthToken... params) {
            CompanionUtilLogUtil.i(TAG, "doInBackground");

            try {
                // Only HTTP response errors set this flag. Those failures offer the another-user
                // restart, while network and I/O failures only finish.
                signoutOnFailure = false;
                token = params[0];
                // Success skips every catch below, so mPsnError keeps the value from the sign-in
                // stage.
                return mAccountClient.getAccount(token.accessToken);
            } catch (UnknownHostException e) {
                CompanionUtilLogUtil.w(TAG, e.getClass() + " : " + e.getMessage());
                setPsnError(-2131228665);
            } catch (SocketException e) {
                CompanionUtilLogUtil.w(TAG, e.getClass() + " : " + e.getMessage());
                setPsnError(-2131228666);
            } catch (SocketTimeoutException e) {
                CompanionUtilLogUtil.w(TAG, e.getClass() + " : " + e.getMessage());
                setPsnError(-2131228668);
            } catch (CompanionUtilHttpResponseLoginException e) {
                // The login-specific exception and the general HTTP exception are handled the same
                // way. Each maps status and error code through the LOGIN table, because mMode is
                // LOGIN.
                CompanionUtilLogUtil.w(TAG, e.getClass() + " : " + e.getMessage());
                signoutOnFailure = true;
                setPsnError(e.getStatusCode(), e.getErrorCode());
            } catch (CompanionUtilHttpResponseException e) {
                CompanionUtilLogUtil.w(TAG, e.getClass() + " : " + e.getMessage());
                signoutOnFailure = true;
                setPsnError(e.getStatusCode(), e.getErrorCode());
            } catch (IOException e) {
                CompanionUtilLogUtil.w(TAG, e.getClass() + " : " + e.getMessage());
                setPsnError(-2131228415);
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            CompanionUtilLogUtil.i(TAG, "onCancelled");
        }

        @Override
        protected void onPostExecute(CompanionUtilAccount account) {
            CompanionUtilLogUtil.i(TAG, "onPostExecute:" + account);
            // The signout choice is kept only while the network is up. With no connection, the
            // dialog always finishes and does not restart.
            if (account == null) {
                // Account information failed retrieval.
                if (CompanionUtilManager.isNetworkConnected(getApplicationContext())) {
                    onErrorOccurred(signoutOnFailure);
                } else {
                    onErrorOccurred(false);
                }
            } else {
                // Account information successful retrieval.
                CompanionUtilStoreToken storeToken = CompanionUtilStoreToken.getInstance();
                CompanionUtilStoreAccount storeAccount = CompanionUtilStoreAccount.getInstance();
                // A stored account ID that differs from the loaded one restarts as another user.
                // When no ID is stored, or the IDs match, the new token, digest and account are
                // saved.
                if ((storeAccount.getmAccountId() != null) && !storeAccount.getmAccountId().equals(account.mAccountId)) {
                    // Account differs from the stored one.
                    doSigninAsAnotherUserProcess();
                } else {
                    storeToken.setToken(token);
                    // The digest is saved here, so the check in mSigninCallback matches on a later
                    // sign-in by the same user.
                    CompanionUtilOAuthClient.setDigest(getApplicationContext(), token.digest);
                    storeAccount.setAccount(account);
                    // Only this path finishes with RESULT_OK.
                    finishResult(RESULT_OK, 0, 0);
                }
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Prepares permissions required for signin.
    // ----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    private void preparePermissions() {
        // There are three outcomes. If every permission is already held, setup runs and sign-in
        // starts. If runtime requests are possible, permissions are requested and the answer comes
        // back in onRequestPermissionsResult. Otherwise the activity finishes as not granted.
        Set<String> permissions = mOAuthClient.getRequiredRuntimePermissions(this);

        if (CompanionUtilRuntimePermissionUtils.checkSelfPermissions(this, permissions)) {
            // Proceed for signing.
            mOAuthClient.setup(this);
            // setup is called before doSignin, in the same order as in onRequestPermissionsResult.
            doSignin();
        } else if (CompanionUtilRuntimePermissionUtils.enableRuntimePermission(this)) {
            // Request permissions.
            CompanionUtilRuntimePermissionUtils.requestPermissions(
                this,
                permissions,
                REQUEST_PERMISSION_FOR_SIGNIN
            );
        } else {
            // Returns error 0, with the OAuth generic detail, because mMode is still UNKNOWN.
            finishResult(CompanionUtilResult.ERROR_PERMISSION_NOT_GRANTED, getErrorDetail(), 0);
        }
    }
}
