/*
 * Runs the PIN-entry step of a session login. The activity binds to CompanionUtilSessionService in
 * onCreate, and moves from state -1 to STATE_ENTER_PINCODE, inflating the input layout, only once
 * the binder yields a service interface and server data. A PIN of exactly 8 characters is stored
 * in CompanionUtilStoreAccount, SERVICE_COMMAND_RETRY_LOGIN is sent and a 60-second timer is
 * armed. Service callbacks, the timer and socket-close notices all pass through MyHandler into
 * onLoginResult, which picks success, hand-off to the pass-code activity, a retry dialog or a
 * terminal error. mState is the shared guard: the result paths check it, so an outcome is acted on
 * once and finishResult sets the activity result only on its first call.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/** 接続認証機能(PinCode入力)のActivity
 */
public class CompanionUtilPinCodeActivity extends CompanionUtilBaseActivity
        implements ICompanionUtilSessionServiceCallback {
    private static final String TAG = CompanionUtilPinCodeActivity.class.getSimpleName();

    /** エラー情報のbundleキー */
    static final String KEY_ERROR_DETAIL = "errorDetail";

    /**
     * PinCode入力待ち.(初期状態)
     */
    protected static final int STATE_ENTER_PINCODE = 0;
    /**
     * ログイン処理中
     */
    protected static final int STATE_LOGIN_PROCESSING = 1;
    /**
     * ログインエラー.
     */
    protected static final int STATE_LOGIN_ERROR = 2;
    /**
     * finish処理中.
     */
    protected static final int STATE_TERMINATE = 3;

    /** 有効Pinコードの桁数 */
    private static final float VALID_PINCODE_LENGTH = 8.0f;
    /** Loginタイムアウト.(60秒) */
    private static final int LOGIN_TIMEOUT = 60 * 1000;

    /** Loginリザルト */
    private static final int MSG_RESULT_LOGIN = 1;
    /** Loginタイマー */
    private static final int MSG_LOGIN_TIMER = 2;
    /** Socketクローズ */
    private static final int MSG_SOCKET_CLOSE = 3;

    /** 進捗表示部 */
    protected CompanionUtilProgressHorizontalView mProgressView;

    /**
     * Mirrors the EditText text through PincodeTextWatcher so that each rebuild of the input
     * layout, on a state change or a configuration change, can restore it; both retry-dialog
     * listeners reset it to empty.
     */
    private String mInputPincode = "";

    /**
     * Set when the service connects; stateTransition reads its name for the toolbar title in both
     * the input and processing states, and those states are reached only after it is non-null.
     */
    private CompanionUtilServerData mServerData = null;
    /** 画面遷移状態. */
    protected int mState = -1;
    /** EditText. */
    private EditText mEditText;
    /** Doneボタン. */
    private Button mButtonDone;
    /** Login照合失敗のダイアログ. */
    private AlertDialog mLoginFailDialog;
    /** Handler. */
    private final MyHandler mHandler = new MyHandler(this);
    /** SessionServiceのIF. */
    private ICompanionUtilSessionService mSessionServiceIf;
    /** Serviceとバインド中か. */
    private boolean mBound = false;
    /** システムCompanionかどうかのフラグ. */
    private boolean mIsSystemCompanion = false;
    /** EditTextのフォーカス. */
    private boolean mHasFocus = false;
    /** エラー情報. */
    private int mErrorDetail;

    /**
     * Holds the activity only through a WeakReference, so queued messages such as the 60-second
     * login timer do not keep a destroyed activity reachable; a message is dropped when the
     * activity is gone, finishing, or has no service interface.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<CompanionUtilPinCodeActivity> mActivity;
        public MyHandler(final CompanionUtilPinCodeActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            CompanionUtilLogUtil.i(TAG, "what[" + msg.what + "]");

            CompanionUtilPinCodeActivity owner = mActivity.get();

            if (owner == null || owner.isFinishing()) {
                return;
            }
            if (owner.mSessionServiceIf == null) {
                // NOP.
                return;
            }

            // The timer and socket-close cases ignore msg.obj; the activity builds its own result
            // with code 2051 for them.
            switch (msg.what) {
            case MSG_RESULT_LOGIN:
                owner.onLoginResult(msg.obj);
                break;

            case MSG_LOGIN_TIMER:
                owner.onLoginTimeout();
                break;

            case MSG_SOCKET_CLOSE:
                owner.onSocketDisconnected();
                break;

            default:
                // NOP.
                break;
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // タイトルを表示しない.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.setStatusBarFullScreenDialogColor();

        // システムCompanionか調べる.
        final int info = CompanionUtilStoreApplicationInfo.getInstance().getInfo();
        // mIsSystemCompanion is true only when the low four bits of the stored info are all zero.
        // It makes login errors return a result instead of showing a dialog.
        if ((info & 0xf) == 0) {
            mIsSystemCompanion = true;
        } else {
            mIsSystemCompanion = false;
        }
        // Serviceと接続する.
        final Intent serviceIntent =
                new Intent(this, CompanionUtilSessionService.class);
        // No layout is set here; the first setContentView happens in stateTransition after the
        // service connects, which keeps the requestWindowFeature call above ahead of it, as
        // Android requires. mBound records whether binding was accepted, so onDestroy unbinds only
        // then.
        mBound = bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Hides the keyboard against the current EditText before its layout is replaced.
        if (mState == STATE_ENTER_PINCODE) {
            // ソフトキーボードを閉じる
            final InputMethodManager imm =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }

        // Rebuilds the layout with the same state as both old and new, so in STATE_ENTER_PINCODE
        // the saved mInputPincode is restored but stateTransition does not force the keyboard
        // open; in STATE_LOGIN_PROCESSING the old progress view is released and a new one started.
        stateTransition(mState);
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        mHasFocus = hasFocus;

        // Activity初回起動時、手動復帰時にはソフトキーを表示.
        final Handler handler = new Handler();
        // The keyboard request is posted through a new Handler on this thread rather than made
        // inline, so it runs after the current focus change finishes; mHasFocus and mState are
        // read at that later time, so a focus loss or state change in between cancels it.
        final Message message = Message.obtain(handler, new Runnable(){
            @Override
            public void run() {
                if (mHasFocus && (mState == STATE_ENTER_PINCODE)) {
                    final InputMethodManager imm =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
                }
            }
        });
        handler.sendMessage(message);
    }

    /** キャンセルボタン押下のコールバック. */
    public void onButtonCancelClick(final View view) {
        CompanionUtilLogUtil.d(TAG, "onButtonCancelClick");
        // Also reached from the toolbar navigation button in both the input and processing
        // layouts; finishResult ignores it once the activity is terminating.
        finishResult(Activity.RESULT_CANCELED);
    }

    /** 完了ボタン押下のコールバック. */
    public void onButtonSendClick(final View view) {
        CompanionUtilLogUtil.d(TAG, "onButtonSendClick");
        // Acts only in STATE_ENTER_PINCODE with exactly 8 characters entered; otherwise
        // onInputTextDone returns without doing anything.
        onInputTextDone();
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        boolean ret;
        // Back is consumed on ACTION_DOWN and turned into a cancel result; every other event, the
        // Back ACTION_UP included, goes to the superclass.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
            // 戻るボタン押下時はキャンセル.
            finishResult(Activity.RESULT_CANCELED);
            ret = true;
        } else {
            ret = super.dispatchKeyEvent(event);
        }
        return ret;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // mEditText stays null until the service connects and the input layout is inflated.
        if (mEditText != null) {
            // ActivityのPause時に確実にキーボードを閉じる.
            final InputMethodManager imm =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }

        // The timer is cleared here only when finishing, so a login still pending while the
        // activity is merely paused can still time out later.
        if (isFinishing()) {
            mHandler.removeMessages(MSG_LOGIN_TIMER);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // mProgressView is non-null only in STATE_LOGIN_PROCESSING, so these calls keep that view
        // started and stopped along with the activity.
        if (mProgressView != null) {
            mProgressView.onStop();
        }
    }

    @Override
    protected void onStart() {
    	super.onStart();
    	if (mProgressView != null) {
            mProgressView.onStart();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes this activity as the service callback before the interface is dropped.
        if (mSessionServiceIf != null) {
            mSessionServiceIf.unregisterCallback(this);
            mSessionServiceIf = null;
        }
        // Unbound even when the service never connected, has disconnected or returned no
        // interface.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }

        // Pending messages are removed so none reaches MyHandler after destruction; with
        // mSessionServiceIf now null the handler would drop them as well.
        mHandler.removeMessages(MSG_RESULT_LOGIN);
        mHandler.removeMessages(MSG_LOGIN_TIMER);
        mHandler.removeMessages(MSG_SOCKET_CLOSE);

        if (mProgressView != null) {
            mProgressView.onDestroy();
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        CompanionUtilLogUtil.i(TAG, "X:" + event.getX() + ",Y:" + event.getY());
        // A touch that reaches the activity itself, not consumed by a child view, closes the
        // keyboard while PIN input is shown; the event is still passed on.
        if (mState == STATE_ENTER_PINCODE) {
            // ソフトキーボードを閉じる
            final InputMethodManager imm =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void finish() {
        // finishResult and the passcode branch set STATE_TERMINATE before calling finish(), so
        // SERVICE_COMMAND_FORCE_CLOSE is sent here only when finish() is reached some other way.
        if (mState != STATE_TERMINATE) {
            stateTransition(STATE_TERMINATE);
            if (mSessionServiceIf != null) {
                mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
            }
        }
        super.finish();
    }

    @Override
    public void onResultReady(final int command, final Object data) {
        CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + command + "]");

        // Results are queued on mHandler rather than handled here, so onLoginResult and its UI
        // changes run on the handler's thread, and MyHandler can drop them if the activity is
        // finishing or has lost the service.
        final Message msg = mHandler.obtainMessage();

        switch (command) {
        case CompanionUtilSessionService.CALLBACK_RESULT_LOGIN:
            msg.what = MSG_RESULT_LOGIN;
            msg.obj = data;
            mHandler.sendMessage(msg);
            break;

        case CompanionUtilSessionService.CALLBACK_RESULT_SOCKET_CLOSE:
            msg.what = MSG_SOCKET_CLOSE;
            msg.obj = data;
            mHandler.sendMessage(msg);
            break;

        // Any other callback command is ignored.
        default:
            // NOP.
            break;
        }
    }

    /**
     * 画面に合わせたcontentSet.
     * @param newState 状態
     */
    protected void setMyContentView(final int newState) {
        // Each branch replaces the whole layout, so views found earlier are detached;
        // stateTransition looks the input views up again after this call. STATE_LOGIN_ERROR and
        // STATE_TERMINATE leave the current layout in place.
        if (newState == STATE_ENTER_PINCODE) {
            setContentView(R_layout("companionutil_layout_activity_pincode_input"));
            // 進捗表示部解放.
            if (mProgressView != null) {
                mProgressView.onDestroy();
                mProgressView = null;
            }
        } else if (newState == STATE_LOGIN_PROCESSING) {
            // A rebuild of this layout replaces a started progress view, which is released first.
            if (mProgressView != null) {
                mProgressView.onDestroy();
            }
            setContentView(R_layout("companionutil_layout_activity_pincode_processing"));
            // Null if the layout has no view with this id; stateTransition checks before starting
            // it.
            mProgressView = (CompanionUtilProgressHorizontalView)
                    findViewById(R_id("com_ralverio_companionutil_id_login_processing_loading_image"));
        }
    }

    /** ステート遷移.
    * @param newState 遷移先の状態
    */
    private void stateTransition(final int newState) {
        // curState is kept only to tell whether the input screen is entered from another state,
        // which decides whether the keyboard is forced open. mState is updated before any work, so
        // code run during the transition already sees the new state.
        final int curState = mState;
        mState = newState;
        switch (newState) {
        case STATE_ENTER_PINCODE:
            setMyContentView(newState);

            // Toolbarの設定,editTextの設定
            final Toolbar toolbar1 = (Toolbar) findViewById(R_id("com_ralverio_companionutil_toolbar"));
            if (toolbar1 != null) {
                setSupportActionBar(toolbar1);
                toolbar1.setTitle(mServerData.getName());
                toolbar1.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        onButtonCancelClick(null);
                    }
                });
            }
            mEditText = (EditText) findViewById(R_id("com_ralverio_companionutil_id_pincode_edit_text"));
            // Each input rebuild creates a new EditText, so its listeners are attached fresh each
            // time. The saved text is restored before the TextWatcher is added, so restoring does
            // not fire afterTextChanged, and the cursor is placed at its end.
            mEditText.setText(mInputPincode);
            mEditText.setSelection(mInputPincode.length());
            mEditText.setOnEditorActionListener(new PincodeEditorAction());
            mEditText.addTextChangedListener(new PincodeTextWatcher());

            // Send.
            mButtonDone = (Button) findViewById(R_id("com_ralverio_companionutil_id_send_button"));
            // Done starts enabled only when the restored text is exactly 8 characters; the watcher
            // keeps it in step after that.
            if (isValidInputText(mInputPincode)) {
                mButtonDone.setEnabled(true);
            } else {
                mButtonDone.setEnabled(false);
            }

            // Example: leaving a retry dialog goes STATE_LOGIN_ERROR to STATE_ENTER_PINCODE, so
            // the states differ and the keyboard is shown; a configuration rebuild keeps them
            // equal and does not.
            mEditText.requestFocus();
            if (curState != STATE_ENTER_PINCODE) {
                // 他の状態から遷移したときにはソフトキーを表示
                final InputMethodManager imm =
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
            }
            break;

        case STATE_LOGIN_PROCESSING:
            final InputMethodManager imm =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the EditText still held from the input layout, closing the keyboard before that
            // layout is replaced.
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

            setMyContentView(newState);

            // Toolbarの設定
            final Toolbar toolbar2 = (Toolbar) findViewById(R_id("com_ralverio_companionutil_toolbar"));
            if (toolbar2 != null) {
                setSupportActionBar(toolbar2);
                toolbar2.setTitle(mServerData.getName());
                toolbar2.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        onButtonCancelClick(null);
                    }
                });
            }

            // 進捗表示部を初期化して開始.
            if (mProgressView != null) {
                mProgressView.initialize();
                mProgressView.setVisibility(View.VISIBLE);
                mProgressView.onStart();
            }
            break;

        // The processing layout stays on screen under the error dialog; only its progress view is
        // released.
        case STATE_LOGIN_ERROR:
            // 進捗表示部解放.
            if (mProgressView != null) {
                mProgressView.onDestroy();
                mProgressView = null;
            }
            break;

        case STATE_TERMINATE:
            if (mProgressView != null) {
                mProgressView.onDestroy();
                mProgressView = null;
            }
            break;
        default:
            // 不明な状態は終了扱い.
            mState = STATE_TERMINATE;
            break;
        }
    }

    /** テキスト入力完了ボタン押下処理. */
    private void onInputTextDone() {
        // Returns before the input layout exists and outside the input state, so once the first
        // submit has moved the state to processing, further Done presses or IME actions send no
        // second login.
        if ((mEditText == null) || (mState != STATE_ENTER_PINCODE)) {
            return;
        }
        // テキストを取得
        final String strPinCode = mEditText.getText().toString();
        if (isValidInputText(strPinCode)) {
            // 入力完了 通信開始
            // ソフトキーを閉める
            final InputMethodManager imm =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
            mEditText.setEnabled(false);
            mEditText.setFocusable(false);
            // Login要求.
            requestLogin(strPinCode);
        }
    }

    /** ログインレスポンス受信 */
    private void onLoginResult(final Object data) {
        // For CALLBACK_RESULT_LOGIN the data must be a CompanionUtilPacketLoginResult. Timer and socket-close
        // paths build their own with code 2051.
        final CompanionUtilPacketLoginResult result =
                (CompanionUtilPacketLoginResult) data;
        int res = result.getResult();

        // Trace: a socket close while the user is still typing arrives as 2051 in
        // STATE_ENTER_PINCODE and is still handled; a late result 0 after a retry dialog opened
        // (STATE_LOGIN_ERROR) is ignored; anything after STATE_TERMINATE is ignored.
        if ((mState == STATE_TERMINATE)
                || ((mState != STATE_LOGIN_PROCESSING) && (res != 2051))) {
            return;
        }

        // Any result handled past this point cancels the pending 60-second timer, so a timeout
        // cannot follow a real answer.
        mHandler.removeMessages(MSG_LOGIN_TIMER);

        switch (res) {
        // RESULT_OK is the one result for which finishResult sends no SERVICE_COMMAND_FORCE_CLOSE.
        case 0:
            // Login成功時.
            finishResult(Activity.RESULT_OK);
            break;

        case 22:
            // PassCode入力画面へ遷移.
            final Intent intent = new Intent(this, CompanionUtilPassCodeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // FLAG_ACTIVITY_FORWARD_RESULT sends CompanionUtilPassCodeActivity's result to whoever
            // started this activity, which finishes here without calling setResult.
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
            // STATE_TERMINATE is set first so finish() does not send SERVICE_COMMAND_FORCE_CLOSE.
            stateTransition(STATE_TERMINATE);
            finish();
            break;

        case 23:
            // PinCode間違い時.
            showLoginErrorRetry(res);
            break;

        // Takes the same retry path as 23 but keeps the message from getStringForLogin.
        case 26:
            showLoginErrorRetry(res);
            break;

        case 2051:
            // タイムアウトはログイン処理中以外の状態でもここで処理する.
        default:
            // 2051 and every code not listed above end the activity: at once with
            // ERROR_SESSION_FAILED, or after the user closes showLoginError's dialog.
            if (mIsSystemCompanion) {
                // システムCompanionの場合は、エラーダイアログは表示せずエラー結果返却.
                mErrorDetail = CompanionUtilResult.convertErrorCode(res);
                // Like the dialog paths, this path returns the converted code as the detail.
                finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, mErrorDetail);
            } else {
                // エラーダイアログを表示して終了.
                showLoginError(res);
            }
            break;
        }
    }

    /** ログイン要求60秒タイムアウト時の処理 */
    private void onLoginTimeout() {

        // Builds a result with code 2051 and a second value of 0, so a timeout is handled the same
        // way as a socket close.
        final CompanionUtilPacketLoginResult loginResult =
                new CompanionUtilPacketLoginResult(2051, 0);
        onLoginResult(loginResult);
    }

    /** ソケット切断処理. */
    private void onSocketDisconnected() {

        // The same code-2051 result as the timeout; onLoginResult handles it even outside
        // STATE_LOGIN_PROCESSING.
        final CompanionUtilPacketLoginResult loginResult =
                new CompanionUtilPacketLoginResult(2051, 0);
        onLoginResult(loginResult);
    }

    /** ログイン要求 */
    private void requestLogin(final String pinCode) {

        // The state changes first, so onLoginResult accepts the reply and onInputTextDone rejects
        // further submits.
        stateTransition(STATE_LOGIN_PROCESSING);

        final CompanionUtilStoreAccount accStore = CompanionUtilStoreAccount.getInstance();
        // The PIN goes to the shared account store, and the pass code is cleared, before the retry
        // command is sent.
        accStore.setPinCode(pinCode);
        accStore.setPassCode("");

        // ログイン要求送信
        mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_RETRY_LOGIN, null);
        // This timer message is removed by any handled result, by onPause when finishing, and by
        // onDestroy.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LOGIN_TIMER), LOGIN_TIMEOUT);
    }

    /** ログイン失敗で再入力. */
    private void showLoginErrorRetry(final int res) {
        // A dialog already showing blocks a second one; while it is up mState is
        // STATE_LOGIN_ERROR, so later results other than 2051 are dropped.
        if (mLoginFailDialog == null) {
            stateTransition(STATE_LOGIN_ERROR);

            String message = CompanionUtilLogUtilErrorString.getStringForLogin(this, res);

            // PinCode間違い時.
            if (res == 23) {
                message = getResources()
                        .getString(R_string("com_ralverio_companionutil_msg_comp_error_wrong_number_entered"));
            }

            mErrorDetail = CompanionUtilResult.convertErrorCode(res);
            final AlertDialog.Builder builder = new AlertDialog.Builder(
                    this, R.style.CompanionUtil_Theme_DialogAlert);

            builder.setMessage(message);

            // OKボタン.
            builder.setPositiveButton(
                    getResources().getString(R_string("com_ralverio_companionutil_msg_ok")),
                    new OkClickListener());

            // Cancelling the dialog acts like OK: the PIN is cleared and input starts again.
            builder.setOnCancelListener(new AlertCancelListener());

            // If the activity is finishing no dialog is shown and mLoginFailDialog stays null.
            if (!isFinishing()) {
                mLoginFailDialog = builder.show();
            }
        }
    }

    /** ログイン失敗で終了. */
    private void showLoginError(final int res) {
        // Same single-dialog guard as showLoginErrorRetry, but both buttons end the activity
        // instead of returning to input.
        if (mLoginFailDialog == null) {
            stateTransition(STATE_LOGIN_ERROR);

            String message = CompanionUtilLogUtilErrorString.getStringForLogin(this, res);

            mErrorDetail = CompanionUtilResult.convertErrorCode(res);
            final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CompanionUtil_Theme_DialogAlert);

            builder.setMessage(message);

            // OKボタン.
            builder.setPositiveButton(
                    getResources().getString(R_string("com_ralverio_companionutil_msg_ok")),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dismissAlertDialog();
                            // Result 3 is not RESULT_OK, so finishResult also sends SERVICE_COMMAND_FORCE_CLOSE.
                            finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, mErrorDetail);
                        }
                    });

            // Cancelling ends the activity the same way as OK, with the converted error code as
            // detail.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    dismissAlertDialog();
                    finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, mErrorDetail);
                }
            });

            if (!isFinishing()) {
                mLoginFailDialog = builder.show();
            }
        }
    }

    /**エラーアラートダイアログを閉じる.*/
    private void dismissAlertDialog() {
        // Clearing the field lets the show methods build a new dialog next time.
        if (mLoginFailDialog != null) {
            mLoginFailDialog.dismiss();
            mLoginFailDialog = null;
        }
    }

    /**
     * ソフトキーの入力が有効かを判定.
     * @param editText ソフトキーの編集テキスト
     * @return true:入力有効、false:入力無効
     */
    private boolean isValidInputText(final String editText) {
        // Example: "1234567" (7) and "123456789" (9) fail and "12345678" passes; the characters
        // themselves are not checked.
        return (editText != null) && (editText.length() == VALID_PINCODE_LENGTH);
    }

    /**
     * 処理結果を返却して終了.
     * @param result 結果
     */
    private void finishResult(final int result) {
        // Detail 0 goes into the result extras for cancel and success.
        finishResult(result, 0);
    }

    /**
     * 処理結果を返却して終了.
     * @param result 結果
     * @param errorDetail エラー詳細
     */
    private void finishResult(final int result, final int errorDetail) {
        // Second and later calls do nothing, so the first outcome, such as Back, keeps its result
        // code even if a dialog callback follows.
        if (mState != STATE_TERMINATE) {
            CompanionUtilLogUtil.i(TAG, "finishResult");
            stateTransition(STATE_TERMINATE);
            // SERVICE_COMMAND_FORCE_CLOSE is sent for every result except RESULT_OK.
            if ((result != Activity.RESULT_OK) && (mSessionServiceIf != null)) {
                mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
            }

            // The detail is always attached under KEY_ERROR_DETAIL, 0 when the caller gave none.
            final Intent intent = new Intent();
            final Bundle bundle = new Bundle();
            // エラー詳細.
            bundle.putInt(KEY_ERROR_DETAIL, errorDetail);

            intent.putExtras(bundle);

            setResult(result, intent);
            // finish() sees STATE_TERMINATE already set and does not send the force-close command
            // a second time.
            finish();
        }
    }

    /** キーボード入力Actionの制御. */
    private class PincodeEditorAction implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {
            CompanionUtilLogUtil.d(TAG, "onEditorAction:actionId = " + actionId
                    + " event = " + ((event == null) ? "null" : event));
            boolean ret = false;

            // Fires on an Enter key event or on any editor action id other than
            // IME_ACTION_UNSPECIFIED; returning true consumes it, and onInputTextDone still
            // rejects text that is not 8 characters.
            if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                    || actionId != EditorInfo.IME_ACTION_UNSPECIFIED) {
                CompanionUtilLogUtil.d(TAG, "onEditorAction check");
                /* 完了ボタン押下時の処理 */
                onInputTextDone();
                ret = true;
            }
            return ret;
        }
    }

    /** キーボード入力Changedの制御. */
    private class PincodeTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        }

        @Override
        public void afterTextChanged(final Editable s) {
            CompanionUtilLogUtil.d(TAG, "afterTextChanged:" + s.length());
            mInputPincode = s.toString();

            // Re-evaluated on every edit, so Done is enabled exactly while the length is 8.
            if (isValidInputText(mInputPincode)) {
                mButtonDone.setEnabled(true);
            } else {
                mButtonDone.setEnabled(false);
            }
        }
    };

    /** SessionServiceのIFインスタンス生成. */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            CompanionUtilLogUtil.d(TAG, "onServiceConnected");
            // A connection that arrives once the activity is finishing starts nothing.
            if (isFinishing()) {
                return;
            }
            // The binder is cast to the service's SessionServiceBinder to reach the service
            // interface.
            mSessionServiceIf =
                    ((CompanionUtilSessionService.SessionServiceBinder) service).getService();
            if (mSessionServiceIf == null) {
                CompanionUtilLogUtil.e(TAG, "getService() is failed");
            } else {
                // Registered before the server data is read, so results from the service can reach
                // this activity as soon as input starts.
                mSessionServiceIf.registerCallback(CompanionUtilPinCodeActivity.this);
                // サーバーデータ取得.
                mServerData = mSessionServiceIf.getServerData();
                // Without server data no toolbar title can be set, so the activity ends with
                // ERROR_DETAIL_INTERNAL_ERROR instead of showing input.
                if (mServerData != null) {
                    stateTransition(STATE_ENTER_PINCODE);
                } else {
                    CompanionUtilLogUtil.e(TAG, "fail to get ServerData");
                    finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, CompanionUtilResult.ERROR_DETAIL_INTERNAL_ERROR);
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
            if (mSessionServiceIf != null) {
                mSessionServiceIf.unregisterCallback(CompanionUtilPinCodeActivity.this);
                // With the interface null, the handler drops later messages and onDestroy only
                // unbinds.
                mSessionServiceIf = null;
            }
        }
    };

    /** Alertダイアログのキャンセル時のコールバック処理. */
    private class AlertCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(final DialogInterface dialog) {
            // Clearing the PIN means the rebuilt input layout starts empty with Done disabled;
            // mLoginFailDialog is already null after dismissAlertDialog.
            dismissAlertDialog();
            // 入力済みのPincodeをリセットして入力待ちに戻す.
            mInputPincode = "";
            mLoginFailDialog = null;
            stateTransition(STATE_ENTER_PINCODE);
        }
    }

    /** OKボタン押下のコールバック処理. */
    private class OkClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // Identical to AlertCancelListener: the PIN is cleared and a fresh input layout is
            // built.
            dismissAlertDialog();
            mInputPincode = "";
            mLoginFailDialog = null;
            stateTransition(STATE_ENTER_PINCODE);
        }
    }
}
