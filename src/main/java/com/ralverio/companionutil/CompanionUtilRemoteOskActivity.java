package com.ralverio.companionutil;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Remote on-screen keyboard: types into the keyboard the console has open. Started by
 * CompanionUtilManager.openRemoteOsk with the "mode" extra, and returns a CompanionUtilRemoteOskData
 * under "RemoteOskData" (error -1 when the user is done, 0 on cancel, 3 without a session).
 */
public class CompanionUtilRemoteOskActivity extends CompanionUtilBaseActivity
        implements ICompanionUtilSessionServiceCallback {
    private static final String TAG = CompanionUtilRemoteOskActivity.class.getSimpleName();

    /** key of the result data */
    static final String KEY_REMOTE_OSK_DATA = "RemoteOskData";
    /** key of the open mode */
    static final String KEY_MODE = "mode";

    private static final int MSG_RESULT_START = 1;
    private static final int MSG_RESULT_CHANGE_STRING = 2;
    private static final int MSG_RESULT_CONTROL = 3;
    private static final int MSG_OSK_STATUS_UPDATED = 4;
    private static final int MSG_SOCKET_CLOSE = 5;

    /** REMOTE_OSK_MODE_NONE or REMOTE_OSK_MODE_AUTO_CLOSE */
    private int mMode;
    private ICompanionUtilSessionService mSessionServiceIf = null;
    private boolean mBound = false;
    private EditText mEditText;
    /** true while the console's keyboard is open for this screen (after its start result) */
    private boolean mOskOpened = false;
    /** true while the console's text is written into the field, so it is not sent back */
    private boolean mApplyingServerText = false;
    /** true once a result is set */
    private boolean mTerminated = false;
    private final MyHandler mHandler = new MyHandler(this);

    /**
     * Session results arrive on the session's threads; the handler runs them on the main thread.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<CompanionUtilRemoteOskActivity> mActivity;

        MyHandler(CompanionUtilRemoteOskActivity activity) {
            mActivity = new WeakReference<CompanionUtilRemoteOskActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CompanionUtilRemoteOskActivity activity = mActivity.get();
            if (activity == null || activity.isFinishing() || activity.mTerminated) {
                return;
            }
            switch (msg.what) {
                case MSG_RESULT_START:
                    activity.onOskStarted((CompanionUtilPacketOSKStartResult) msg.obj);
                    break;
                case MSG_RESULT_CHANGE_STRING:
                    activity.setServerText(((CompanionUtilPacketOSKChangeStrings) msg.obj).getString());
                    break;
                case MSG_RESULT_CONTROL:
                    activity.onServerOskClosed();
                    break;
                case MSG_OSK_STATUS_UPDATED:
                    if (!(Boolean) msg.obj) {
                        activity.onServerOskClosed();
                    }
                    break;
                case MSG_SOCKET_CLOSE:
                    activity.finishResult(CompanionUtilResult.ERROR_SESSION_FAILED);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor();
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mMode = getIntent().getIntExtra(KEY_MODE, CompanionUtilManager.REMOTE_OSK_MODE_NONE);

        setContentView(R_layout("companionutil_layout_activity_remote_osk"));
        mEditText = (EditText) findViewById(R_id("com_ralverio_companionutil_id_remote_osk_edit_text"));
        // Editable only once the console's keyboard is open.
        mEditText.setEnabled(false);
        mEditText.addTextChangedListener(new OskTextWatcher());
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    onButtonDoneClick(v);
                    return true;
                }
                return false;
            }
        });
        Button done = (Button) findViewById(R_id("com_ralverio_companionutil_id_remote_osk_done_button"));
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonDoneClick(v);
            }
        });
        Button cancel = (Button) findViewById(R_id("com_ralverio_companionutil_id_remote_osk_cancel_button"));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonCancelClick(v);
            }
        });

        Intent intent = new Intent(this, CompanionUtilSessionService.class);
        mBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            onButtonCancelClick(null);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        if (!mTerminated) {
            setClientOskStatus(false);
        }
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
    }

    /** Done: closes the console's keyboard and returns the text. */
    public void onButtonDoneClick(View view) {
        closeOsk(CompanionUtilPacketOSKControl.OPTION_RETURN);
        finishResult(Activity.RESULT_OK);
    }

    /** Cancel (button or back key): closes the console's keyboard and returns RESULT_CANCELED. */
    public void onButtonCancelClick(View view) {
        closeOsk(CompanionUtilPacketOSKControl.OPTION_CLOSE);
        finishResult(Activity.RESULT_CANCELED);
    }

    @Override
    public void onResultReady(int command, Object result) {
        CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + command + "]");
        switch (command) {
            case CompanionUtilSessionService.CALLBACK_RESULT_OSK_INIT_STRING:
                mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_START, result));
                break;
            case CompanionUtilSessionService.CALLBACK_RESULT_OSK_CHANGE_STRING:
                mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_CHANGE_STRING, result));
                break;
            case CompanionUtilSessionService.CALLBACK_RESULT_OSK_CONTROL:
                mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_CONTROL, result));
                break;
            case CompanionUtilSessionService.CALLBACK_RESULT_OSK_STATUS_UPDATED:
                mHandler.sendMessage(mHandler.obtainMessage(MSG_OSK_STATUS_UPDATED, result));
                break;
            case CompanionUtilSessionService.CALLBACK_RESULT_SOCKET_CLOSE:
                mHandler.sendMessage(mHandler.obtainMessage(MSG_SOCKET_CLOSE, result));
                break;
            default:
                break;
        }
    }

    /**
     * The console handed its keyboard over (result 0): its text goes into the field, which becomes
     * editable up to the keyboard's maximum length. Otherwise the screen ends with error 3.
     */
    private void onOskStarted(CompanionUtilPacketOSKStartResult packet) {
        if (packet.getResult() != 0) {
            finishResult(CompanionUtilResult.ERROR_SESSION_FAILED);
            return;
        }
        mOskOpened = true;
        if (packet.getMaxLength() > 0) {
            mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(packet.getMaxLength())});
        }
        setServerText(packet.getString());
        mEditText.setEnabled(true);
        mEditText.requestFocus();
    }

    /** The console closed its keyboard; in REMOTE_OSK_MODE_AUTO_CLOSE this screen closes too. */
    private void onServerOskClosed() {
        mOskOpened = false;
        if (mMode == CompanionUtilManager.REMOTE_OSK_MODE_AUTO_CLOSE) {
            finishResult(Activity.RESULT_OK);
        }
    }

    private void setServerText(String text) {
        mApplyingServerText = true;
        mEditText.setText(text);
        mEditText.setSelection(mEditText.getText().length());
        mApplyingServerText = false;
    }

    private void closeOsk(int option) {
        if (mOskOpened && mSessionServiceIf != null) {
            mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_OSK_CONTROL, new CompanionUtilPacketOSKControl(option));
        }
        mOskOpened = false;
    }

    /** The status processor reports this flag to the console; SERVICE_COMMAND_SEND_CLIENT_STATUS sends it at once. */
    private void setClientOskStatus(boolean open) {
        CompanionUtilStoreOskStatus.getInstance().setClientStatus(open);
        if (mSessionServiceIf != null) {
            mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_SEND_CLIENT_STATUS, null);
        }
    }

    /**
     * Sets the result once and finishes. The text is returned unless the user cancelled.
     */
    private void finishResult(int resultCode) {
        if (mTerminated) {
            return;
        }
        mTerminated = true;
        setClientOskStatus(false);
        CompanionUtilRemoteOskData data = new CompanionUtilRemoteOskData();
        data.setError(resultCode);
        if (resultCode == Activity.RESULT_OK) {
            data.setText(mEditText.getText().toString());
        }
        Intent intent = new Intent();
        intent.putExtra(KEY_REMOTE_OSK_DATA, data);
        setResult(resultCode, intent);
        finish();
    }

    /** Sends every change the user makes while the console's keyboard is open. */
    private class OskTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!mApplyingServerText && mOskOpened && mSessionServiceIf != null) {
                mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_OSK_CHANGE_STRING, new CompanionUtilPacketOSKChangeStrings(s.toString()));
            }
        }
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            CompanionUtilLogUtil.d(TAG, "onServiceConnected");
            // A connection that arrives once the activity is finishing starts nothing.
            if (isFinishing()) {
                return;
            }
            mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder) service).getService();
            if (mSessionServiceIf == null) {
                CompanionUtilLogUtil.e(TAG, "getService() is failed");
                return;
            }
            mSessionServiceIf.registerCallback(CompanionUtilRemoteOskActivity.this);
            // SERVICE_COMMAND_SESSION_ALIVE answers an empty array when no console session is alive.
            if (new CompanionUtilStringArray(mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_SESSION_ALIVE, null)).isEmpty()) {
                finishResult(CompanionUtilResult.ERROR_SESSION_FAILED);
                return;
            }
            setClientOskStatus(true);
            mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_OSK_START, null);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
            if (mSessionServiceIf != null) {
                mSessionServiceIf.unregisterCallback(CompanionUtilRemoteOskActivity.this);
                mSessionServiceIf = null;
            }
        }
    };
}
