/*
 * Runs an OAuth authorization screen and returns its outcome to the caller as activity result
 * data. On creation it binds to CompanionUtilSessionService. Once connected it registers as a
 * callback, checks runtime permissions, and starts an authorization through the shared
 * CompanionUtilOAuthClient. mAuthorizeCallback and mAuthorizeExceptionCallback turn the reply into
 * success, cancel, a retry as another user, or an error dialog whose dismissal finishes the
 * activity. A handler-driven timer spins a loading image while this runs. terminate() undoes the
 * binding and any pending request when the activity finishes.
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
import android.support.v7.widget.Toolbar;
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
 * 認証Activity
 *
 */
public class CompanionUtilAuthorizeActivity
        extends CompanionUtilBaseActivity
        implements ICompanionUtilSessionServiceCallback, ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = CompanionUtilAuthorizeActivity.class.getSimpleName();

    /**
     * Request code passed to the runtime permission request; onRequestPermissionsResult only acts
     * on replies carrying this value.
     */
    private static final int REQUEST_PERMISSION_FOR_AUTHORIZE = 100;
    /**
     * Degrees added per tick. With a 40 ms tick, one full turn takes 360 / 12 = 30 ticks, which is
     * 30 * 40 = 1200 ms.
     */
    private static final int PROGRESS_ROTATE_DEGREE = 12;
    /**
     * Delay in milliseconds between spinner ticks, used both for the first post in onStart and for
     * each re-post in rotateProgressImage.
     */
    private static final int PROGRESS_TIMER = 40;

    private static final int MSG_PROGRESS_TIMER = 1;

    /**
     * UNKNOWN until an authorization request is issued; AUTH tells terminate() there is an OAuth
     * request to cancel.
     */
    private enum Mode {
        UNKNOWN,
        AUTH
    }

    // ==========================================================================
    // Override
    // ==========================================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        CompanionUtilLogUtil.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this comes ahead
        // of the layout set below.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // OAuthクライアント取得
        mOAuthClient = CompanionUtilOAuthClient.INSTANCE;

        // requestCode チェック
        mRequestCode = getIntent().getIntExtra("request_code", CompanionUtilManager.REQUEST_AUTHORIZE);
        // Any request code other than the three accepted ones is coerced to REQUEST_AUTHORIZE.
        // REQUEST_AUTHORIZE_TRANSPARENT is kept here, but doAuthorize sends it down the default
        // REQUEST_AUTHORIZE path.
        switch (mRequestCode) {
            case CompanionUtilManager.REQUEST_AUTHORIZE:
            case CompanionUtilManager.REQUEST_AUTHORIZE_AS_ANOTHER_USER:
            case CompanionUtilManager.REQUEST_AUTHORIZE_TRANSPARENT:
                break;
            default:
                mRequestCode = CompanionUtilManager.REQUEST_AUTHORIZE;
                break;
        }

        // An intent carrying a data URI is not served. The activity finishes at once with an
        // internal-error detail, and it neither binds nor sets a layout.
        Uri data = getIntent().getData();
        if (data == null) {

            // サービスへバインド
            Intent serviceIntent = new Intent(this, CompanionUtilSessionService.class);
            // mBound records whether bindService succeeded, so terminate() unbinds only a real
            // binding. The rest of the flow waits for onServiceConnected.
            mBound = bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
            setStatusBarColor();
            setContentView(R_layout("companionutil_layout_activity_signin"));

            Toolbar toolbar = (Toolbar) findViewById(R_id("com_ralverio_companionutil_toolbar"));
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The toolbar navigation button is treated exactly like the cancel button.
                        onButtonCancelClick(null);
                    }
                });
            }
        } else {
            finishResult(null, RESULT_CANCELED, CompanionUtilResult.ERROR_DETAIL_INTERNAL_ERROR, 0);
        }
    }

    @Override
    protected void onPause() {
        CompanionUtilLogUtil.v(TAG, "onPause");
        super.onPause();

        // terminate() runs here only when finishing, so a plain pause (for example a system
        // permission dialog on top) keeps the service binding and the OAuth request alive.
        if (this.isFinishing()) {
            terminate();
        }
    }

    @Override
    protected void onStop() {
        CompanionUtilLogUtil.v(TAG, "onStop");
        super.onStop();
        // Stops the spinner while the activity is not visible; onStart restarts it.
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
    }

    @Override
    protected void onStart() {
        CompanionUtilLogUtil.v(TAG, "onStart");
        super.onStart();
        // Any pending tick is removed before a new one is posted, so a stop/start cycle cannot
        // leave two self-reposting chains running at double speed.
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
    }

    @Override
    protected void onDestroy() {
        CompanionUtilLogUtil.v(TAG, "onDestroy");
        super.onDestroy();
        // Drops any pending tick so the handler does not rotate views of a destroyed activity.
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
        terminate();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A back key-down finishes with RESULT_CANCELED and zero error codes, the same result as
        // the cancel button.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finishResult(null, RESULT_CANCELED, 0, 0);
            // The event is not handed to super, so the default back handling does not also run on
            // top of finishResult.
            return false;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    // ==========================================================================
    // Button
    // ==========================================================================
    public void onButtonCancelClick(View v) {
        CompanionUtilLogUtil.d(TAG, "onButtonCancelClick");

        finishResult(null, RESULT_CANCELED, 0, 0);
    }

    // ==========================================================================
    // ICompanionUtilSessionServiceCallback
    // ==========================================================================
    @Override
    public void onResultReady(int message, Object data) {
        // Service results are only logged; the authorization outcome arrives through
        // mAuthorizeCallback.
        CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + message + "]");
    }

    // ==========================================================================
    // ActivityCompat.OnRequestPermissionsResultCallback
    // ==========================================================================
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // permission is true only if every entry in grantResults is granted, per the helper's name
        // and use.
        boolean permission = CompanionUtilRuntimePermissionUtils.verifyPermissions(grantResults);
        boolean alreadySetNeverAskAgain = CompanionUtilRuntimePermissionUtils.isAlreadySetNeverAskAgain(this, permissions);
        CompanionUtilLogUtil.i(TAG, "onRequestPermissionsResult[" + requestCode + "][" + permission + "][" + alreadySetNeverAskAgain + "]");

        switch (requestCode) {
            case REQUEST_PERMISSION_FOR_AUTHORIZE:
                // alreadySetNeverAskAgain only feeds the log; the outcome depends solely on whether every
                // permission was granted.
                if (permission) {
                    mOAuthClient.setup(this);
                    doAuthorize();
                } else {
                    finishResult(null, CompanionUtilResult.ERROR_PERMISSION_NOT_GRANTED, getErrorDetail(), 0);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Draws one spinner frame and then re-posts the timer, so the animation keeps going until the
     * message is removed or the handler sees a finishing activity and stops re-posting.
     */
    private void rotateProgressImage() {
        ImageView imageView = (ImageView) this.findViewById(R_id("com_ralverio_companionutil_id_phone_loading_image_view"));
        if (imageView != null) {
            // The bitmap is decoded once and reused for every frame.
            if (mLoadingBitmap == null) {
                mLoadingBitmap = BitmapFactory.decodeResource(this.getResources(), R_drawable("companionutil_drawable_podracer_loading_blue"));
            }

            int lw = mLoadingBitmap.getWidth();
            int lh = mLoadingBitmap.getHeight();
            float iw = imageView.getWidth();
            float ih = imageView.getHeight();
            Matrix matrix = new Matrix();
            // The rotation pivots on the bitmap's own centre, and the scale then maps bitmap
            // pixels onto the view. For a 100x100 bitmap in a 200x150 view, the scale is 2.0 by
            // 1.5.
            matrix.postRotate(mDegree, lw / 2.0f, lh / 2.0f);
            matrix.postScale(iw / lw, ih / lh);
            // mDegree grows by 12 per frame and is never wrapped; Matrix.postRotate accepts any
            // angle.
            mDegree += PROGRESS_ROTATE_DEGREE;

            // MATRIX scale type is required, otherwise the view ignores the matrix set next.
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
            imageView.setImageMatrix(matrix);
        }

        // The re-post happens even when the image view is absent, so the timer keeps running and
        // retries on the next frame.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
    }

    // ==========================================================================
    // Private Method
    // ==========================================================================
    /**
     * 通信エラー時にネットワークエラーダイアログに渡すエラーコード(detail)
     * @return ネットワークエラーダイアログ表示時に渡すエラーコード
     */
    private int getErrorDetail() {
        // Currently yields ERROR_DETAIL_AUTHORIZE_GENERIC for every mode, including UNKNOWN.
        int errorCode;

        switch (mMode) {
            case AUTH:
                errorCode = CompanionUtilResult.ERROR_DETAIL_AUTHORIZE_GENERIC;
                break;

            default:
                errorCode = CompanionUtilResult.ERROR_DETAIL_AUTHORIZE_GENERIC;
                break;
        }
        return errorCode;
    }

    /**
     * 通信要求結果よりエラーコードを設定する
     *
     * @param result 通信要求結果のエラーコード
     */
    private void setPsnError(CompanionUtilNpAccountManagerResult result) {
        // When the reply carries a nonzero Versa HTTP status, mPsnError is derived from that
        // status and its Versa code; otherwise the plain reason code is stored.
        int error = result.getReasonCode();
        int status = result.getVersaErrorHttpStatusCode();
        int code   = result.getVersaErrorCode();
        if (status != 0) {
            // Versaモード
            setPsnError(status, code);
        } else {
            mPsnError = error;
        }

    }

    /**
     * 通信要求結果よりエラーコードを設定する（Versaモード）
     *
     * @param status HTTP Status
     * @param code エラーコード
     */
    private void setPsnError(int status, int code) {
        // Delegates the combination of Versa error code and HTTP status to
        // CompanionUtilSceServerError. Its arguments are passed code first, then status.
        mPsnError = CompanionUtilSceServerError.SCE_AUTH_SERVER_ERROR_SERVER_JSON_CODE(code, status);
    }

    /**
     * 通信要求結果よりエラーコードを設定する
     *
     * @param error 通信要求結果のエラーコード
     */
    private void setPsnError(int error) {
        mPsnError = error;
    }

    /**
     * Read when building the dialog text and the final result, so it reflects the last setPsnError
     * call before the error was reported.
     */
    private int getPsnError() {
        return mPsnError;
    }

    /**
     * 終了処理
     */
    private void terminate() {
        // Guarded by mSessionServiceIf and mBound, so it runs at most once: onPause on a finishing
        // activity and onDestroy both call it, and it is a no-op if nothing was bound. A bind that
        // never connected, or whose service disconnected, is still unbound. The OAuth request is
        // cancelled only after an authorization was started (mMode AUTH). The callback is
        // unregistered before unbinding.
        if (mSessionServiceIf != null) {
            if (mFailDialog != null) {
                mFailDialog.dismiss();
                mFailDialog = null;
            }
            switch (mMode) {
                case AUTH:
                    mOAuthClient.cancel();
                    break;

                default:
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
     * Builds the generic error message with mPsnError appended as eight uppercase hex digits. For
     * example 255 gives "(C-000000FF)", and a negative value such as -1 gives its two's-complement
     * form "(C-FFFFFFFF)".
     */
    private void onErrorOccurred(boolean anotherUser) {
        String msg = getResources().getString(R_string("com_ralverio_companionutil_msg_error_occurred"));

        msg = msg + "\n";
        msg = msg + "(C-" + String.format(Locale.ENGLISH, "%08x", getPsnError()).toUpperCase(Locale.ENGLISH) + ")";

        onErrorOccurred(msg, anotherUser);
    }

    private void onErrorOccurred(String errString, final boolean anotherUser) {
        // Only one error dialog exists at a time; an error reported while mFailDialog is showing
        // is dropped.
        if (mFailDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CompanionUtil_Theme_DialogAlert);
            builder.setMessage(errString);

            String okButtonString = getResources().getString(R_string("com_ralverio_companionutil_msg_ok"));
            builder.setPositiveButton(okButtonString, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (mFailDialog != null) {
                        mFailDialog.dismiss();
                        mFailDialog = null;
                    }

                    // Tapping OK and cancelling the dialog lead to the same outcome. With
                    // anotherUser set, the flow restarts as another user; otherwise the activity
                    // finishes with ERROR_SESSION_FAILED and the stored mPsnError.
                    if (anotherUser) {
                        doAuthorizeAsAnotherUserProcess();
                    } else {
                        finishResult(null, CompanionUtilResult.ERROR_SESSION_FAILED, getErrorDetail(), getPsnError());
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
                    if (anotherUser) {
                        doAuthorizeAsAnotherUserProcess();
                    } else {
                        finishResult(null, CompanionUtilResult.ERROR_SESSION_FAILED, getErrorDetail(), getPsnError());
                    }
                }
            });
            // No dialog is shown once the activity is finishing, and mFailDialog then stays null.
            if (!isFinishing()) {
                mFailDialog = builder.show();
            }
        }
    }

    /**
     * 処理を終了し、結果を返却する
     *
     * @param resultCode 結果コード
     * @param errorCode 詳細エラーコード
     */
    private void finishResult(String authCode, int resultCode, int errorCode, int psnError) {
        // Packs the token (null on every failure path) and three error values into a
        // CompanionUtilAuthorizationCodeData under the "AuthorizationCodeData" extra, then
        // finishes.
        CompanionUtilLogUtil.i(TAG, "finishResult");
        Intent intent = new Intent();
        CompanionUtilAuthorizationCodeData data = new CompanionUtilAuthorizationCodeData();
        data.setAuthCode(authCode);
        data.setError(resultCode);
        data.setDetailError(errorCode);
        data.setPsnError(psnError);
        intent.putExtra("AuthorizationCodeData", data);
        // resultCode is both the activity result code and the stored error. -1 equals
        // Activity.RESULT_OK (success) and 0 equals RESULT_CANCELED (user cancel or back). The
        // callers here also pass 3 and 6.
        setResult(resultCode, intent);

        finish();
    }

    private void doAuthorize() {
        try {
            // Only REQUEST_AUTHORIZE_AS_ANOTHER_USER takes the clearing path; REQUEST_AUTHORIZE,
            // REQUEST_AUTHORIZE_TRANSPARENT and anything else start a normal authorization.
            switch (mRequestCode) {
                case CompanionUtilManager.REQUEST_AUTHORIZE_AS_ANOTHER_USER:
                    doAuthorizeAsAnotherUserProcess();
                    break;

                case CompanionUtilManager.REQUEST_AUTHORIZE:
                default:
                    doAuthorizeProcess();
                    break;
            }
        } catch (ActivityNotFoundException e) {
            CompanionUtilLogUtil.e(TAG, "doAuthorize: No Activity");
            // A missing activity is reported with mPsnError 0, so the dialog shows "(C-00000000)"
            // and the flow does not offer another-user retry.
            setPsnError(0);
            onErrorOccurred(false);
        }
    }

    /**
     * OAuth2.0認証（異なるユーザーなしの状態）
     */
    private void doAuthorizeProcess() {
        // mMode is set before the request so that terminate() cancels it if the activity finishes
        // while it is pending.
        mMode = Mode.AUTH;
        mOAuthClient.authorize(
                CompanionUtilStoreInitialInfo.getInstance().getAuthorizationClientId(),
                mAuthorizeCallback, mAuthorizeExceptionCallback);
    }

    /**
     * OAuth2.0認証（異なるユーザーありの状態）
     */
    private void doAuthorizeAsAnotherUserProcess() {
        // The session service is sent SERVICE_COMMAND_FORCE_CLOSE before the
        // stored token, account and digest are cleared. The clearing happens before the new
        // request, so the digest check on its result compares against fresh state.
        if (mSessionServiceIf != null) {
            CompanionUtilLogUtil.d(TAG, "doAuthorizeAsAnotherUserProcess SERVICE_COMMAND_FORCE_CLOSE");
            mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
        }

        // 異なるユーザーでとして認証する場合その他残り物をすべて封印
        mRequestCode = CompanionUtilManager.REQUEST_AUTHORIZE_AS_ANOTHER_USER;
        // Clears the stored token, account and digest; the digest check in mAuthorizeCallback then
        // compares against this cleared state.
        CompanionUtilStoreToken.getInstance().clear();
        CompanionUtilStoreAccount.getInstance().clear();
        CompanionUtilOAuthClient.clearDigest(getApplicationContext());

        mMode = Mode.AUTH;
        mOAuthClient.authorizeWithAnotherUser(
                CompanionUtilStoreInitialInfo.getInstance().getAuthorizationClientId(),
                mAuthorizeCallback, mAuthorizeExceptionCallback);
    }

    /**
     * When all permissions the OAuth client needs are already held, setup and authorization run
     * immediately. Otherwise they are requested, and onRequestPermissionsResult continues the
     * flow. If runtime permissions cannot be requested at all, the activity finishes with
     * ERROR_PERMISSION_NOT_GRANTED.
     */
    private void preparePermissions() {
        Set<String> permissions = mOAuthClient.getRequiredRuntimePermissions(this);
        if (CompanionUtilRuntimePermissionUtils.checkSelfPermissions(this, permissions)) {
            mOAuthClient.setup(this);
            doAuthorize();
        } else {
            if (CompanionUtilRuntimePermissionUtils.enableRuntimePermission(this)) {
                CompanionUtilRuntimePermissionUtils.requestPermissions(this, permissions, REQUEST_PERMISSION_FOR_AUTHORIZE);
            } else {
                finishResult(null, CompanionUtilResult.ERROR_PERMISSION_NOT_GRANTED, getErrorDetail(), 0);
            }
        }
    }

    /**
     * プログレス画像の回転タイマーを処理するハンドラ
     */
    private static class MyHandler extends Handler {
        /**
         * A weak reference, so a delayed tick queued on the main looper does not keep a finished
         * activity in memory.
         */
        private final WeakReference<CompanionUtilAuthorizeActivity> mActivity;

        private MyHandler(CompanionUtilAuthorizeActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CompanionUtilAuthorizeActivity activity = mActivity.get();
            // Returning without rotating also skips the re-post, which ends the spinner chain once
            // the activity is gone or finishing.
            if (activity == null || activity.isFinishing()) return;

            switch (msg.what) {
                case MSG_PROGRESS_TIMER:
                    activity.rotateProgressImage();
                    break;

                default:
                    break;
            }
        }
    }

    // ==========================================================================
    // Private Field
    // ==========================================================================
    private final MyHandler mHandler = new MyHandler(this);

    private Mode mMode = Mode.UNKNOWN;

    private CompanionUtilOAuthClient mOAuthClient;

    private ICompanionUtilSessionService mSessionServiceIf;

    /**
     * True between a successful bindService and the unbind in terminate(); it is not reset on
     * disconnect.
     */
    private boolean mBound = false;

    /**
     * Starts as 0 and is replaced in onCreate by a validated request code.
     * doAuthorizeAsAnotherUserProcess switches it to the another-user value.
     */
    private int mRequestCode = 0;

    /**
     * Non-null only while an error dialog is showing; used both to block a second dialog and to
     * dismiss it in terminate().
     */
    private AlertDialog mFailDialog;

    /**
     * Last error code recorded by setPsnError; 0 until a failure sets it.
     */
    private int mPsnError = 0;

    private Bitmap  mLoadingBitmap;
    private float   mDegree = 0;

    // ==========================================================================
    // ServiceConnection
    // ==========================================================================
    /**
     * サービスとの接続を扱うクラス
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        // サービスに接続したときに呼ばれる.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            CompanionUtilLogUtil.d(TAG, "onServiceConnected");
            // A connection that arrives once the activity is finishing starts nothing.
            if (isFinishing()) {
                return;
            }
            // A null service is only logged; the activity then stays on the loading screen with no
            // request started.
            mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder) service).getService();
            if (mSessionServiceIf == null) {
                CompanionUtilLogUtil.e(TAG, "getService() is failed");
            } else {
                mSessionServiceIf.registerCallback(CompanionUtilAuthorizeActivity.this);
                preparePermissions();
            }
        }

        // サービスから切断したときに呼ばれる.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
            // Clears the interface so terminate() does not unregister again.
            if (mSessionServiceIf != null) {
                mSessionServiceIf.unregisterCallback(CompanionUtilAuthorizeActivity.this);
                mSessionServiceIf = null;
            }
        }
    };

    /**
     * Handles the OAuth reply in a fixed order: cancel first, then a reply that needs UI, then
     * service-gone, maintenance, unresolvable, success, and finally generic failure. The first
     * matching case returns, and anything that falls through ends in the generic error dialog.
     */
    private final AccountManagerCallback<Bundle> mAuthorizeCallback = new AccountManagerCallback<Bundle>() {
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            try {
                // A reply arriving after the activity began finishing is ignored, so no dialog or
                // second result is produced.
                if (isFinishing()) {
                    return;
                }
                final CompanionUtilNpAccountManagerResult result = new CompanionUtilNpAccountManagerResult();
                result.parse(future);

                if (result.isCanceled()) {
                    // キャンセル扱い
                    finishResult(null, RESULT_CANCELED, 0, 0);
                    return;
                }

                // The error code is recorded before the checks below, so every dialog and failure
                // result shows the code from this reply.
                setPsnError(result);

                // The reply asks for interactive authorization, so the normal request is issued
                // again with the same callbacks.
                if (result.getHasIntent()) {
                    // UIを伴う認証が必要
                    CompanionUtilLogUtil.w(TAG, "need to authorize with UI");
                    doAuthorizeProcess();
                    return;
                }

                if (result.isServiceGone()) {
                    // サービス終了のため通信エラーダイアログ
                    String msg = getResources().getString(R_string("com_ralverio_companionutil_msg_error_psn_closed"));
                    onErrorOccurred(msg, false);
                    return;
                }

                if (result.isMaintenance()) {
                    // メンテナンス中のため通信エラーダイアログ
                    String msg = getResources().getString(R_string("com_ralverio_companionutil_msg_error_psn_maintenance"));
                    onErrorOccurred(msg, false);
                    return;
                }

                // The dialog is opened with anotherUser true, so dismissing it clears the stored
                // state and re-authorizes as another user instead of finishing.
                if (result.isUnResolvableFailed()) {
                    //- 再試行しても問題解決は無い
                    onErrorOccurred(true);
                    return;
                }

                if (!result.isFailed()) {
                    String code = result.getAuthToken();
                    if (code != null && !code.isEmpty()) {
                        // A token whose digest does not match the stored one means the signed-in
                        // user changed; the token is not returned and the another-user flow starts
                        // instead.
                        if (CompanionUtilOAuthClient.isMatchDigest(getApplicationContext(), result.getDigest())) {
                            // 認証コード取得成功
                            finishResult(code, RESULT_OK, 0, 0);
                            return;
                        } else {
                            // ユーザー切り替えが発生したので処理を先には進めない
                            doAuthorizeAsAnotherUserProcess();
                            return;
                        }
                    } else {
                        // A fixed code marks a reply that did not fail but carried a null or empty
                        // token; execution then falls through to the generic error dialog.
                        setPsnError(-2131228415);
                    }
                }
                CompanionUtilLogUtil.w(TAG, "authorize failed:" + result.toString());
            } catch (AuthenticatorException e) {
                CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
                // AuthenticatorException and IOException from parsing the future each get their
                // own fixed code before the shared error dialog below.
                setPsnError(-2131227389);
            } catch (IOException e) {
                CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
                setPsnError(-2131227388);
            }

            // 認証失敗
            onErrorOccurred(false);
        }
    };

    /**
     * Receives exceptions raised while starting the OAuth request and maps them to a fixed code.
     * NameNotFoundException and SecurityException each have their own code, and any other
     * exception uses the default. The generic dialog then finishes the activity when dismissed.
     */
    private final CompanionUtilAuthorizeExceptionCallback mAuthorizeExceptionCallback = new CompanionUtilAuthorizeExceptionCallback() {
        @Override
        public void callbackCall(Exception e) {
            int error = -2131227387;
            if (e instanceof PackageManager.NameNotFoundException) {
                error = -2131227391;
            } else if (e instanceof SecurityException) {
                error = -2131227390;
            }

            setPsnError(error);
            onErrorOccurred(false);
        }
    };
}
