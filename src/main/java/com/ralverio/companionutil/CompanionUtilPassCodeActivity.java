/*
 * Collects a four-digit passcode in four single-character boxes, sends it to a bound session
 * service as a login retry, and returns the outcome to the caller through setResult. onCreate
 * binds the service, and the connection callback fetches server data and builds the entry screen.
 * Each box's watcher stores its digit in mInputChars and masks the box; once all four slots hold
 * digits, requestLogin switches to the progress screen, arms a timeout and issues the login
 * command. Service callbacks and the timeout all reach onLoginResult through MyHandler on the main
 * thread, and that method retries, succeeds or fails. mState gates every step, and finishResult or
 * finish moves it to STATE_TERMINATE exactly once, force-closing the session for any result other
 * than RESULT_OK.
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
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class CompanionUtilPassCodeActivity extends CompanionUtilBaseActivity implements ICompanionUtilSessionServiceCallback {
    /**
     * Extra key under which the result Intent carries an int error detail; cancel and success put
     * 0 there.
     */
    static final String KEY_ERROR_DETAIL = "errorDetail";

    // INPUT
    private static final String TAG = CompanionUtilPassCodeActivity.class.getSimpleName();
    private TextView mInstructionView;
    private TextView mInstructionWarningView;

    // INPUT PROCESSING
    private EditText mEditText1;
    private EditText mEditText2;
    private EditText mEditText3;
    private EditText mEditText4;

    /**
     * One slot per box; a zero char marks an empty slot. The array outlives layout rebuilds, so
     * typed digits can be put back after a configuration change.
     */
    char[] mInputChars = new char[4];

    /**
     * Compared against String.length(), which is widened to float, so only a length of exactly 4
     * passes.
     */
    private static final float VALID_PASSCODE_LENGTH = 4.0f;

    // CONTROL / COMMUNICATION
    private static final int MSG_RESULT_LOGIN = 1;
    private static final int MSG_LOGIN_TIMER = 2;
    private static final int MSG_SOCKET_CLOSE = 3;
    private static final int MSG_LAYOUT_UPDATE = 4;

    /**
     * Milliseconds, so 60000: how long requestLogin waits for a result before a timeout is
     * synthesized.
     */
    private static final int LOGIN_TIMEOUT = 60 * 1000;
    private ICompanionUtilSessionService mSessionServiceIf = null;
    /**
     * Result of bindService; onDestroy unbinds only when this is true.
     */
    private boolean mBound = false;

    // ALERT DIALOG
    private AlertDialog mLoginFailDialog;

    /**
     * Set after a retryable failure so the entry screen shows the warning text in place of the
     * instruction; the first later keystroke clears it through updateWarning.
     */
    boolean mFailRetry = false;
    private int mErrorDetail;
    private CompanionUtilServerData mServerData = null;

    // STATE
    private int mState = -1;
    protected static final int STATE_ENTER_PASSCODE = 0;
    protected static final int STATE_LOGIN_PROCESSING = 1;
    protected static final int STATE_LOGIN_ERROR = 2;
    protected static final int STATE_TERMINATE = 3;

    // PROGRESS VIEW
    protected CompanionUtilProgressHorizontalView mProgressView;

    /**
     * Every service result, the login timer and layout refreshes go through this handler, so they
     * run one at a time on the main thread.
     */
    private final MyHandler mHandler = new MyHandler(this);
    private boolean mHasFocus = false;

    private static class MyHandler extends Handler {
        // memory leak counter measures
        private final WeakReference<CompanionUtilPassCodeActivity> mActivity;

        public MyHandler(CompanionUtilPassCodeActivity activity) {
            mActivity = new WeakReference<CompanionUtilPassCodeActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CompanionUtilLogUtil.i(TAG, "what[" + msg.what + "]");

            final CompanionUtilPassCodeActivity activity = mActivity.get();
            // Messages that arrive after the activity is gone, is finishing, or has lost its
            // service interface are dropped, so a late result or timeout cannot touch views or the
            // session.
            if (activity == null || activity.isFinishing() || activity.mSessionServiceIf == null) {
                return;
            }

            switch (msg.what) {
                case MSG_RESULT_LOGIN:
                    activity.onLoginResult(msg.obj);
                    break;

                case MSG_LOGIN_TIMER:
                    activity.onLoginTimeout();
                    break;

                case MSG_SOCKET_CLOSE:
                    activity.onSocketDisconnected();
                    break;

                case MSG_LAYOUT_UPDATE:
                    // The payload is the state that was current when the message was posted. The
                    // rebuild runs only if that state still holds, so a transition made in between
                    // wins.
                    int state = (Integer) msg.obj;
                    if (activity.mState == state) {
                        activity.stateTransition(state);
                    }
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No content view is set here; the first layout is applied only when the service connects
        // and stateTransition(STATE_ENTER_PASSCODE) runs.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // SetTheme FullScreenDialog for Status bar color
        this.setStatusBarFullScreenDialogColor();

        CompanionUtilStoreApplicationInfo appInfo = CompanionUtilStoreApplicationInfo.getInstance();
        int info = appInfo.getInfo();
        // When the low four bits of info are zero, login failures later finish at once with the
        // converted result code instead of showing a dialog.
        if ((info & 0xf) == 0) {
            mIsSystemCompanion = true;
        } else {
            mIsSystemCompanion = false;
        }

        // Bind Service for SessionService
        Intent intent = new Intent(this, CompanionUtilSessionService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. The outcome arrives later in
        // mConnection.
        mBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Only the entry screen is rebuilt, reloading the layout for the new configuration and
        // putting typed digits back from mInputChars. Removing any pending update first means
        // rapid changes cause a single rebuild.
        if (mState == STATE_ENTER_PASSCODE) {
            Message message = mHandler.obtainMessage();
            message.what = MSG_LAYOUT_UPDATE;
            message.obj = STATE_ENTER_PASSCODE;
            mHandler.removeMessages(MSG_LAYOUT_UPDATE);
            mHandler.sendMessage(message);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mHasFocus = hasFocus;

        // Show KeyboardInput
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (mHasFocus && mState == STATE_ENTER_PASSCODE) {
                    showSoftInput();
                }
            }
        };
        Message message = Message.obtain(handler, runnable);
        handler.sendMessage(message);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard only while the boxes are on screen; other states have already hidden
        // it.
        if (mState == STATE_ENTER_PASSCODE) {
            hideSoftInput();
        }
        // The timer is removed only when finishing. A plain pause leaves it running, so a login
        // can still time out while the activity is in the background.
        if (isFinishing()) {
            mHandler.removeMessages(MSG_LOGIN_TIMER);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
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
        // Teardown order: stop the progress animation, detach the callback before dropping the
        // interface, unbind, then clear every queued message type so nothing posted earlier runs
        // against a destroyed activity.
        super.onDestroy();

        if (mProgressView != null) {
            mProgressView.onDestroy();
        }

        // unregister SessionService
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

        // Remove Handler Message Queue
        mHandler.removeMessages(MSG_RESULT_LOGIN);
        mHandler.removeMessages(MSG_LOGIN_TIMER);
        mHandler.removeMessages(MSG_SOCKET_CLOSE);
        mHandler.removeMessages(MSG_LAYOUT_UPDATE);
    }

    /**
     * The toolbar navigation listeners call this with null; v is not read.
     */
    public void onButtonCancelClick(View v) {
        CompanionUtilLogUtil.d(TAG, "onButtonCancelClick");
        finishResult(Activity.RESULT_CANCELED);
    }

    public void onClickPasscodeArea(View v) {
        CompanionUtilLogUtil.d(TAG, "onClickPasscodeArea");
        showSoftInput();
    }

    /**
     * Only the entry and processing states change the layout. Going back to entry destroys the
     * progress view of the processing layout. Going to processing looks up the progress view in
     * the newly set layout; a null result leaves mProgressView null, and later calls skip it.
     */
    protected void setMyContentView(int state) {
        if (state == STATE_ENTER_PASSCODE) {
            setContentView(R_layout("companionutil_layout_activity_passcode_input"));
            if (mProgressView != null) {
                mProgressView.onDestroy();
                mProgressView = null;
            }
        } else if (state == STATE_LOGIN_PROCESSING) {
            setContentView(R_layout("companionutil_layout_activity_passcode_processing"));
            mProgressView = (CompanionUtilProgressHorizontalView) findViewById(R_id("com_ralverio_companionutil_id_login_processing_loading_image"));
        }
    }

    /**
     * mState is updated before the switch, so handlers and helpers called from inside already see
     * the new state. oldState is kept only to decide whether the keyboard must be hidden on the
     * way to error or terminate.
     */
    private void stateTransition(int newState) {
        int oldState = mState;
        mState = newState;

        switch (mState) {
            case STATE_ENTER_PASSCODE: {
                setMyContentView(newState);
                final Toolbar toolbar = (Toolbar) findViewById(R_id("com_ralverio_companionutil_toolbar"));
                if (toolbar != null) {
                    setSupportActionBar(toolbar);
                    // mServerData is set in onServiceConnected before the first entry transition,
                    // which runs only when it is non-null.
                    toolbar.setTitle(mServerData.getName());
                    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onButtonCancelClick(null);
                        }
                    });
                }

                mEditText1 = (EditText) findViewById(R_id("com_ralverio_companionutil_id_passcode_edit_text1"));
                mEditText2 = (EditText) findViewById(R_id("com_ralverio_companionutil_id_passcode_edit_text2"));
                mEditText3 = (EditText) findViewById(R_id("com_ralverio_companionutil_id_passcode_edit_text3"));
                mEditText4 = (EditText) findViewById(R_id("com_ralverio_companionutil_id_passcode_edit_text4"));
                mInstructionView = (TextView) findViewById(R_id("com_ralverio_companionutil_id_passcode_instruction"));
                mInstructionWarningView = (TextView) findViewById(R_id("com_ralverio_companionutil_id_passcode_warning"));

                // Each watcher knows its 1-based index, for its mInputChars slot and asterisk
                // view, and the box that takes focus after a digit is typed; the fourth has none.
                mEditText1.addTextChangedListener(new PasscodeTextWatcher(1, mEditText1, mEditText2));
                mEditText2.addTextChangedListener(new PasscodeTextWatcher(2, mEditText2, mEditText3));
                mEditText3.addTextChangedListener(new PasscodeTextWatcher(3, mEditText3, mEditText4));
                mEditText4.addTextChangedListener(new PasscodeTextWatcher(4, mEditText4, null));
                // Key listeners are wired the other way: each gets the box before it, which a
                // delete key press clears and focuses. The first box has none.
                mEditText1.setOnKeyListener(new PasscodeOnKeyListener(mEditText1, null));
                mEditText2.setOnKeyListener(new PasscodeOnKeyListener(mEditText2, mEditText1));
                mEditText3.setOnKeyListener(new PasscodeOnKeyListener(mEditText3, mEditText2));
                mEditText4.setOnKeyListener(new PasscodeOnKeyListener(mEditText4, mEditText3));

                if (mFailRetry) {
                    mInstructionView.setVisibility(View.GONE);
                    mInstructionWarningView.setVisibility(View.VISIBLE);
                } else {
                    mInstructionView.setVisibility(View.VISIBLE);
                    mInstructionWarningView.setVisibility(View.GONE);
                }

                // Focus starts in box 1. Each restored digit below runs that box's watcher, which
                // re-masks it and moves focus on; with two stored digits, focus ends in box 3. A
                // partial restore never starts a login because the empty slots fail validation.
                mEditText1.requestFocus();

                if (mInputChars[0] != 0) {
                    mEditText1.setText(String.valueOf(mInputChars[0]));
                }
                if (mInputChars[1] != 0) {
                    mEditText2.setText(String.valueOf(mInputChars[1]));
                }
                if (mInputChars[2] != 0) {
                    mEditText3.setText(String.valueOf(mInputChars[2]));
                }
                if (mInputChars[3] != 0) {
                    mEditText4.setText(String.valueOf(mInputChars[3]));
                }

                showSoftInput();
                break;
            }

            case STATE_LOGIN_PROCESSING:
                // The keyboard is hidden before the layout is swapped, while the entry boxes are
                // still attached and their window token is usable.
                hideSoftInput();
                setMyContentView(newState);
                final Toolbar toolbar2 = (Toolbar) findViewById(R_id("com_ralverio_companionutil_toolbar"));
                if (toolbar2 != null) {
                    setSupportActionBar(toolbar2);
                    toolbar2.setTitle(mServerData.getName());
                    toolbar2.setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onButtonCancelClick(null);
                        }
                    });
                }
                // Restarts the progress animation from its initial state each time processing is
                // entered.
                if (mProgressView != null) {
                    mProgressView.initialize();
                    mProgressView.setVisibility(View.VISIBLE);
                    mProgressView.onStart();
                }
                break;

            case STATE_LOGIN_ERROR:
            case STATE_TERMINATE:
                if (mProgressView != null) {
                    mProgressView.onDestroy();
                    mProgressView = null;
                }
                if (oldState == STATE_ENTER_PASSCODE) {
                    hideSoftInput();
                }
                break;

            default:
                // Any unknown state is coerced to STATE_TERMINATE, with no view changes.
                mState = STATE_TERMINATE;
                break;
        }
    }

    private void showSoftInput() {
        // The four fields are null until the entry layout has been built once, so calls from focus
        // or click events before that do nothing.
        if (mEditText1 == null || mEditText2 == null || mEditText3 == null || mEditText4 == null) {
            return;
        }

        // The keyboard is aimed at whichever box holds focus, or at box 1 when none does.
        EditText target = null;
        if (mEditText1.isFocused()) {
            target = mEditText1;
        } else if (mEditText2.isFocused()) {
            target = mEditText2;
        } else if (mEditText3.isFocused()) {
            target = mEditText3;
        } else if (mEditText4.isFocused()) {
            target = mEditText4;
        } else {
            target = mEditText1;
        }

        InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(target, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Uses the same focused-box choice as showSoftInput, so the window token comes from a box that
     * is currently attached.
     */
    private void hideSoftInput() {
        if (mEditText1 == null || mEditText2 == null || mEditText3 == null || mEditText4 == null) {
            return;
        }

        EditText target = null;
        if (mEditText1.isFocused()) {
            target = mEditText1;
        } else if (mEditText2.isFocused()) {
            target = mEditText2;
        } else if (mEditText3.isFocused()) {
            target = mEditText3;
        } else if (mEditText4.isFocused()) {
            target = mEditText4;
        } else {
            target = mEditText1;
        }

        InputMethodManager imm =
                (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
    }

    private class PasscodeTextWatcher implements TextWatcher {
        int mIndex;
        EditText mOwnEditText;
        EditText mNextEditText;

        /**
         * setText("*") below fires afterTextChanged again at once for the same box. This flag
         * makes that nested call only reset itself, so the mask is not stored as the digit.
         */
        boolean mSkipOnTextChangedTrig = false;

        public PasscodeTextWatcher(int index, EditText ownEditText, EditText nextEditText) {
            mIndex = index;
            mOwnEditText = ownEditText;
            mNextEditText = nextEditText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            CompanionUtilLogUtil.d(TAG, "afterTextChanged:" + s.length());

            if (mSkipOnTextChangedTrig) {
                mSkipOnTextChangedTrig = false;

            } else {
                updateWarning();

                // The asterisk view is found by name from the index; box 3 resolves the id ending
                // in asterisk3.
                int asteriskId = getResources().getIdentifier("com_ralverio_companionutil_id_passcode_asterisk" + mIndex, "id", getPackageName());
                ImageView asterisk = (ImageView) findViewById(asteriskId);

                // Empty text means the box was cleared, for example by the delete key handler, so
                // the slot goes back to zero and the asterisk is hidden.
                if (s.length() == 0) {
                    mInputChars[mIndex-1] = 0;
                    asterisk.setVisibility(View.INVISIBLE);
                } else {
                    // Only the first character is kept as the digit. The box then shows a single
                    // mask character with the cursor after it.
                    mInputChars[mIndex-1] = s.charAt(0);
                    mSkipOnTextChangedTrig = true;
                    mOwnEditText.setText("*");
                    asterisk.setVisibility(View.VISIBLE);
                    mOwnEditText.setSelection(1);

                    if (mNextEditText != null) {
                        mNextEditText.requestFocus();
                    }

                    // Runs on every stored character, not just in the last box; the check in
                    // onInputTextDone decides whether all four slots are now complete.
                    onInputTextDone();
                }
            }
        }
    }

    /**
     * Called on each real keystroke; it changes the views only on the first keystroke after a
     * retryable failure, swapping the warning back to the normal instruction.
     */
    private void updateWarning() {
        if (mFailRetry) {
            mFailRetry = false;
            mInstructionView.setVisibility(View.VISIBLE);
            mInstructionWarningView.setVisibility(View.GONE);
        }
    }

    private static class PasscodeOnKeyListener implements View.OnKeyListener {
        EditText mOwnEditText;
        EditText mNextEditText;
        public PasscodeOnKeyListener(EditText ownEditText, EditText nextEditText) {
            mOwnEditText = ownEditText;
            mNextEditText = nextEditText;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            switch(keyCode) {
                case KeyEvent.KEYCODE_DEL:
                    // Acts on key release, once the delete itself has been handled. Clearing the
                    // other box runs its watcher, which zeroes that slot. Returning false leaves
                    // the event to default handling.
                    if (event.getAction() == KeyEvent.ACTION_UP && mOwnEditText.isFocused() && mNextEditText != null) {
                        mNextEditText.setText("");
                        mNextEditText.requestFocus();
                    }
                    return false;

                // Arrow keys are consumed so the cursor cannot move inside or between the boxes.
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    return true;

                default:
                    return false;
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        // Back is acted on at key down and consumed, cancelling the whole login with
        // RESULT_CANCELED. Every other event, including the matching key up, goes to the default
        // dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    finishResult(Activity.RESULT_CANCELED);
                    result = true;
                    break;
            }
        }

        if (result != true) {
            result = super.dispatchKeyEvent(event);
        }

        return result;

    }

    /*-----------------------------------------------------------------------------------------
     * ServiceCallback
     *-----------------------------------------------------------------------------------------*/
    @Override
    public void onResultReady(int cmdId, Object dataObject) {
        CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + cmdId + "]");
        Message msg = mHandler.obtainMessage();
        // Only CALLBACK_RESULT_LOGIN and CALLBACK_RESULT_SOCKET_CLOSE are handled; others are
        // ignored. Both are passed through mHandler so that views are touched on the thread that
        // created it.
        switch(cmdId) {
            case CompanionUtilSessionService.CALLBACK_RESULT_LOGIN:
                msg.what = MSG_RESULT_LOGIN;
                msg.obj = dataObject;
                mHandler.sendMessage(msg);
                break;
            case CompanionUtilSessionService.CALLBACK_RESULT_SOCKET_CLOSE:
                msg.what = MSG_SOCKET_CLOSE;
                msg.obj = dataObject;
                mHandler.sendMessage(msg);
                break;
        }
    }

    /*-----------------------------------------------------------------------------------------
     * input process
     *-----------------------------------------------------------------------------------------*/
    private void onInputTextDone() {

        // Input that arrives outside the entry state, for example while restoring text during a
        // rebuild in another state, does not start a login.
        if (mState == STATE_ENTER_PASSCODE) {
            // Empty slots become NUL characters, so {'1','2',0,0} gives a four-character string
            // that fails the digit check below.
            String inputText = new String(mInputChars);

            // Invalid text
            if (!isValidInputText(inputText)) {
                return;
            }

            // send login to serer
            requestLogin(inputText);
        }
    }

    private void onLoginResult(Object dataObject) {
        CompanionUtilPacketLoginResult result = (CompanionUtilPacketLoginResult)dataObject;
        int resultCode = result.getResult();

        // After termination every result is ignored.
        if (mState == STATE_TERMINATE) {
            return;
        }
        // 2051: disconnected / timed out
        if (mState != STATE_LOGIN_PROCESSING && resultCode != 2051) {
            return;
        }

        // Any accepted result, real or synthesized, stops the pending timeout so it cannot report
        // a second outcome.
        mHandler.removeMessages(MSG_LOGIN_TIMER);

        switch (resultCode) {
            // This code sends the user back to entry with cleared digits and the warning shown,
            // with no dialog and no session close.
            case 24:
                showLoginErrorRetry(resultCode);
                break;

            case 0:
                // Success finishes with RESULT_OK, and finishResult then skips the force-close
                // command.
                finishResult(Activity.RESULT_OK);
                break;

            default:
                // The system-companion path finishes at once, the dialog path after the dialog;
                // both pass the converted code as detail.
                if (mIsSystemCompanion) {
                    mErrorDetail = CompanionUtilResult.convertErrorCode(resultCode);
                    finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, mErrorDetail);
                } else {
                    showLoginError(resultCode);
                }
                break;
        }
    }

    /**
     * A timeout is reported as a synthesized 2051 result, so it takes the same path as a
     * disconnect.
     */
    private void onLoginTimeout() {
        CompanionUtilPacketLoginResult result = new CompanionUtilPacketLoginResult(2051, 0);
        onLoginResult(result);
    }

    /**
     * A socket close uses the same synthesized result. Because 2051 passes the state check in
     * onLoginResult, a close while the boxes are still on screen also ends the login.
     */
    private void onSocketDisconnected() {
        CompanionUtilPacketLoginResult result = new CompanionUtilPacketLoginResult(2051, 0);
        onLoginResult(result);
    }

    private void requestLogin(String inputText) {
        //send login to serer
        stateTransition(STATE_LOGIN_PROCESSING);
        CompanionUtilStoreAccount account = CompanionUtilStoreAccount.getInstance();
        // The pin code is cleared and the passcode stored in the shared account object before the
        // retry command, so the login uses the new passcode.
        account.setPinCode("");
        account.setPassCode(inputText);

        mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_RETRY_LOGIN, null);
        // Arms the timeout that onLoginResult cancels once any result arrives.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LOGIN_TIMER), LOGIN_TIMEOUT);
    }

    private void showLoginErrorRetry(int resultCode) {
        mFailRetry = true;
        // A fresh zeroed array means the rebuild restores no digits and every slot must be typed
        // again.
        mInputChars = new char[4];
        stateTransition(STATE_ENTER_PASSCODE);
    }

    private void showLoginError(int resultCode) {
        // A second failure while the dialog is up, such as a socket close after a server error,
        // does nothing.
        if (mLoginFailDialog == null) {
            stateTransition(CompanionUtilPassCodeActivity.STATE_LOGIN_ERROR);

            // show Error Message
            String msg = CompanionUtilLogUtilErrorString.getStringForLogin(CompanionUtilPassCodeActivity.this, resultCode);
            // Computed once here and read by both dialog listeners, so either way of dismissing
            // reports the same detail.
            mErrorDetail = CompanionUtilResult.convertErrorCode(resultCode);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CompanionUtilPassCodeActivity.this, R.style.CompanionUtil_Theme_DialogAlert);
            dialogBuilder.setMessage(msg);
            dialogBuilder.setPositiveButton(getResources().getString(R_string("com_ralverio_companionutil_msg_ok")), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mLoginFailDialog != null) {
                        mLoginFailDialog.dismiss();
                        mLoginFailDialog = null;
                    }
                    finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, mErrorDetail);
                }
            });
            dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mLoginFailDialog != null) {
                        mLoginFailDialog.dismiss();
                        mLoginFailDialog = null;
                    }
                    finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, mErrorDetail);
                }
            });
            // When the activity is already finishing no dialog is created, and mLoginFailDialog
            // stays null.
            if (!isFinishing()) {
                mLoginFailDialog = dialogBuilder.show();
            }
        }
    }

    private boolean isValidInputText(String text) {
        boolean result = false;

        if (text == null) return false;

        // The pattern accepts only ASCII digits 0 through 9, and with the length check exactly
        // four of them; for example "0427" passes, while "042" and "04a7" fail.
        if (text.matches("^[\\u0030-\\u0039]+$") && (text.length() == VALID_PASSCODE_LENGTH)) {
            result = true;
        }

        return result;
    }

    /*-----------------------------------------------------------------------------------------
     * finish
     *-----------------------------------------------------------------------------------------*/
    private void finishResult(int resultCode) {
        // Used for cancel and success, whose error detail is always 0.
        finishResult(resultCode, 0);
    }

    /**
     * Sets the result before calling finish, so the caller receives resultCode with errorDetail
     * under KEY_ERROR_DETAIL.
     */
    private void finishResult(int resultCode, int errorDetail) {
        // Repeated calls do nothing. Setting STATE_TERMINATE before finish() also keeps the finish
        // override from sending SERVICE_COMMAND_FORCE_CLOSE a second time.
        if (mState == STATE_TERMINATE) {
            return;
        }

        CompanionUtilLogUtil.i(TAG, "finishResult");
        stateTransition(STATE_TERMINATE);
        // SERVICE_COMMAND_FORCE_CLOSE is sent only for results other than RESULT_OK.
        if (resultCode != Activity.RESULT_OK && mSessionServiceIf != null) {
            mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
        }

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_ERROR_DETAIL, errorDetail);
        intent.putExtras(bundle);
        setResult(resultCode, intent);
        finish();
    }

    @Override
    public void finish() {
        // Covers finish calls that do not come through finishResult: the session is still
        // force-closed, and only once, because STATE_TERMINATE is set first.
        if (mState != STATE_TERMINATE) {
            stateTransition(STATE_TERMINATE);

            if (mSessionServiceIf!=null) {
                mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
            }
        }
        super.finish();
    }

    /*-----------------------------------------------------------------------------------------
     * ServiceConnection
     *-----------------------------------------------------------------------------------------*/
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            CompanionUtilLogUtil.d(TAG, "onServiceConnected");
            // A connection that arrives once the activity is finishing starts nothing.
            if (isFinishing()) {
                return;
            }

            // Assumes the binder is the service's own SessionServiceBinder, so it must be bound in
            // the same process.
            mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder) service).getService();

            if (mSessionServiceIf == null) {
                CompanionUtilLogUtil.e(TAG, "getService() is failed");

            } else {
                // The callback is registered before the server data is read, so a result sent
                // after this point reaches onResultReady.
                mSessionServiceIf.registerCallback(CompanionUtilPassCodeActivity.this);

                mServerData = mSessionServiceIf.getServerData();
                if( mServerData != null ) {
                    // set Toolbar
                    stateTransition(STATE_ENTER_PASSCODE);
                } else {
                    CompanionUtilLogUtil.e(TAG, "fail to get ServerData");
                    // Without server data the entry screen cannot be titled, so the activity ends
                    // at once with an internal-error detail.
                    finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, CompanionUtilResult.ERROR_DETAIL_INTERNAL_ERROR);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
            // Dropping the interface makes MyHandler ignore every later message, and finishResult
            // then sends no force-close command.
            if (mSessionServiceIf != null) {
                mSessionServiceIf.unregisterCallback(CompanionUtilPassCodeActivity.this);
                mSessionServiceIf = null;
            }
        }
    };

    /**
     * Set in onCreate from the stored application info before the service is bound. It decides in
     * onLoginResult whether a non-retryable failure ends at once or through a dialog.
     */
    private boolean mIsSystemCompanion = false;
}
