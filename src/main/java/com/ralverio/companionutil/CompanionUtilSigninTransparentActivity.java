/*
 * Runs a sign-in flow with no visible form, using a transparent activity that can optionally show
 * a spinning progress image. onCreate binds the session service, and the connection callback
 * checks runtime permissions and then starts either a silent OAuth sign-in or a hand-off to the
 * interactive sign-in activity. A successful silent sign-in produces a token, which
 * AccountLoadTask uses to fetch the account on a background thread before storing both. Every path
 * ends in finishResult, in a forwarded hand-off, or in an error dialog whose button or cancel
 * leads to one of those. mMode and mPsnError are shared across these steps and decide the error
 * detail and code that are reported.
 */
package com.ralverio.companionutil;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.app.Activity;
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

public class CompanionUtilSigninTransparentActivity extends CompanionUtilBaseLegacyActivity implements ICompanionUtilSessionServiceCallback, ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = CompanionUtilSigninTransparentActivity.class.getSimpleName();

    /**
     * The handler's single message kind; each one drives one rotation step of the progress image.
     */
    private static final int MSG_PROGRESS_TIMER = 1;
    /**
     * Delay between rotation steps; with 12 degrees per step a full turn takes 30 steps, which is
     * 1.2 seconds.
     */
    private static final int PROGRESS_TIMER = 40;               // 40ms
    private static final int PROGRESS_ROTATE_DEGREE = 12;
    /**
     * Request code matched in onRequestPermissionsResult to resume sign-in after the permission
     * prompt.
     */
    private static final int REQUEST_PERMISSION_FOR_SIGNIN = 100;

    private enum Mode {
        UNKNOWN,
        OAUTH,
        LOGIN
    }

    private final MyHandler mHandler = new MyHandler(this);
    /**
     * Phase of the flow: OAUTH during the silent token request, LOGIN during the account fetch,
     * and UNKNOWN before that or after a hand-off to the form. It selects the error detail, the
     * server-error mapping and whether terminate cancels the OAuth client.
     */
    private Mode mMode = Mode.UNKNOWN;
    private int mRequestCode = 0;
    /**
     * Last error code; it is shown as hex in the error dialog and returned in the result. 0 means
     * none was set.
     */
    private int mPsnError = 0;
    private ICompanionUtilSessionService mSessionServiceIf;
    /**
     * True only while bindService has succeeded and unbindService has not yet run, so terminate
     * unbinds exactly once.
     */
    private boolean mBound = false;
    private Bitmap mLoadingBitmap;
    /**
     * Grows by 12 on each step and is never reset, so the spin continues from where it stopped
     * after onStop and onStart.
     */
    private float mDegree = 0;
    private boolean mShowIndicator = false;
    private CompanionUtilOAuthClient mOAuthClient;
    private CompanionUtilAccountClient mAccountClient;
    private AlertDialog mFailDialog;
    /**
     * Kept so terminate can cancel a pending account fetch; while set, a finished task would
     * otherwise still post its result.
     */
    private AccountLoadTask mAccountLoadTask;

    /**
     * Holds the activity only through a weak reference, so a queued timer message does not keep a
     * destroyed activity reachable. Messages are dropped once the activity is gone or finishing.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<CompanionUtilSigninTransparentActivity> mActivity;

        private MyHandler(CompanionUtilSigninTransparentActivity activity) {
            mActivity = new WeakReference<CompanionUtilSigninTransparentActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CompanionUtilSigninTransparentActivity activity = mActivity.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            switch(msg.what) {
            case MSG_PROGRESS_TIMER:
                activity.rotateProgressImage();
                break;
            default:
                break;
            }
            return;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        CompanionUtilLogUtil.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mOAuthClient = CompanionUtilOAuthClient.INSTANCE;
        mAccountClient = new CompanionUtilAccountClient(new CompanionUtilNpConfig().getNpName(this));

        // Any request code outside the four sign-in codes falls back to REQUEST_SIGNIN, so later
        // switches only ever see those four.
        int requestCode = getIntent().getIntExtra("request_code", CompanionUtilManager.REQUEST_SIGNIN);
        switch(requestCode) {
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

        Uri inputUri = getIntent().getData();
        // Launching with a data URI is rejected at once as an internal error, before the service
        // is bound, so no sign-in starts.
        if (inputUri != null) {
            finishResult(Activity.RESULT_CANCELED, CompanionUtilResult.ERROR_DETAIL_INTERNAL_ERROR, 0);
        } else {
            // Start session service.
            Intent serviceIntent = new Intent(this, CompanionUtilSessionService.class);
            // The rest of the flow waits for mConnection.onServiceConnected; bindService returning
            // false leaves mBound false and the flow never starts.
            mBound = bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);

            int type = getIntent().getIntExtra("type", 0);
            boolean hasStatusBarColor = getIntent().getBooleanExtra("hasStatusBarColor", false);
            if(hasStatusBarColor) {
                setStatusBarTransparentColor();
            }

            // Only TYPE_SIGNIN_INDICATOR sets a layout and enables the spinner; other types stay fully
            // transparent.
            if (type == CompanionUtilManager.TYPE_SIGNIN_INDICATOR) {
                mShowIndicator = true;
                setContentView(R_layout("companionutil_layout_activity_signin_transparent"));
            }
        }
    }

    @Override
    protected void onPause() {
        CompanionUtilLogUtil.v(TAG, "onPause");
        super.onPause();
        // Cleanup runs here only when leaving for good; a plain pause, such as another activity
        // covering this one, keeps the binding and the pending work.
        if (isFinishing()) {
            terminate();
        }
    }

    @Override
    protected void onStop() {
        CompanionUtilLogUtil.v(TAG, "onStop");
        super.onStop();
        // Stops the spinner while invisible; onStart posts a fresh tick.
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
    }

    @Override
    protected void onStart() {
        CompanionUtilLogUtil.v(TAG, "onStart");
        super.onStart();
        // Removing before posting keeps a single timer chain even if onStart runs twice. Without
        // the indicator, the first tick does nothing and does not re-post.
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
    }

    @Override
    protected void onDestroy() {
        CompanionUtilLogUtil.v(TAG, "onDestroy");
        super.onDestroy();
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
        // Runs again after onPause's call when finishing; terminate's guards make this second call
        // a no-op.
        terminate();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean isHandled = false;
        // A back press cancels the whole sign-in on key down, and the method then returns false.
        // The key-up event of the same press goes to the superclass.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finishResult(Activity.RESULT_CANCELED, 0, 0);
        } else {
            isHandled = super.dispatchKeyEvent(event);
        }

        return isHandled;
    }

    public void onButtonCancelClick(View view) {
        CompanionUtilLogUtil.d(TAG, "onButtonCancelClick");
        finishResult(Activity.RESULT_CANCELED, 0, 0);
    }

    @Override
    public void onResultReady(int command, Object result) {
        CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + command + "]");
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback#onRequestPermissionsResult(int, java.lang.String[], int[])
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // neverAsk is only logged; a denial finishes with the same error whether or not the user
        // chose never to be asked again.
        final boolean result = CompanionUtilRuntimePermissionUtils.verifyPermissions(grantResults);
        final boolean neverAsk = CompanionUtilRuntimePermissionUtils.isAlreadySetNeverAskAgain(this, permissions);

        CompanionUtilLogUtil.i(TAG, "onRequestPermissionsResult[" + requestCode + "][" + result + "][" + neverAsk + "]");

        switch (requestCode) {
        case REQUEST_PERMISSION_FOR_SIGNIN:
            if (result) {
                // Same path as preparePermissions takes when the permissions are already held: set
                // up the client, then sign in.
                mOAuthClient.setup(this);
                doSignin();
            } else {
                finishResult(CompanionUtilResult.ERROR_PERMISSION_NOT_GRANTED, getErrorDetail(), 0);
            }
            break;
        }
    }

    /**
     * Each call rotates the drawable about its own center and then scales it to the view's size,
     * so the image fills the view at any angle. For example, a 48x48 bitmap in a 96x96 view gets a
     * scale of 2 on both axes.
     */
    private void rotateProgressImage() {
        if (mShowIndicator) {
            ImageView iv = (ImageView) findViewById(R_id("com_ralverio_companionutil_id_phone_loading_image_view"));
            if (iv != null) {
                // Rotate
                if (mLoadingBitmap == null) {
                    // Decoded once and reused on every tick.
                    mLoadingBitmap = BitmapFactory.decodeResource(getResources(), R_drawable("companionutil_drawable_podracer_loading_blue"));
                }

                int w = mLoadingBitmap.getWidth();
                int h = mLoadingBitmap.getHeight();
                float viewWidth = iv.getWidth();
                float viewHeight = iv.getHeight();

                Matrix matrix = new Matrix();
                matrix.postRotate(mDegree, w / 2.0f, h / 2.0f);
                matrix.postScale(viewWidth / w, viewHeight / h);
                mDegree += PROGRESS_ROTATE_DEGREE;
                iv.setScaleType(ImageView.ScaleType.MATRIX);
                iv.setImageMatrix(matrix);
            }
            // Re-posting only inside the mShowIndicator branch means the timer stops after one
            // tick when no indicator is shown.
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
        }
    }

    private int getErrorDetail() {
        int detail;
        // UNKNOWN is reported as an OAuth failure, so errors before the silent sign-in starts
        // still carry a sign-in detail.
        switch (mMode) {
        case OAUTH:
            detail = CompanionUtilResult.ERROR_DETAIL_SIGNIN_OAUTH_GENERIC;
            break;
        case LOGIN:
            detail = CompanionUtilResult.ERROR_DETAIL_SIGNIN_LOGIN_GENERIC;
            break;
        default:
            detail = CompanionUtilResult.ERROR_DETAIL_SIGNIN_OAUTH_GENERIC;
            break;
        }
        return detail;
    }

    /**
     * A non-zero HTTP status from the server wins; the code is then built from the status and the
     * REST code. Otherwise the result's reason code is stored as is.
     */
    private void setPsnError(CompanionUtilNpAccountManagerResult result) {
        int reason = result.getReasonCode();
        int statusCode = result.getVersaErrorHttpStatusCode();
        int restCode = result.getVersaErrorCode();

        if (statusCode != 0) {
            setPsnError(statusCode, restCode);
        } else {
            mPsnError = reason;
        }
    }

    private void setPsnError(int statusCode, int restCode) {
        // The same status and REST code map through different tables depending on the phase, so
        // mMode must already be set before this is called.
        switch (mMode) {
        case OAUTH:
            mPsnError = CompanionUtilSceServerError.SCE_AUTH_SERVER_ERROR_SERVER_JSON_CODE(restCode, statusCode);
            break;
        case LOGIN:
            mPsnError = CompanionUtilSceServerError.SCE_SERVER_ERROR_SERVER_JSON_CODE(restCode, statusCode);
            break;
        default:
            mPsnError = CompanionUtilSceServerError.SCE_AUTH_SERVER_ERROR_SERVER_JSON_CODE(restCode, statusCode);
            break;
        }
    }

    private void setPsnError(int psnError) {
        mPsnError = psnError;
    }

    private int getPsnError() {
        return mPsnError;
    }

    /**
     * Guarded by mSessionServiceIf and mBound, so this runs at most once per binding; the second
     * call from onDestroy after onPause does nothing. A bind that never connected, or whose service
     * disconnected, is still unbound. The callback is unregistered before unbinding.
     */
    private void terminate() {
        if (mSessionServiceIf != null) {
            if (mAccountLoadTask != null) {
                mAccountLoadTask.cancel(true);
                mAccountLoadTask = null;
            }
            if (mFailDialog != null) {
                mFailDialog.dismiss();
                mFailDialog = null;
            }
            // The OAuth client is cancelled only during the silent token request; the hand-off
            // paths set UNKNOWN first, so they skip this.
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

    /**
     * Formats the code as eight uppercase hex digits in two's complement. For example, 255 gives
     * "(C-000000FF)" and -1 gives "(C-FFFFFFFF)".
     */
    private void onErrorOccurred(boolean signout) {
        String message = getResources().getString(R_string("com_ralverio_companionutil_msg_error_occurred"));
        message += "\n";

        int psnError = getPsnError();
        message += "(C-" + String.format(Locale.ENGLISH, "%08x", psnError).toUpperCase(Locale.ENGLISH) + ")";

        onErrorOccurred(message, signout);
    }

    private void onErrorOccurred(String errorMessage, final boolean signout) {
        // Only one dialog at a time; while one is open, any later error message is dropped and the
        // first dialog's action stands.
        if (mFailDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CompanionUtil_Theme_DialogAlert);
            builder.setMessage(errorMessage);

            builder.setPositiveButton(getResources().getString(R_string("com_ralverio_companionutil_msg_ok")),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (mFailDialog != null) {
                            mFailDialog.dismiss();
                            mFailDialog = null;
                        }
                        // With signout set, dismissing the dialog restarts with the
                        // sign-in-as-another-user form instead of failing; otherwise the activity
                        // finishes with ERROR_SESSION_FAILED.
                        if (signout) {
                            doSigninAsAnotherUserProcess();
                        } else {
                            finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, getErrorDetail(), getPsnError());
                        }
                    }
                });

            // Cancel (back or outside touch) does exactly what the OK button does, so every way of
            // closing the dialog ends the flow.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
            // show() on a finishing activity is skipped, and mFailDialog stays null.
            if (!isFinishing()) {
                mFailDialog = builder.show();
            }
        }
    }

    private void finishResult(int result, int errorDetail, int psnError) {
        CompanionUtilLogUtil.i(TAG, "finishResult");

        Intent resultIntent = new Intent();
        CompanionUtilSigninData signinData = new CompanionUtilSigninData();
        signinData.setError(result);
        signinData.setDetailError(errorDetail);
        signinData.setPsnError(psnError);
        resultIntent.putExtra("SigninData", signinData);

        // The result value is used both as the activity result code and as the error inside
        // SigninData, so callers can read it from either.
        setResult(result, resultIntent);
        finish();
    }

    private void doSignin() {
        try {
            // Only the another-user request goes straight to the form; every other request first
            // tries the silent OAuth sign-in.
            switch (mRequestCode) {
            case CompanionUtilManager.REQUEST_SIGNIN_AS_ANOTHER_USER:
                doSigninAsAnotherUserProcess();
                break;
            default:
                doSigninProcessWithNoDisplay();
                break;
            }

        } catch(ActivityNotFoundException e) {
            CompanionUtilLogUtil.e(TAG, "doSignin: No Activity");
            setPsnError(0);
            onErrorOccurred(false);
        }
    }

    private void doSigninProcess() {
        switch (mRequestCode) {
        // The without-form request never shows UI, so a sign-in that needs input ends with
        // ERROR_ACCOUNT_INFO_INPUT_NEEDED instead.
        case CompanionUtilManager.REQUEST_SIGNIN_TRANSPARENT_WITHOUT_FORM:
            finishResult(CompanionUtilResult.ERROR_ACCOUNT_INFO_INPUT_NEEDED, CompanionUtilResult.ERROR_DETAIL_SIGNIN_OAUTH_GENERIC, 0);
            break;
        default:
            mMode = Mode.UNKNOWN;
            // FLAG_ACTIVITY_FORWARD_RESULT set in launchActivity passes this activity's result
            // duty to the form, so finishing right after launch does not return a result of its
            // own.
            launchActivity(CompanionUtilManager.REQUEST_SIGNIN);
            finish();
            break;
        }
    }

    private void doSigninAsAnotherUserProcess() {
        switch (mRequestCode) {
        case CompanionUtilManager.REQUEST_SIGNIN_TRANSPARENT_WITHOUT_FORM:
            finishResult(CompanionUtilResult.ERROR_ACCOUNT_INFO_INPUT_NEEDED, CompanionUtilResult.ERROR_DETAIL_SIGNIN_OAUTH_GENERIC, 0);
            break;
        default:
            mMode = Mode.UNKNOWN;
            launchActivity(CompanionUtilManager.REQUEST_SIGNIN_AS_ANOTHER_USER);
            finish();
            break;
        }
    }

    private void doSigninProcessWithNoDisplay() {
        // Set before the request so any error code from the callbacks is mapped and labeled as
        // OAuth.
        mMode = Mode.OAUTH;
        mOAuthClient.signinWithNoDisplay(
                CompanionUtilStoreInitialInfo.getInstance().getClientId(),
                CompanionUtilStoreInitialInfo.getInstance().getClientSecret(),
                mSigninCallback,
                mSigninExceptionCallback);
    }

    /**
     * When a connection arrives while finishing, no callback is registered; mBound still lets
     * terminate unbind.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            CompanionUtilLogUtil.d(TAG, "onServiceConnected");
            // A connection that arrives once the activity is finishing starts nothing.
            if (isFinishing()) {
                return;
            }
            mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder)service).getService();

            if (mSessionServiceIf == null) {
                CompanionUtilLogUtil.e(TAG, "getService() is failed");
            } else {
                mSessionServiceIf.registerCallback(CompanionUtilSigninTransparentActivity.this);
                // Sign-in starts only after the callback is registered with the service.
                preparePermissions();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
            if (mSessionServiceIf != null) {
                mSessionServiceIf.unregisterCallback(CompanionUtilSigninTransparentActivity.this);
                mSessionServiceIf = null;
            }
        }
    };

    private final AccountManagerCallback<Bundle> mSigninCallback = new AccountManagerCallback<Bundle>() {
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            try {
                // Results arriving after the user has left are ignored.
                if (isFinishing()) {
                    return;
                }

                CompanionUtilNpAccountManagerResult managerResult = new CompanionUtilNpAccountManagerResult();
                managerResult.parse(future);

                // A user cancel is checked before any error code is recorded and finishes without
                // a code.
                if (managerResult.isCanceled()) {
                    finishResult(Activity.RESULT_CANCELED, 0, 0);
                    return;
                }

                // Stored before branching so any error dialog below shows the server's code.
                setPsnError(managerResult);
                // A result that carries an intent needs interactive input, so the flow hands off
                // to the form, or fails with input-needed when the request forbids UI.
                if (managerResult.getHasIntent()) {
                    CompanionUtilLogUtil.w(TAG, "need to signin with UI");
                    doSigninProcess();
                    return;
                } else if (managerResult.isServiceGone()) {
                    String message = getResources().getString(R_string("com_ralverio_companionutil_msg_error_psn_closed"));
                    onErrorOccurred(message, false);
                    return;
                } else if (managerResult.isMaintenance()) {
                    String message = getResources().getString(R_string("com_ralverio_companionutil_msg_error_psn_maintenance"));
                    onErrorOccurred(message, false);
                    return;
                } else if (managerResult.isUnResolvableFailed()) {
                    onErrorOccurred(true);
                    return;
                } else if (!managerResult.isFailed()) {
                    CompanionUtilOAuthToken token = new CompanionUtilOAuthToken();
                    token.accessToken = managerResult.getAccessToken();
                    token.idToken = managerResult.getIdToken();
                    token.expirationDate = managerResult.getExpirationDate();
                    token.digest = managerResult.getDigest();
                    // The token is accepted only if its digest matches the stored one. A mismatch
                    // is treated as a different account and sends the user to the another-user
                    // form.
                    if (CompanionUtilOAuthClient.isMatchDigest(getApplicationContext(), token.digest)) {
                        doAfterSigninProcess(token);
                    } else {
                        doSigninAsAnotherUserProcess();
                    }
                    return;
                } else {
                    // On this failure the SSO type is changed to 0 and the silent sign-in is
                    // retried.
                    if (managerResult.isLowPowerConsumption()) {
                        CompanionUtilOAuthClient.INSTANCE.changeSsoTypes(0);
                        doSignin();
                        return;
                    } else {
                        CompanionUtilLogUtil.w(TAG, "signin failed:" + managerResult.toString());
                    }
                }
            } catch (AuthenticatorException e) {
                CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
                setPsnError(-2131227389);
            } catch (IOException e) {
                CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
                setPsnError(-2131227388);
            }
            // Reached by the logged failure and by both exceptions, each leaving its own code in
            // mPsnError.
            onErrorOccurred(false);
        }
    };

    private final CompanionUtilSigninExceptionCallback mSigninExceptionCallback = new CompanionUtilSigninExceptionCallback() {
        @Override
        public void callbackCall(Exception e) {
            // Exceptions other than the two checked below keep this default code.
            int psnError = -2131227387;
            if (e instanceof PackageManager.NameNotFoundException) {
                psnError = -2131227391;
            } else if (e instanceof SecurityException) {
                psnError = -2131227390;
            }
            setPsnError(psnError);
            onErrorOccurred(false);
        }
    };

    private void doAfterSigninProcess(CompanionUtilOAuthToken token) {
        // Switches the phase so account-fetch errors map through the login table and the detail
        // reads as a login failure.
        mMode = Mode.LOGIN;
        mAccountLoadTask = new AccountLoadTask();
        mAccountLoadTask.execute(token);
    }

    private class AccountLoadTask extends AsyncTask<CompanionUtilOAuthToken, Void, CompanionUtilAccount> {
        private final String TAG = AccountLoadTask.class.getSimpleName();
        private CompanionUtilOAuthToken token;
        /**
         * Set only for HTTP error responses, so a dialog offers another-user sign-in when the
         * server rejected the token, but not for network faults.
         */
        private boolean signoutOnFailure;

        @Override
        protected CompanionUtilAccount doInBackground(CompanionUtilOAuthToken... params) {
            CompanionUtilLogUtil.i(TAG, "doInBackground");

            try {
                signoutOnFailure = false;
                token = params[0];
                // Returns null after any caught exception, with mPsnError already set;
                // onPostExecute reads null as failure.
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

            if (account == null) {
                // Without a network connection the signout offer is withheld even for server
                // errors, and the dialog simply fails.
                if (CompanionUtilManager.isNetworkConnected(getApplicationContext())) {
                    onErrorOccurred(signoutOnFailure);
                } else {
                    onErrorOccurred(false);
                }
            } else {
                CompanionUtilStoreToken storeToken = CompanionUtilStoreToken.getInstance();
                CompanionUtilStoreAccount storeAccount = CompanionUtilStoreAccount.getInstance();

                // A stored account id that differs from the fetched one means another user;
                // nothing is stored, and the flow goes to the another-user form. With no stored
                // id, any fetched account is accepted.
                if (storeAccount.getmAccountId() != null && !storeAccount.getmAccountId().equals(account.mAccountId)) {
                    doSigninAsAnotherUserProcess();
                } else {
                    // The token, digest and account are saved before the OK result, so the caller
                    // finds them in the stores when it handles RESULT_OK.
                    storeToken.setToken(token);
                    CompanionUtilOAuthClient.setDigest(getApplicationContext(), token.digest);
                    storeAccount.setAccount(account);
                    finishResult(Activity.RESULT_OK, 0, 0);
                }
            }
        }
    }

    private void launchActivity(int requestCode) {
        Intent intent = new Intent(CompanionUtilSigninTransparentActivity.this, CompanionUtilSigninActivity.class);
        // Forwarding makes the form's result reach the activity that started this one, because
        // this activity finishes right after launching.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        intent.putExtra("request_code", requestCode);
        startActivity(intent);
    }

    private void preparePermissions() {
        // Permissions required by the OAuth client; setup and sign-in run only once all of them
        // are granted.
        final Set<String> permissions = mOAuthClient.getRequiredRuntimePermissions(this);
        final boolean hasPermissions = CompanionUtilRuntimePermissionUtils.checkSelfPermissions(this, permissions);
        if (hasPermissions) {
            mOAuthClient.setup(this);
            doSignin();
        } else {
            // When runtime permissions cannot be requested, missing permissions end the flow at
            // once with ERROR_PERMISSION_NOT_GRANTED.
            if (CompanionUtilRuntimePermissionUtils.enableRuntimePermission(this)) {
                CompanionUtilRuntimePermissionUtils.requestPermissions(this, permissions, REQUEST_PERMISSION_FOR_SIGNIN);
            } else {
                finishResult(CompanionUtilResult.ERROR_PERMISSION_NOT_GRANTED, getErrorDetail(), 0);
            }
        }
    }
}
