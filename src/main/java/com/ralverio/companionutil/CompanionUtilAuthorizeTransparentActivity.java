/*
 * A transparent activity that gets an authorization code without a sign-in screen of its own and
 * returns it to its caller as an activity result. onCreate records the request code and binds the
 * session service. When the service connects, the activity registers itself, checks runtime
 * permissions, and starts a no-display or another-user authorization through the shared OAuth
 * client. mAuthorizeCallback sorts the outcome: a token returns RESULT_OK, a result that needs UI
 * hands off to CompanionUtilAuthorizeActivity with the result forwarded, and failures show a
 * dialog with a hex error code before finishing. terminate undoes the service callback, the
 * pending OAuth request and the binding.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.ralverio.companionutil.web.CompanionUtilNpAccountManagerResult;
import com.ralverio.companionutil.web.CompanionUtilOAuthClient;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Set;

/**
 * The session-service callback is implemented only so the activity can register with the service;
 * onResultReady just logs what arrives.
 */
public class CompanionUtilAuthorizeTransparentActivity
        extends CompanionUtilBaseLegacyActivity
        implements
        ICompanionUtilSessionServiceCallback,
        ActivityCompat.OnRequestPermissionsResultCallback
{
    private static final String TAG =
            CompanionUtilAuthorizeTransparentActivity.class.getSimpleName();

    /**
     * AUTH is set whenever an OAuth request is started, and it makes terminate cancel the client.
     * UNKNOWN is set before the hand-off to the full authorize activity, so that hand-off is not
     * cancelled.
     */
    private enum Mode {
        UNKNOWN,
        AUTH,
    }

    private static final int MSG_PROGRESS_TIMER     = 1;
    /**
     * At 40 ms per tick and 12 degrees per tick, a full turn takes 360 / 12 = 30 ticks, or 30 × 40
     * = 1200 ms.
     */
    private static final int PROGRESS_TIMER         = 40; // msec
    private static final int PROGRESS_ROTATE_DEGREE = 12; // [degree]

    private static final int REQUEST_PERMISSION_FOR_AUTHORIZE = 100;

    /**
     * The handler drives the spinner animation by posting MSG_PROGRESS_TIMER to itself every
     * PROGRESS_TIMER ms while the indicator is on.
     */
    private final MyHandler mHandler = new MyHandler(this);

    private Mode mMode = Mode.UNKNOWN;
    /**
     * Always one of the three authorize request codes. doAuthorize takes the another-user flow
     * only for REQUEST_AUTHORIZE_AS_ANOTHER_USER; the other two take the no-display flow.
     */
    private int mRequestCode = 0;

    /**
     * Holds the error code that the failure dialog shows and that the failure result returns. It
     * comes from the account-manager reason code, a server error, or a fixed code chosen in the
     * callbacks.
     */
    private int mPsnError = 0;

    /**
     * Non-null only from a successful onServiceConnected until onServiceDisconnected or terminate.
     */
    private ICompanionUtilSessionService mSessionServiceIf;

    /**
     * True only when bindService succeeded, so unbindService is never called for a bind that
     * failed.
     */
    private boolean mBound = false;

    private CompanionUtilOAuthClient mOAuthClient;

    /**
     * Grows by PROGRESS_ROTATE_DEGREE on each tick and is never wrapped back to zero.
     */
    private float mDegree = 0;
    /**
     * Decoded once, on the first tick that finds the image view, and reused for every later frame.
     */
    private Bitmap mLoadingBitmap;
    private boolean mShowIndicator = false;

    /**
     * Non-null while a failure dialog is up. onErrorOccurred drops any new error until this is
     * cleared.
     */
    private AlertDialog mFailDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        CompanionUtilLogUtil.v(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mOAuthClient = CompanionUtilOAuthClient.INSTANCE;

        // Any value other than the three authorize codes is treated as REQUEST_AUTHORIZE.
        int requestCode = getIntent().getIntExtra("request_code", CompanionUtilManager.REQUEST_AUTHORIZE);
        switch (requestCode) {
            case CompanionUtilManager.REQUEST_AUTHORIZE: // fallthrough
            case CompanionUtilManager.REQUEST_AUTHORIZE_AS_ANOTHER_USER: // fallthrough
            case CompanionUtilManager.REQUEST_AUTHORIZE_TRANSPARENT:
                mRequestCode = requestCode;
                break;
            default:
                mRequestCode = CompanionUtilManager.REQUEST_AUTHORIZE;
                break;
        }

        // An intent that carries a data URI is rejected before anything is bound or laid out. The
        // activity finishes with RESULT_CANCELED and the internal-error detail.
        Uri data = getIntent().getData();
        if (data == null){
            Intent serviceIntent = new Intent(this, CompanionUtilSessionService.class);
            // Binding is asynchronous, and authorization starts only in onServiceConnected.
            mBound = bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
        } else {
            finishResult(null, RESULT_CANCELED, CompanionUtilResult.ERROR_DETAIL_INTERNAL_ERROR, 0);
            return;
        }

        // A missing "type" extra reads as 0 and takes the default branch.
        int type = getIntent().getIntExtra("type", 0);
        boolean hasStatusBarColor = getIntent().getBooleanExtra("hasStatusBarColor", false);
        if (hasStatusBarColor) {
            setStatusBarTransparentColor();
        }
        // Only TYPE_AUTHORIZE_TRANSPARENT_INDICATOR sets a layout and turns on the spinner. Other types show no content, and
        // rotateProgressImage does nothing for them.
        switch (type) {
            case CompanionUtilManager.TYPE_AUTHORIZE_TRANSPARENT_INDICATOR:
                mShowIndicator = true;
                setContentView(R_layout("companionutil_layout_activity_signin_transparent"));
                break;
            default:
                // no process
                break;
        }
    }

    @Override
    protected void onPause() {
        CompanionUtilLogUtil.v(TAG, "onPause");
        super.onPause();
        // Releases the service as soon as finishing is known instead of waiting for onDestroy. The
        // second call from onDestroy is a no-op because terminate clears mSessionServiceIf and
        // mBound.
        if (isFinishing()) {
            terminate();
        }
    }

    @Override
    protected void onStop() {
        CompanionUtilLogUtil.v(TAG, "onStop");
        super.onStop();
        // Stops the tick chain while the activity is not visible. onStart starts it again.
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
    }

    @Override
    protected void onStart() {
        CompanionUtilLogUtil.v(TAG, "onStart");
        super.onStart();
        // The pending tick is removed before a new one is posted, so a restart never runs two
        // chains at once. With the indicator off, the first tick does not reschedule, and the
        // chain ends there.
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
        mHandler.sendMessageDelayed(
                mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
    }

    @Override
    protected void onDestroy() {
        CompanionUtilLogUtil.v(TAG, "onDestroy");
        super.onDestroy();
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
        terminate();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back on key-down cancels with RESULT_CANCELED and zero error codes. The event is not
        // passed to super, so the default back handling does not run.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
            finishResult(null, RESULT_CANCELED, 0, 0);
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Takes a View so it can serve as a layout onClick handler. It cancels the same way the Back
     * key does.
     */
    public void onButtonCancelClick(View v) {
        CompanionUtilLogUtil.d(TAG, "onButtonCancelClick");
        finishResult(null, RESULT_CANCELED, 0, 0);
    }

    // ICompanionUtilSessionServiceCallback implements
    @Override
    public void onResultReady(int command, Object dataMap) {
        CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + command + "]");
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // alreadySetNeverAskAgain is only logged. A denial always ends with result 6.
        boolean isAllPermissionGranted =
                CompanionUtilRuntimePermissionUtils.verifyPermissions(grantResults);
        boolean alreadySetNeverAskAgain =
                CompanionUtilRuntimePermissionUtils.isAlreadySetNeverAskAgain(this, permissions);

        CompanionUtilLogUtil.i(TAG, "onRequestPermissionsResult" +
                "[" + requestCode + "]" +
                "[" + isAllPermissionGranted + "]" +
                "[" + alreadySetNeverAskAgain + "]");

        boolean isConfirmed = false;
        switch (requestCode) {
            // A grant continues exactly as preparePermissions does when the permissions are
            // already held: setup, then doAuthorize.
            case REQUEST_PERMISSION_FOR_AUTHORIZE:
                isConfirmed = isAllPermissionGranted;
                if (isConfirmed) {
                    mOAuthClient.setup(this);
                    doAuthorize();
                } else {
                    finishResult(null, CompanionUtilResult.ERROR_PERMISSION_NOT_GRANTED, getErrorDetail(), 0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    // private class
    private static class MyHandler extends Handler {
        /**
         * A weak reference lets the activity be collected while a delayed tick is still queued.
         */
        private final WeakReference<CompanionUtilAuthorizeTransparentActivity> mActivity;

        private MyHandler(CompanionUtilAuthorizeTransparentActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CompanionUtilAuthorizeTransparentActivity activity = mActivity.get();
            // Ticks for a collected or finishing activity are dropped without rescheduling, which
            // ends the chain.
            if ((activity != null) && (!activity.isFinishing())) {
                switch (msg.what) {
                    case MSG_PROGRESS_TIMER:
                        activity.rotateProgressImage();
                        break;
                    default:
                        // no process
                        break;
                }
            }
        }
    }

    private void rotateProgressImage() {
        if (mShowIndicator) {
            ImageView imageView = (ImageView) findViewById(R_id("com_ralverio_companionutil_id_phone_loading_image_view"));
            if (imageView != null) {
                if (mLoadingBitmap == null) {
                    mLoadingBitmap = BitmapFactory.decodeResource(getResources(),
                            R_drawable("companionutil_drawable_podracer_loading_blue"));
                }
                int width = mLoadingBitmap.getWidth();
                int height = mLoadingBitmap.getHeight();
                float scaleWidth = (float) imageView.getWidth();
                float scaleHeight = (float) imageView.getHeight();

                Matrix matrix = new Matrix();
                // Rotates about the bitmap's center, then stretches the bitmap to the view's size.
                // For example, a 100×100 bitmap in a 200×150 view turns about (50,50) and is then
                // scaled by 2.0 and 1.5. A view that is not laid out yet has size 0, so the image
                // scales to nothing until layout.
                matrix.postRotate(mDegree, (float) (width / 2.f), (float) (height / 2.f)); // center
                matrix.postScale(scaleWidth / width, scaleHeight / height);                // scale
                mDegree += PROGRESS_ROTATE_DEGREE;

                imageView.setScaleType(ImageView.ScaleType.MATRIX);
                imageView.setImageMatrix(matrix);
            }
            // The next tick is posted even when the image view is not found, so the chain runs for
            // as long as the indicator is on.
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
        }
    }

    // private method
    private int getErrorDetail() {
        // Both modes map to ERROR_DETAIL_AUTHORIZE_GENERIC, so the detail does not depend on
        // mMode.
        int ret = 0;

        switch (mMode) {
            case AUTH:
                ret = CompanionUtilResult.ERROR_DETAIL_AUTHORIZE_GENERIC;
                break;
            default:
                ret = CompanionUtilResult.ERROR_DETAIL_AUTHORIZE_GENERIC;
                break;
        }

        return ret;
    }

    /**
     * A non-zero server HTTP status takes priority: it is combined with the server's error code
     * into one value. Without it, the account manager's reason code is stored as it is.
     */
    private void setPsnError(CompanionUtilNpAccountManagerResult result) {
        int reasonCode = result.getReasonCode();
        int versaErrorHttpStatusCode = result.getVersaErrorHttpStatusCode();
        int versaErrorCode = result.getVersaErrorCode();
        if (versaErrorHttpStatusCode != 0) {
            setPsnError(versaErrorHttpStatusCode, versaErrorCode);
        } else {
            mPsnError = reasonCode;
        }
    }

    private void setPsnError(int httpStatusCode, int versaErrorCode) {
        mPsnError = CompanionUtilSceServerError.SCE_AUTH_SERVER_ERROR_SERVER_JSON_CODE(versaErrorCode, httpStatusCode);
    }

    private void setPsnError(int error) {
        mPsnError = error;
    }

    private int getPsnError() {
        return mPsnError;
    }

    private void terminate() {
        // mSessionServiceIf and mBound guard this so the cleanup runs at most once. A bind that
        // never connected, or whose service disconnected, is still unbound.
        if (mSessionServiceIf != null) {
            // Dismisses the failure dialog so that it is not left attached to a window that is
            // going away.
            if (mFailDialog != null) {
                mFailDialog.dismiss();
                mFailDialog = null;
            }
            // Cancels the OAuth client only when a request was started from this activity.
            switch (mMode) {
                case AUTH:
                    mOAuthClient.cancel();
                    break;
                default:
                    // no process
                    break;
            }
            mSessionServiceIf.unregisterCallback(this);
            mSessionServiceIf = null;
        }
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    /**
     * Builds the message "(C-" + 8 uppercase hex digits + ")". For example, a code of 255 gives
     * "%08x" = "000000ff", which becomes "(C-000000FF)". A negative code prints its
     * two's-complement form, so -1 gives "(C-FFFFFFFF)".
     */
    private void onErrorOccurred(boolean doAuthorizeAsAnotherUser) {
        String errorMessage = getResources().getString(
                R_string("com_ralverio_companionutil_msg_error_occurred"));
        errorMessage += "\n";
        errorMessage += "(C-";
        errorMessage += String.format(Locale.ENGLISH, "%08x", getPsnError()).toUpperCase(Locale.ENGLISH);
        errorMessage += ")";
        onErrorOccurred(errorMessage, doAuthorizeAsAnotherUser);
    }

    /**
     * The OK button and a cancel of the dialog act the same way: clear mFailDialog, then either
     * restart as another user or finish with ERROR_SESSION_FAILED, the generic detail and the
     * current mPsnError.
     */
    private void onErrorOccurred(String message, final boolean doAuthorizeAsAnotherUser) {
        if (mFailDialog == null) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(
                            this,
                            R.style.CompanionUtil_Theme_DialogAlert);
            builder.setMessage(message);
            builder.setPositiveButton(
                    getResources().getString(R_string("com_ralverio_companionutil_msg_ok")),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (mFailDialog != null) {
                                mFailDialog.dismiss();
                                mFailDialog = null;
                            }
                            if (doAuthorizeAsAnotherUser) {
                                doAuthorizeAsAnotherUserProcess();
                            } else {
                                finishResult(null, CompanionUtilResult.ERROR_SESSION_FAILED,
                                        getErrorDetail(), getPsnError());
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
                    if (doAuthorizeAsAnotherUser) {
                        doAuthorizeAsAnotherUserProcess();
                    } else {
                        finishResult(null, CompanionUtilResult.ERROR_SESSION_FAILED,
                                getErrorDetail(), getPsnError());
                    }
                }
            });
            // The dialog is not shown once the activity is finishing. mFailDialog then stays null,
            // so a later error can still try again.
            if (!isFinishing()) {
                mFailDialog = builder.show();
            }
        }
    }

    /**
     * The same value becomes both the activity result code and the error inside the data. Callers
     * pass RESULT_OK, RESULT_CANCELED, or a CompanionUtilResult error.
     */
    private void finishResult(String authCode, int result, int errorDetail, int psnError) {
        CompanionUtilLogUtil.i(TAG, "finishResult");

        Intent intent = new Intent();
        CompanionUtilAuthorizationCodeData authorizationCode
                = new CompanionUtilAuthorizationCodeData();
        authorizationCode.setAuthCode(authCode);
        authorizationCode.setError(result);
        authorizationCode.setDetailError(errorDetail);
        authorizationCode.setPsnError(psnError);
        intent.putExtra("AuthorizationCodeData", authorizationCode);

        setResult(result, intent);
        finish();
    }

    /**
     * If the OAuth client cannot find an activity to launch, the error code becomes 0. The dialog
     * then shows "(C-00000000)" and ends in ERROR_SESSION_FAILED.
     */
    private void doAuthorize() {
        // get authorization code
        try {
            switch(mRequestCode){
                case CompanionUtilManager.REQUEST_AUTHORIZE_AS_ANOTHER_USER:
                    doAuthorizeAsAnotherUserProcess();
                    break;
                default:
                    doAuthorizeProcessWithNoDisplay();
                    break;
            }
        } catch (ActivityNotFoundException e) {
            CompanionUtilLogUtil.e(TAG, "doAuthorize: No Activity");
            setPsnError(0);
            onErrorOccurred(false);
        }
    }

    /**
     * Starts the full authorize activity and finishes this one at once. Because of
     * FLAG_ACTIVITY_FORWARD_RESULT, that activity's result goes to this activity's caller.
     */
    private void doAuthorizeProcess() {
        mMode = Mode.UNKNOWN;

        launchActivity(CompanionUtilManager.REQUEST_AUTHORIZE);

        finish();
    }

    /**
     * Reached from doAuthorize, from the failure dialog after an unresolvable failure, and after a
     * digest mismatch. It clears the stored token, account and digest so the next sign-in does not
     * reuse them.
     */
    private void doAuthorizeAsAnotherUserProcess() {
        if (mSessionServiceIf != null) {
            CompanionUtilLogUtil.d(TAG, "doAuthorizeAsAnotherUserProcess SERVICE_COMMAND_FORCE_CLOSE");
            // Skipped if the service is not connected; the stores are cleared and authorization
            // starts anyway.
            mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
        }

        mRequestCode = CompanionUtilManager.REQUEST_AUTHORIZE_AS_ANOTHER_USER;

        CompanionUtilStoreToken.getInstance().clear();
        CompanionUtilStoreAccount.getInstance().clear();
        CompanionUtilOAuthClient.clearDigest(getApplicationContext());

        mMode = Mode.AUTH;
        mOAuthClient.authorizeWithAnotherUser(
                CompanionUtilStoreInitialInfo.getInstance().getAuthorizationClientId(),
                mAuthorizeCallback,
                mAuthorizeExceptionCallback);
    }

    private void doAuthorizeProcessWithNoDisplay() {
        mMode = Mode.AUTH;
        mOAuthClient.authorizeWithNoDisplay(
                CompanionUtilStoreInitialInfo.getInstance().getAuthorizationClientId(),
                mAuthorizeCallback,
                mAuthorizeExceptionCallback);
    }

    /**
     * Handles the account-manager result in a fixed order. Cancel is checked before the error code
     * is recorded, so a cancel returns 0s. Next come the need-for-UI check, then service gone,
     * then maintenance, then unresolvable failure. Every path that does not return ends in
     * onErrorOccurred(false) with the code set along the way.
     */
    private final AccountManagerCallback<Bundle> mAuthorizeCallback = new AccountManagerCallback<Bundle>() {
        @Override
        public void run(AccountManagerFuture<Bundle> result) {
            try {
                // A result that arrives after the activity started finishing is ignored.
                if (isFinishing()) {
                    return;
                }

                CompanionUtilNpAccountManagerResult mgrResult
                        = new CompanionUtilNpAccountManagerResult();
                mgrResult.parse(result);

                if (mgrResult.isCanceled()) {
                    // cancel
                    finishResult(null, RESULT_CANCELED, 0, 0);
                    return;
                }

                setPsnError(mgrResult);

                if (mgrResult.getHasIntent()) {
                    // has intent: authorization needs UI
                    CompanionUtilLogUtil.w(TAG, "need to authorize with UI");

                    doAuthorizeProcess();
                    return;
                } else if (mgrResult.isServiceGone()) {
                    // psn service termination
                    onErrorOccurred(
                            getResources().getString(
                                    R_string("com_ralverio_companionutil_msg_error_psn_closed")),
                            false);
                    return;
                } else if (mgrResult.isMaintenance()) {
                    // psn maintenance
                    onErrorOccurred(
                            getResources().getString(
                                    R_string("com_ralverio_companionutil_msg_error_psn_maintenance")),
                            false);
                    return;
                } else if (mgrResult.isUnResolvableFailed()) {
                    // error detail
                    onErrorOccurred(true);
                    return;
                } else if (!mgrResult.isFailed()) {
                    String authToken = mgrResult.getAuthToken();
                    if (authToken != null && !authToken.isEmpty()) {
                        // The token is accepted only when isMatchDigest accepts the result's
                        // digest. Otherwise the flow restarts as another user, which clears the
                        // stored digest first.
                        if (CompanionUtilOAuthClient.isMatchDigest(
                                getApplicationContext(),
                                mgrResult.getDigest())) {
                            finishResult(authToken, RESULT_OK, 0, 0);
                            return;
                        }
                        doAuthorizeAsAnotherUserProcess();
                        return;
                    } else {
                        // A success with a null or empty token is treated as a failure with its
                        // own fixed code.
                        setPsnError(-2131228415);
                    }
                }
                CompanionUtilLogUtil.w(TAG, "authorize failed:" + mgrResult.toString());
            } catch (final AuthenticatorException e) {
                CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
                // Exceptions thrown by parse replace the error code with a fixed code per
                // exception type and go on to the generic error dialog.
                setPsnError(-2131227389);
            } catch (final IOException e) {
                CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
                setPsnError(-2131227388);
            }

            // error detail
            onErrorOccurred(false);
            return;
        }
    };

    private final CompanionUtilAuthorizeExceptionCallback mAuthorizeExceptionCallback
            = new CompanionUtilAuthorizeExceptionCallback() {
        @Override
        public void callbackCall(Exception ex) {
            // Any other exception keeps this default code. NameNotFoundException and
            // SecurityException each get their own code.
            int error = -2131227387;
            if (ex instanceof PackageManager.NameNotFoundException) {
                error = -2131227391;
            } else if (ex instanceof SecurityException) {
                error = -2131227390;
            }
            setPsnError(error);

            onErrorOccurred(false);
        }
    };

    /**
     * Only doAuthorizeProcess calls this, with REQUEST_AUTHORIZE, which the started activity
     * receives as the "request_code" extra.
     */
    private void launchActivity(int requestCode) {
        Intent intent = new Intent(this, CompanionUtilAuthorizeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        intent.putExtra("request_code", requestCode);
        startActivity(intent);
    }

    /**
     * Authorization starts directly when every required permission is already held. Otherwise, if
     * enableRuntimePermission returns true, the user is asked and the flow continues in
     * onRequestPermissionsResult. If it returns false, the activity finishes with
     * ERROR_PERMISSION_NOT_GRANTED.
     */
    private void preparePermissions() {
        Set<String> permissions = mOAuthClient.getRequiredRuntimePermissions(this);
        if (CompanionUtilRuntimePermissionUtils.checkSelfPermissions(this, permissions)) {
            mOAuthClient.setup(this);
            doAuthorize();
        } else if (CompanionUtilRuntimePermissionUtils.enableRuntimePermission(this)) {
            CompanionUtilRuntimePermissionUtils.requestPermissions(
                    this, permissions, REQUEST_PERMISSION_FOR_AUTHORIZE);
        } else {
            // No permission
            finishResult(null, CompanionUtilResult.ERROR_PERMISSION_NOT_GRANTED, getErrorDetail(), 0);
        }
    }
    //// private method - end

    // CompanionUtilSessionService Connection
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            CompanionUtilLogUtil.d(TAG, "onServiceConnected");
            // A connection that arrives once the activity is finishing starts nothing.
            if (isFinishing()) {
                return;
            }

            // The binder must be a CompanionUtilSessionService.SessionServiceBinder, or the cast
            // throws.
            mSessionServiceIf =
                    ((CompanionUtilSessionService.SessionServiceBinder) service).getService();

            if(mSessionServiceIf == null) {
                CompanionUtilLogUtil.e(TAG, "getService() is failed");
            } else {
                // Registers before the permission check, so the service is connected and
                // registered by the time any authorization path uses mSessionServiceIf.
                mSessionServiceIf.registerCallback(CompanionUtilAuthorizeTransparentActivity.this);
                preparePermissions();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");

            // Cleared so terminate does not unregister from a service that is already gone; the
            // bind itself stays until terminate.
            if (mSessionServiceIf != null) {
                mSessionServiceIf.unregisterCallback(CompanionUtilAuthorizeTransparentActivity.this);
                mSessionServiceIf = null;
            }
        }
    };
}
