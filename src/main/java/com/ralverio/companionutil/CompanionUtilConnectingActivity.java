package com.ralverio.companionutil;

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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 ****************************************************************************************************
 * @brief  CompanionUtilConnectingActivity
 ****************************************************************************************************
 */
public class CompanionUtilConnectingActivity extends CompanionUtilBaseActivity implements ICompanionUtilSessionServiceCallback {

	private static final String TAG = CompanionUtilConnectingActivity.class.getSimpleName();

	/** Arg key of startMode */
	static final String KEY_START_MODE = "start_mode";

	/** Arg key of ServerData */
	static final String KEY_SERVER_DATA = "ServerData";

	/** (Return val OK) Arg key of runningAppName */
	static final String KEY_RUNNING_APP_NAME = "runningAppName";

	/** (Return val OK) Arg key of connectableGameNpTitleId */
	static final String KEY_CONNECTABLE_NP_TITLE_ID = "connectableGameNpTitleId";

	/** Arg key of errorDetail */
	static final String KEY_ERROR_DETAIL = "errorDetail";

	private static final int MSG_RESULT_LOGIN = 1;
	private static final int MSG_RESULT_BOOT = 2;
	private static final int MSG_DISPLAY_TIMER = 3;
	private static final int MSG_DISCOVERY_TIMER = 4;
	private static final int MSG_GAME_BOOT_TIMER = 5;
	private static final int MSG_LOGIN_TIMER = 6;
	private static final int MSG_LOGIN_WAKEUP_TIMER = 7;
	private static final int MSG_ADD_SERVER = 8;
	private static final int MSG_CHANGE_SERVER = 9;

	/** Start mode (Login) */
	static final int MODE_LOGIN = 0;

	/** Start mode (Start game) */
	static final int MODE_START_GAME = 1;

	/** Start condition (Mode) */
	private int mMode;

	/** Start condition (Server data) */
	private CompanionUtilServerData mServerData = null;

	/** Progress View */
	private CompanionUtilProgressView mProgressView;

	/** Dialog (Login failed) */
	private AlertDialog mLoginFailDialog;

	/** Dialog (Game boot failed) */
	private AlertDialog mGameBootFailDialog;

	/** Dialog (Game boot confirm) */
	private AlertDialog mGameBootConfirmDialog;

	/** (Return val 3) errorDetail */
	private int mErrorDetail;

	/** Object of ICompanionUtilSessionService */
	private ICompanionUtilSessionService mSessionServiceIf;

	/** Whether the service bind made in onCreate() is still held */
	private boolean mBound = false;

	/** Resource ID of view (connectingStatusText) */
	private int mConnectingStatusTextId = -1;

	/** Resource ID of view (connectingProgressText) */
	private int mConnectingProgressTextId = -1;

	/** String of view (connectingNameText) */
	private String mConnectingNameText = "";

	/** Obstruction Dialog ID (during boot) */
	private int mObstructionDialogId = 0;

	/** Obstruction Title Name (during boot) */
	private String mObstructionTitleName = null;

	/** Obstruction Title Name2 (during boot) */
	private String mObstructionTitleName2 = null;

	/** Boot Title ID */
	private String mBootTitleId = null;

	/** Boot Title Name */
	private String mBootTitleName = null;

	/** Boot Title ID (Connectable) */
	private ArrayList<String> mTitleIdList = null;

	/** Obstruction type (during boot) */
	private int mObstructionType = 0;

	private int mState;
	private static final int STATE_DISCOVERY = 0;
	private static final int STATE_DISCOVERY_ERROR = 1;
	private static final int STATE_LOGIN = 2;
	private static final int STATE_LOGIN_PIN_PASS = 3;
	private static final int STATE_START_GAME = 4;
	private static final int STATE_START_GAME_DONE = 5;
	private static final int STATE_START_TERMINATE = -1;

	private static final int COMMAND_PINCODE = 0;
	private static final int COMMAND_PASSCODE = 1;

	/** Handler */
	private final MyHandler mHandler = new MyHandler(this);

	/**
	 * Static handler holding the activity only through a WeakReference, so delayed timer messages
	 * (up to 600000 ms for the game boot timer) do not keep a destroyed activity in memory.
	 */
	private static class MyHandler extends Handler {

		private final WeakReference<CompanionUtilConnectingActivity> mActivity;

		public MyHandler(CompanionUtilConnectingActivity activity) {
			mActivity = new WeakReference<CompanionUtilConnectingActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			CompanionUtilLogUtil.i(TAG, "what[" + msg.what + "]");

			CompanionUtilConnectingActivity activity = mActivity.get();

			// Messages that arrive after the activity is gone or finishing are dropped.
			if (null == activity || activity.isFinishing()) {
				return;
			}

			// Once finishResult() or finish() has run, no queued result or timer may restart the
			// flow.
			if (STATE_START_TERMINATE == activity.mState) {
				return;
			}

			switch (msg.what) {
				case MSG_RESULT_LOGIN:

					activity.loginHandler(msg.obj);
					break;
				case MSG_RESULT_BOOT:

					activity.startGameHandler(msg.obj);
					break;
				case MSG_DISPLAY_TIMER:

					// The start message stays up for DISPLAY_TIME (2000 ms). Whichever comes last,
					// this timer or a successful boot result, finishes with RESULT_OK. See
					// startGameHandler().
					if (STATE_START_GAME_DONE == activity.mState) {
						activity.finishResult(RESULT_OK);
					}
					break;
				case MSG_DISCOVERY_TIMER:

					activity.discoveryHandler(msg.what);
					break;
				case MSG_GAME_BOOT_TIMER:

					if (STATE_START_GAME == activity.mState) {

						// Boot timed out. SERVICE_COMMAND_GAME_BOOT_RESET is sent first, and any queued real boot
						// result is discarded so it cannot be handled after the timeout result
						// built here. That result goes through startGameHandler() like a real one
						// and reaches its default branch.
						activity.mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_GAME_BOOT_RESET, null);

						activity.mHandler.removeMessages(MSG_RESULT_BOOT);
						msg.obj = new CompanionUtilPacketBootResult2(2050);
						activity.startGameHandler(msg.obj);
					}
					break;
				case MSG_LOGIN_TIMER:

					// During discovery a login timeout counts as a discovery failure (error 2050).
					// During login it stops the login with SERVICE_COMMAND_FORCE_CLOSE and reports the timeout as a
					// login result of 2051.
					if (STATE_DISCOVERY == activity.mState) {
						activity.discoveryHandler(msg.what);
					} else if (STATE_LOGIN == activity.mState) {

						activity.mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
						activity.mHandler.removeMessages(MSG_RESULT_LOGIN);
						msg.obj = new CompanionUtilPacketLoginResult(2051, 0);
						activity.loginHandler(msg.obj);
					}
					break;
				case MSG_LOGIN_WAKEUP_TIMER:

					// Same as MSG_LOGIN_TIMER, but the login result reported is 2050.
					if (STATE_DISCOVERY == activity.mState) {
						activity.discoveryHandler(msg.what);
					} else if (STATE_LOGIN == activity.mState) {

						activity.mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
						activity.mHandler.removeMessages(MSG_RESULT_LOGIN);
						msg.obj = new CompanionUtilPacketLoginResult(2050, 0);
						activity.loginHandler(msg.obj);
					}
					break;
				case MSG_ADD_SERVER:

					activity.addServerHandler(msg.obj);
					break;
				case MSG_CHANGE_SERVER:

					activity.changeServerHandler(msg.obj);
					break;

				default:
					break;
			}
		}
	};

	/** Timeout value (Discovery operation) */
	private static final int DISCOVERY_TIMEOUT = (15 * 200);

	/** Timeout value (Login process) */
	private static final int LOGIN_TIMEOUT = (60 * 1000);

	/** Wakeup login timeout */
	private static final int WAKEUP_LOGIN_TIMEOUT = (180 * 1000);

	/** Timeout value (Game boot) */
	private static final int GAME_BOOT_TIMEOUT = (10 * 60 * 1000);

	/** Timeout value (Display start message screen) */
	private static final int DISPLAY_TIME = (1 * 2000);

	/** Return value of "onActivityResult()" */
	ActivityResult mActivityResult = null;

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

	private final ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			CompanionUtilLogUtil.d(TAG, "onServiceConnected");

			// A connection that arrives once the activity is finishing starts nothing.
			if (isFinishing()) {
				return;
			}
			mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder) service).getService();
			if (null == mSessionServiceIf) {
				CompanionUtilLogUtil.e(TAG, "getService() is failed");
			} else {
				mSessionServiceIf.registerCallback(CompanionUtilConnectingActivity.this);
				mServerData = mSessionServiceIf.getServerData();
				if (null != mServerData) {
					CompanionUtilLogUtil.v(TAG, "guid = " + mServerData.getGuid());
					CompanionUtilLogUtil.v(TAG, "addr = " + mServerData.getIpAddress());
					CompanionUtilLogUtil.v(TAG, "name = " + mServerData.getName());
					CompanionUtilLogUtil.v(TAG, "port = " + mServerData.getPort());
					CompanionUtilLogUtil.v(TAG, "status = " + mServerData.getStatus());

					//Template of ICompanionUtilSessionService.serviceCommand(int, Object)
					//#1 Process with no parameter (input null)
					String[] paramStr = mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_GET_TITLE_ID, null);
					// mTitleIdList must be filled before startGame() (sent in the boot request)
					// and finishResult() (prefix search).
					mTitleIdList = new CompanionUtilStringArray(paramStr).get();

					// A PIN or pass code screen returned before the service was bound, so its
					// stored result is replayed now instead of starting from scratch.
					if (null != mActivityResult) {
						CompanionUtilConnectingActivity.this.onActivityResult(mActivityResult.requestCode, mActivityResult.resultCode, mActivityResult.data);
					} else {

						if (MODE_LOGIN == mMode) {
							discovery();
						} else {
							startGame();
						}
					}
				} else {

					CompanionUtilLogUtil.e(TAG, "fail to get ServerData");
					// Without server data neither mode can run, so the activity ends at once with
					// result code 3.
					finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, CompanionUtilResult.ERROR_DETAIL_INTERNAL_ERROR);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {

			CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");

			if (null != mSessionServiceIf) {
				mSessionServiceIf.unregisterCallback(CompanionUtilConnectingActivity.this);
				mSessionServiceIf = null;
			}
		}
	};

	/**
	 *****************************************************************************************************
	 * @brief      Method of activity transition
	 * @param[in]  savedInstanceState : Argument setting
	 * @return     none
	 *****************************************************************************************************
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStatusBarColor();

		// A missing extra falls back to MODE_LOGIN.
		mMode = getIntent().getIntExtra(KEY_START_MODE, MODE_LOGIN);

		// Must come before setContentView() in updateView(); Android rejects window features
		// requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		//bind
		Intent intent = new Intent(this, CompanionUtilSessionService.class);
		// Binding completes asynchronously through mConnection. Discovery or the game start begins
		// only in onServiceConnected(), by which time updateView() has built the views.
		mBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

		updateView();
	}

	/**
	 ****************************************************************************************************
	 * @brief    Processing called when the configuration(orientation, etc.) is changed
	 * @param    newConfig : Configuration(orientation, etc.)
	 * @return   none
	 ****************************************************************************************************
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		CompanionUtilLogUtil.d(TAG, "onConfigurationChanged");
	}

	/**
	 * Inflates the layout and restores texts from the saved fields. A resource id of -1 means an
	 * empty text.
	 */
	private void updateView() {

		setContentView(R_layout("companionutil_layout_activity_connecting"));

		Toolbar toolbar = (Toolbar) findViewById(R_id("com_ralverio_companionutil_toolbar"));
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onButtonCancelClick(null);
				}
			});
		}

		//Status
		TextView txtView = (TextView) findViewById(R_id("com_ralverio_companionutil_id_connecting_status_text"));
		txtView.setText(mConnectingStatusTextId != -1 ? getResources().getString(mConnectingStatusTextId) : "");

		//Status
		txtView.setText(mConnectingStatusTextId != -1 ? getResources().getString(mConnectingStatusTextId) : "");

		// set progress view
		mProgressView = (CompanionUtilProgressView) findViewById(R_id("com_ralverio_companionutil_id_phone_loading_image_view"));
		if (mProgressView != null) {
			mProgressView.onStart();
		}

		//Progress
		txtView = (TextView) findViewById(R_id("com_ralverio_companionutil_id_connecting_progress_text"));
		txtView.setText(mConnectingProgressTextId != -1 ? getResources().getString(mConnectingProgressTextId) : "");

		//Name
		txtView = (TextView) findViewById(R_id("com_ralverio_companionutil_id_connecting_name_text"));
		txtView.setText(mConnectingNameText);
	}

	/**
	 ****************************************************************************************************
	 * @brief    Release button handling
	 * @param    target : Target to release
	 * @return   none
	 ****************************************************************************************************
	 */
	public void onButtonCancelClick(View target) {

		finishResult(RESULT_CANCELED);
	}

	/**
	 ****************************************************************************************************
	 * @brief    Key processing (dispatched button event)
	 * @param    event : Event dispatched from KEY PAD
	 * @return   true : Cancel, false...
	 ****************************************************************************************************
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = false;

		if ((KeyEvent.ACTION_DOWN == event.getAction()) && (KeyEvent.KEYCODE_BACK == event.getKeyCode())) {

			finishResult(RESULT_CANCELED);
			ret = true;
		} else {

			ret = super.dispatchKeyEvent(event);
		}

		return ret;
	}

	/**
	 *****************************************************************************************************
	 * @brief      Method when transition to state
	 * @param      none
	 * @return     none
	 *****************************************************************************************************
	 */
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

	/**
	 ****************************************************************************************************
	 * @brief    Process at activity release
	 * @param    none
	 * @return   none
	 ****************************************************************************************************
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mProgressView != null) {
			mProgressView.onDestroy();
		}

		// SERVICE_COMMAND_STOP_DISCOVERY is sent, then the callback is removed before unbinding so the service no
		// longer calls into this activity.
		if (null != mSessionServiceIf) {

			//Template of ICompanionUtilSessionService.serviceCommand(int, Object)
			//#1 Process with no parameter (input null)
			mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);

			mSessionServiceIf.unregisterCallback(CompanionUtilConnectingActivity.this);

			mSessionServiceIf = null;
		}
		// Unbound even when the service never connected or has disconnected.
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}

		// Clears every message type so nothing queued outlives the activity.
		mHandler.removeMessages(MSG_RESULT_LOGIN);
		mHandler.removeMessages(MSG_RESULT_BOOT);
		mHandler.removeMessages(MSG_DISPLAY_TIMER);
		mHandler.removeMessages(MSG_DISCOVERY_TIMER);
		mHandler.removeMessages(MSG_GAME_BOOT_TIMER);
		mHandler.removeMessages(MSG_LOGIN_TIMER);
		mHandler.removeMessages(MSG_LOGIN_WAKEUP_TIMER);
		mHandler.removeMessages(MSG_ADD_SERVER);
		mHandler.removeMessages(MSG_CHANGE_SERVER);

		// Any dialog still showing is dismissed here.
		dismissLoginFailDialog();
		dismissGameBootFailDialog();
		dismissGameBootConfirmDialog();
	}

	/**
	 ****************************************************************************************************
	 * @brief   Finish activity
	 * @param   none
	 * @return  none
	 ****************************************************************************************************
	 */
	@Override
	public void finish() {

		// Runs at most once. finishResult() sets STATE_START_TERMINATE before calling finish(), so
		// SERVICE_COMMAND_FORCE_CLOSE is sent here only when finish() is reached some other way.
		if (STATE_START_TERMINATE != mState) {
			mState = STATE_START_TERMINATE;

			if (null != mSessionServiceIf) {

				//Template of ICompanionUtilSessionService.serviceCommand(int, Object)
				//#1 Process with no parameter (input null)
				mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
			}
		}

		super.finish();
	}

	/**
	 ****************************************************************************************************
	 * @brief  Callback function for return value (login screen/ start screen)
	 *
	 * @param  requestCode : 0         (Pin code input screen)
	 *                       1         (Pass code input screen)
	 * @param  resultCode : Return value
	 * @param  data : Error detail code
	 *                key:KEY_ERROR_DETAIL
	 * @return none
	 ****************************************************************************************************
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		CompanionUtilLogUtil.d(TAG, "onActivityResult requestCode[" + requestCode + "],resultCode[" + resultCode + "]");

		//Process later(in case of back from the screen before the callback of service conmect)
		if (null == mSessionServiceIf) {
			// The service is not bound yet, so the result is held until onServiceConnected()
			// replays it.
			mActivityResult = new ActivityResult(requestCode, resultCode, data);
		} else {

			mActivityResult = null;

			switch (requestCode) {
				case COMMAND_PINCODE:
				case COMMAND_PASSCODE:

					// Back in STATE_LOGIN so that a failed code entry makes finishResult() send
					// SERVICE_COMMAND_FORCE_CLOSE, and a successful one goes on to startGame().
					mState = STATE_LOGIN;

					if (RESULT_OK == resultCode) {

						updateSupportStandbyMode();
						startGame();
					} else {
						finishResult(resultCode, data.getExtras().getInt(KEY_ERROR_DETAIL));
					}
					break;

				default:

					CompanionUtilLogUtil.e(TAG, "onActivityResult default");
					break;
			}
		}
	}

	private void setStatus() {

		// STATUS_RUNNING and STATUS_STANDBY pick a message. Any other status clears the text. The id is kept so
		// updateView() can restore it.
		mConnectingStatusTextId = -1;
		if (mServerData.getStatus() == CompanionUtilDiscovery.STATUS_RUNNING) {

			mConnectingStatusTextId = R_string("com_ralverio_companionutil_msg_comp_running");
		} else if (mServerData.getStatus() == CompanionUtilDiscovery.STATUS_STANDBY) {

			mConnectingStatusTextId = R_string("com_ralverio_companionutil_msg_comp_rest");
		}

		TextView txtView = (TextView) findViewById(R_id("com_ralverio_companionutil_id_connecting_status_text"));
		txtView.setText(mConnectingStatusTextId != -1 ? getResources().getString(mConnectingStatusTextId) : "");
	}

	/**
	 ****************************************************************************************************
	 * @brief    Discovery
	 * @param    none
	 * @return   none
	 ****************************************************************************************************
	 */
	private void discovery() {

		// SERVICE_COMMAND_STOP_DISCOVERY is sent before SERVICE_COMMAND_START_DISCOVERY.
		mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);
		mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_START_DISCOVERY, null);

		mHandler.removeMessages(MSG_DISCOVERY_TIMER); //Stop DISCOVERY_TIMER
		// The discovery timer is 15 * 200 = 3000 ms and the login timer 60000 ms. Both are
		// restarted, so calling discovery() again never leaves two of either pending. Finding the
		// server stops only the discovery timer; the login timer keeps running through login().
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_DISCOVERY_TIMER), DISCOVERY_TIMEOUT); //Start DISCOVERY_TIMER

		mHandler.removeMessages(MSG_LOGIN_TIMER); //Stop LOGIN_TIMER
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LOGIN_TIMER), LOGIN_TIMEOUT); //Start LOGIN_TIMER

		dismissLoginFailDialog();

		TextView txtView = (TextView) findViewById(R_id("com_ralverio_companionutil_id_connecting_name_text"));
		mConnectingNameText = mServerData.getName();
		txtView.setText(mConnectingNameText);

		setStatus();

		mConnectingProgressTextId = R_string("com_ralverio_companionutil_msg_comp_connecting");
		txtView = (TextView) findViewById(R_id("com_ralverio_companionutil_id_connecting_progress_text"));
		txtView.setText(getResources().getString(mConnectingProgressTextId));

		setApplicationInfo();

		// State is set last; messages handled before this point are still checked against the
		// previous state.
		mState = STATE_DISCOVERY;
	}

	/**
	 ****************************************************************************************************
	 * @brief    Add Server (during discovery)
	 * @param    data : Added SeverData
	 * @return   none
	 ****************************************************************************************************
	 */
	private void addServerHandler(Object data) {

		// Only CompanionUtilServerData payloads are accepted; anything else is ignored.
		if ((null == data) || !(data instanceof CompanionUtilServerData)) {
			return;
		}

		CompanionUtilServerData serverData = (CompanionUtilServerData) data;
		// Servers with other GUIDs are ignored. A match replaces mServerData with a clone.
		if (mServerData.getGuid().equals(serverData.getGuid())) {

			mServerData = serverData.clone();
			// STATUS_STANDBY extends the login deadline to WAKEUP_LOGIN_TIMEOUT (180000 ms) in place of
			// the 60000 ms one.
			if (mServerData.getStatus() == CompanionUtilDiscovery.STATUS_STANDBY) {

				mHandler.removeMessages(MSG_LOGIN_TIMER); //Stop LOGIN_TIMER
				mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LOGIN_TIMER), WAKEUP_LOGIN_TIMEOUT); //Start LOGIN_TIMER
			}

			// Starts login only if still in STATE_DISCOVERY.
			discoveryHandler(MSG_ADD_SERVER);
		}
	}

	/**
	 ****************************************************************************************************
	 * @brief    Update server data
	 * @param    data : Updated ServerData
	 * @return   none
	 ****************************************************************************************************
	 */
	private void changeServerHandler(Object data) {

		if ((null == data) || !(data instanceof CompanionUtilServerData)) {
			return;
		}

		CompanionUtilServerData serverData = (CompanionUtilServerData) data;
		if (mServerData.getGuid().equals(serverData.getGuid())) {

			mServerData = serverData.clone();
			// A change to STATUS_STANDBY posts the wakeup timeout immediately, with no delay. In
			// discovery this ends with error 2050; in login it sends SERVICE_COMMAND_FORCE_CLOSE and reports 2050.
			if (mServerData.getStatus() == CompanionUtilDiscovery.STATUS_STANDBY) {

				mHandler.removeMessages(MSG_LOGIN_TIMER); //Stop LOGIN_TIMER
				mHandler.sendMessage(mHandler.obtainMessage(MSG_LOGIN_WAKEUP_TIMER));
			}
			setStatus();
		}
	}

	/**
	 ****************************************************************************************************
	 * @brief    Discovery Processing
	 * @param    msgWhat : Parameter of handleMessage
	 * @return   none
	 ****************************************************************************************************
	 */
	private void discoveryHandler(int msgWhat) {

		// Only acts during discovery. Every failure path stops all three discovery and login
		// timers, so no second failure dialog is triggered.
		if (STATE_DISCOVERY == mState) {

			switch (msgWhat) {
				case MSG_DISPLAY_TIMER: //Fall through
				case MSG_GAME_BOOT_TIMER: //Fall through
				case MSG_CHANGE_SERVER:
					break;
				// Any timeout reports 2050.
				case MSG_DISCOVERY_TIMER: //Fall through
				case MSG_LOGIN_TIMER: //Fall through
				case MSG_LOGIN_WAKEUP_TIMER:

					mState = STATE_DISCOVERY_ERROR;
					mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);

					mHandler.removeMessages(MSG_DISCOVERY_TIMER);
					mHandler.removeMessages(MSG_LOGIN_TIMER);
					mHandler.removeMessages(MSG_LOGIN_WAKEUP_TIMER);

					showLoginFailDialog(2050);
					break;
				case MSG_ADD_SERVER:

					mHandler.removeMessages(MSG_DISCOVERY_TIMER);
					login();
					break;

				// Any other message reports 2051.
				default:

					mState = STATE_DISCOVERY_ERROR;
					mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);

					mHandler.removeMessages(MSG_DISCOVERY_TIMER);
					mHandler.removeMessages(MSG_LOGIN_TIMER);
					mHandler.removeMessages(MSG_LOGIN_WAKEUP_TIMER);

					showLoginFailDialog(2051);
					break;
			}
		}
	}

	/**
	 ****************************************************************************************************
	 * @brief    Login
	 * @param    none
	 * @return   none
	 ****************************************************************************************************
	 */
	private void login() {

		dismissLoginFailDialog();

		TextView txtView = (TextView) findViewById(R_id("com_ralverio_companionutil_id_connecting_name_text"));
		mConnectingNameText = mServerData.getName();
		txtView.setText(mConnectingNameText);

		setStatus();

		mConnectingProgressTextId = R_string("com_ralverio_companionutil_msg_comp_connecting");

		txtView = (TextView) findViewById(R_id("com_ralverio_companionutil_id_connecting_progress_text"));
		txtView.setText(getResources().getString(mConnectingProgressTextId));

		setApplicationInfo();
		// ConcurrentHashMap rejects null values, so mServerData must be set before this call.
		ConcurrentHashMap<String, Object> paramMap = new ConcurrentHashMap<String, Object>();

		paramMap.put(KEY_SERVER_DATA, mServerData);

		//Template of ICompanionUtilSessionService.serviceCommand(int, Object)
		//#2 Process without return value
		mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_LOGIN, paramMap);

		mState = STATE_LOGIN;
	}

	/**
	 ****************************************************************************************************
	 * @brief    Login Processing
	 * @param    data : Login result (event data of onResultReady)
	 * @return   none
	 ****************************************************************************************************
	 */
	private void loginHandler(Object data) {

		// Results outside STATE_LOGIN are ignored. This also covers the wait on the PIN or pass
		// code screen, where the state is STATE_LOGIN_PIN_PASS. The payload must be a
		// CompanionUtilPacketLoginResult, or the cast throws.
		if (STATE_LOGIN == mState) {

			CompanionUtilPacketLoginResult loginResult = (CompanionUtilPacketLoginResult) data;
			int result = loginResult.getResult();

			// Any result ends both login timeouts.
			mHandler.removeMessages(MSG_LOGIN_TIMER);
			mHandler.removeMessages(MSG_LOGIN_WAKEUP_TIMER);

			switch (result) {
				case 0:

					updateSupportStandbyMode();
					startGame();
					break;

				// Result 20 opens the PIN screen and result 22 the pass code screen. Their request
				// codes come back to onActivityResult().
				case 20:

					Intent intent = new Intent(this, CompanionUtilPinCodeActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivityForResult(intent, COMMAND_PINCODE);
					// In this state finishResult() does not send SERVICE_COMMAND_FORCE_CLOSE.
					mState = STATE_LOGIN_PIN_PASS;
					break;

				case 22:

					intent = new Intent(this, CompanionUtilPassCodeActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivityForResult(intent, COMMAND_PASSCODE);
					mState = STATE_LOGIN_PIN_PASS;
					break;

				// Every other result, including the timeout results 2050 and 2051 built by the
				// handler, shows the login failure dialog.
				default:

					showLoginFailDialog(result);
					break;
			}
		}
	}

	/**
	 ****************************************************************************************************
	 * @brief    Start game
	 * @param    none
	 * @return   none
	 ****************************************************************************************************
	 */
	private void startGame() {

		TextView txtView = (TextView) findViewById(R_id("com_ralverio_companionutil_id_connecting_name_text"));
		mConnectingNameText = mServerData.getName();
		txtView.setText(mConnectingNameText);

		txtView = (TextView) findViewById(R_id("com_ralverio_companionutil_id_connecting_status_text"));
		mConnectingStatusTextId = R_string("com_ralverio_companionutil_msg_comp_connected");
		txtView.setText(getResources().getString(mConnectingStatusTextId));

		mConnectingProgressTextId = R_string("com_ralverio_companionutil_msg_comp_app_starting");

		txtView = (TextView) findViewById(R_id("com_ralverio_companionutil_id_connecting_progress_text"));
		txtView.setText(getResources().getString(mConnectingProgressTextId));

		// Restarts the display timer (2000 ms) and the game boot timer (600000 ms) and stops the
		// login timer. Calling startGame() again from the confirm dialog therefore resets both
		// deadlines.
		mHandler.removeMessages(MSG_DISPLAY_TIMER); //Stop  DISPLAY_TIMER
		mHandler.removeMessages(MSG_GAME_BOOT_TIMER); //Stop  GAME_BOOT_TIMER

		//Stop  LOGIN_TIMER
		mHandler.removeMessages(MSG_LOGIN_TIMER);

		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_DISPLAY_TIMER), DISPLAY_TIME); //Start DISPLAY_TIMER

		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_GAME_BOOT_TIMER), GAME_BOOT_TIMEOUT); //Start GAME_BOOT_TIMER

		try {

			//FUNC2 use
			CompanionUtilPacketBootRequest2 packet = new CompanionUtilPacketBootRequest2(mObstructionDialogId, 0, mTitleIdList);

			String[] paramStr = mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_GAME_BOOT2, packet);

			CompanionUtilStringArray result = new CompanionUtilStringArray(paramStr);
			CompanionUtilLogUtil.i(TAG, "serviceCommand(SERVICE_COMMAND_GAME_BOOT2[" + result.getInt(0) + "]");

			// A first element of 3, or any exception (for example an unbound service), shows the
			// boot failure dialog. mState then is not STATE_START_GAME, so later boot results are
			// ignored.
			if (CompanionUtilResult.ERROR_SESSION_FAILED == result.getInt(0)) {

				CompanionUtilLogUtil.w(TAG, "ERROR_SESSION_FAILED");
				showGameBootFailDialog(CompanionUtilResult.ERROR_DETAIL_INTERNAL_ERROR);
			} else {
				mState = STATE_START_GAME;
			}
		} catch (Exception ex) {

			CompanionUtilLogUtil.e(TAG, "Exception:" + ex.getClass());
			CompanionUtilLogUtil.w(TAG, "ERROR_SESSION_FAILED");
			showGameBootFailDialog(CompanionUtilResult.ERROR_DETAIL_INTERNAL_ERROR);
		}
	}

	private void cancelGameBoot() {

		// SERVICE_COMMAND_BOOT_DIALOG_CANCEL2 is sent only when a boot result supplied a dialog id.
		if (0 != mObstructionDialogId) {

			CompanionUtilPacketBootDialogCancel2 packet = new CompanionUtilPacketBootDialogCancel2(mObstructionDialogId);

			//Template of ICompanionUtilSessionService.serviceCommand(int, Object)
			//#2 Process without return value
			mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_BOOT_DIALOG_CANCEL2, packet);
		}
	}

	/**
	 ****************************************************************************************************
	 * @brief    Game Boot Processing
	 * @param    data : Game boot result(event data of onResultReady)
	 * @return   none
	 ****************************************************************************************************
	 */
	private void startGameHandler(Object data) {

		// Results outside STATE_START_GAME are ignored. The payload must be one of the two boot
		// result packet types.
		if (STATE_START_GAME == mState) {

			int result;

			if (data instanceof CompanionUtilPacketBootResult2) {

				CompanionUtilLogUtil.d(TAG, "recv CompanionUtilPacketBootResult2");

				//FUNC2 use
				CompanionUtilPacketBootResult2 bootResult = (CompanionUtilPacketBootResult2) data;
				result = bootResult.getResult();
				mObstructionTitleName = bootResult.getObstructionTitleName();
				mObstructionTitleName2 = bootResult.getObstructionTitleName2();
				mObstructionType = bootResult.getObstructionType();
				mObstructionDialogId = bootResult.getObstructionDialogId();
				mBootTitleId = bootResult.getBootTitleId();
				mBootTitleName = bootResult.getBootTitleName();
			} else {

				CompanionUtilLogUtil.d(TAG, "recv CompanionUtilPacketBootResult");

				//FUNC version use
				CompanionUtilPacketBootResult bootResult = (CompanionUtilPacketBootResult) data;
				result = bootResult.getResult();
				// The older packet carries no obstruction data, so values from an earlier
				// CompanionUtilPacketBootResult2 are cleared rather than reused.
				mObstructionTitleName = null;
				mObstructionTitleName2 = null;
				mObstructionType = 0;
				mObstructionDialogId = 0;
				mBootTitleId = null;
				mBootTitleName = null;
			}

			// Results 0 and 10 count as success.
			switch (result) {
				case 0:
				case 10:

					mState = STATE_START_GAME_DONE;

					// Finish now only if the display timer has already fired. Otherwise that timer
					// finishes, because mState is now STATE_START_GAME_DONE.
					if (!mHandler.hasMessages(MSG_DISPLAY_TIMER)) {
						finishResult(RESULT_OK);
					}
					break;

				case 31: //GAME START CONFIRM

					showGameBootConfirmDialog();
					break;

				default:

					showGameBootFailDialog(result);
					break;
			}
		}
	}

	/**
	 * Only one failure dialog is shown. mErrorDetail is taken from the first result, later calls
	 * are ignored, and OK and cancel both end with result code 3.
	 */
	private void showLoginFailDialog(int result) {

		String str = CompanionUtilLogUtilErrorString.getStringForLogin(this, result);

		if (null == mLoginFailDialog) {

			mErrorDetail = CompanionUtilResult.convertErrorCode(result);

			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CompanionUtil_Theme_DialogAlert);
			builder.setMessage(str);

			builder.setPositiveButton(getResources().getString(R_string("com_ralverio_companionutil_msg_ok")), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismissLoginFailDialog();
					finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, mErrorDetail);
				}
			});

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dismissLoginFailDialog();
					finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, mErrorDetail);
				}
			});

			// No dialog is shown once the activity is finishing, so the flow just ends with it.
			if (!isFinishing()) {

				mLoginFailDialog = builder.show();
			}
		}
	}

	private void dismissLoginFailDialog() {

		if (null != mLoginFailDialog) {

			mLoginFailDialog.dismiss();
			mLoginFailDialog = null;
		}
	}

	private void showGameBootFailDialog(int result) {

		String str = CompanionUtilLogUtilErrorString.getStringForGameBoot(this, result);

		if (null == mGameBootFailDialog) {
			mErrorDetail = CompanionUtilResult.convertErrorCode(result);

			// Timers are stopped so no timeout or display finish fires while the dialog waits for
			// the user.
			mHandler.removeMessages(MSG_GAME_BOOT_TIMER); //Stop GAME_BOOT_TIMER
			mHandler.removeMessages(MSG_LOGIN_TIMER); //Stop LOGIN_TIMER
			mHandler.removeMessages(MSG_DISPLAY_TIMER); //Stop DISPLAY_TIMER

			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CompanionUtil_Theme_DialogAlert);
			builder.setMessage(str);

			builder.setPositiveButton(getResources().getString(R_string("com_ralverio_companionutil_msg_ok")), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismissGameBootFailDialog();
					finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, mErrorDetail);
				}
			});

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dismissGameBootFailDialog();
					finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, mErrorDetail);
				}
			});

			if (!isFinishing()) {
				mGameBootFailDialog = builder.show();
			}
		}
	}

	private void dismissGameBootFailDialog() {

		if (null != mGameBootFailDialog) {

			mGameBootFailDialog.dismiss();
			mGameBootFailDialog = null;
		}
	}

	private void showGameBootConfirmDialog() {

		if (null == mGameBootConfirmDialog) {

			// The boot timeout and display timer are stopped while the user decides. Confirming
			// calls startGame(), which starts them again.
			mHandler.removeMessages(MSG_GAME_BOOT_TIMER); //Stop GAME_BOOT_TIMER
			mHandler.removeMessages(MSG_LOGIN_TIMER); //Stop LOGIN_TIMER
			mHandler.removeMessages(MSG_DISPLAY_TIMER); //Stop DISPLAY_TIMER

			String str;

			// Obstruction types 2 and 3 have their own messages. For other types the plural
			// message is used only when both title names are present.
			switch (mObstructionType) {

				case 2:

					str = getString(R_string("com_ralverio_companionutil_msg_app_close_and_start_again"));
					break;

				case 3:

					str = getString(R_string("com_ralverio_companionutil_msg_suspend_application_conf"));
					break;
				default:

					if (null != mObstructionTitleName && null != mObstructionTitleName2) {

						str = getString(R_string("com_ralverio_companionutil_msg_close_following_application_plural_st"));
					} else {

						str = getString(R_string("com_ralverio_companionutil_msg_close_following_application_st"));
					}
					break;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CompanionUtil_Theme_DialogAlert);

			int layout;
			// The two-name layout is used on the same condition as the plural message.
			if (null != mObstructionTitleName && null != mObstructionTitleName2) {

				layout = R.layout.companionutil_layout_alert_dialog_game2_confirm;
			} else {

				layout = R.layout.companionutil_layout_alert_dialog_game_confirm;
			}

			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(layout, null);

			TextView txtView = (TextView) view.findViewById(R_id("com_ralverio_companionutil_id_alert_confirm_message_text"));
			if (null != txtView) {
				txtView.setText(str);
			}

			txtView = (TextView) view.findViewById(R_id("com_ralverio_companionutil_id_alert_confirm_game_name_text"));
			if (null != txtView) {
				txtView.setText(mObstructionTitleName);
			}

			txtView = (TextView) view.findViewById(R_id("com_ralverio_companionutil_id_alert_confirm_game_name2_text"));
			if (null != txtView) {
				txtView.setText(mObstructionTitleName2);
			}

			Button positive = (Button) view.findViewById(R.id.dialog_permission_positive);
			if (null != positive) {
				positive.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (!isFinishing()) {
							dismissGameBootConfirmDialog();
							startGame();
						}
					}
				});
			}
			Button negative = (Button) view.findViewById(R.id.dialog_permission_negative);
			if (null != negative) {
				negative.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (!isFinishing()) {
							dismissGameBootConfirmDialog();
							// Declining or cancelling first sends SERVICE_COMMAND_BOOT_DIALOG_CANCEL2 for the pending
							// dialog id, then ends with RESULT_CANCELED.
							cancelGameBoot();
							finishResult(RESULT_CANCELED);
						}
					}
				});
			}

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dismissGameBootConfirmDialog();
					cancelGameBoot();
					finishResult(RESULT_CANCELED);
				}
			});

			builder.setView(view);

			mGameBootConfirmDialog = builder.show();
		}
	}

	private void dismissGameBootConfirmDialog() {

		if (null != mGameBootConfirmDialog) {

			mGameBootConfirmDialog.dismiss();
			mGameBootConfirmDialog = null;
		}
	}

	/**
	 ****************************************************************************************************
	 * @brief    Store app.information
	 * @param    none
	 * @return   none
	 ****************************************************************************************************
	 */
	private void setApplicationInfo() {

		//App version
		CompanionUtilManager.setApplicationInfo(getApplicationContext());

		CompanionUtilStoreAccount store = CompanionUtilStoreAccount.getInstance();

		//Clear stored PIN code and pass code
		store.setPinCode("");
		// Stored PIN and pass codes are cleared on each discovery and login, so values from an
		// earlier attempt do not carry over.
		store.setPassCode("");
	}

	/**
	 * Returns the first connectable id that starts with the first 9 characters of npTitleId.
	 * Returns null if there is no list, npTitleId is null or shorter than 9, or nothing matches.
	 * Example: "ABCD12345_00" matches the entry "ABCD12345_01".
	 */
	private String searchConnectableGameNpTitleId(String npTitleId) {

		String connectableId = null;

		if (null != mTitleIdList && null != npTitleId && npTitleId.length() >= 9) {

			for (int i = 0; i < mTitleIdList.size(); ++i) {

				String id = mTitleIdList.get(i);
				String sub = npTitleId.substring(0, 9);
				if (id.startsWith(sub)) {

					connectableId = id;
					break;
				}
			}
		}
		return connectableId;
	}

	/**
	 ****************************************************************************************************
	 * @brief    Update of Support standby mode attribute of serverData
	 * @param    none
	 * @return   none
	 ****************************************************************************************************
	 */
	private void updateSupportStandbyMode() {

		// Only the standby mode flag is taken from the service's current server data. The other
		// fields of mServerData are kept.
		if ((null != mSessionServiceIf) && (null != mServerData)) {

			//Update standby mode
			CompanionUtilServerData serviceServerData = mSessionServiceIf.getServerData();
			if (null != serviceServerData) {

				mServerData.setSupportStandbyMode(serviceServerData.getSupportStandbyMode());
			}
		}
	}

	/**
	 ****************************************************************************************************
	 * @brief    Termination without error detail
	 * @param    resultCode : Return value
	 * @return   none
	 ****************************************************************************************************
	 */
	private void finishResult(int resultCode) {
		finishResult(resultCode, 0);
	}

	/**
	 ****************************************************************************************************
	 * @brief    Termination processing
	 * @param    resultCode : Return value
	 * @param    errorDetail : Error detail value
	 * @return   none
	 ****************************************************************************************************
	 */
	private void finishResult(int resultCode, int errorDetail) {

		// Only the first call has any effect. SERVICE_COMMAND_FORCE_CLOSE is sent when ending during discovery or
		// login, or when resultCode is 101.
		if (STATE_START_TERMINATE != mState) {

			if (null != mSessionServiceIf) {
				if ((STATE_DISCOVERY == mState) ||
						(STATE_LOGIN == mState)) {

					mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
				} else if (CompanionUtilResult.RETRY_DISCOVERY == resultCode) {

					mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
				}
			}
			// Set before finish() so its own SERVICE_COMMAND_FORCE_CLOSE is not sent again.
			mState = STATE_START_TERMINATE;

			CompanionUtilLogUtil.i(TAG, "finishResult");

			Intent data = new Intent();
			Bundle argument = new Bundle();

			// The error detail is always returned. Server data, running app name and connectable
			// title id are added only for RESULT_OK.
			argument.putInt(KEY_ERROR_DETAIL, errorDetail);

			if (resultCode == RESULT_OK) {

				argument.putSerializable(KEY_SERVER_DATA, mServerData);
				argument.putString(KEY_RUNNING_APP_NAME, mBootTitleName);
				argument.putString(KEY_CONNECTABLE_NP_TITLE_ID, searchConnectableGameNpTitleId(mBootTitleId));
			}

			data.putExtras(argument);
			setResult(resultCode, data);

			finish();
		}
	}

	/**
	 ****************************************************************************************************
	 *  @brief    Callback after executing the request to Service
	 *  @param    commandId : Results of command ID executed
	 *  @param    replyData : Object that passes the data of received category
	 *  @return   none
	 ****************************************************************************************************
	 */
	@Override
	public void onResultReady(int commandId, Object replyData) {

		CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + commandId + "]");

		Message msg = mHandler.obtainMessage();

		// Results are posted to mHandler so they are handled in order, one at a time, against the
		// current state. CALLBACK_RESULT_SIGNIN_ACCOUNT_UPDATED ends the activity directly instead.
		switch (commandId) {

			case CompanionUtilSessionService.CALLBACK_RESULT_LOGIN:

				//Use mHandler not to be executed with offset of timing of requesting and receiving the result
				msg.what = MSG_RESULT_LOGIN;
				msg.obj = replyData;
				mHandler.sendMessage(msg);
				break;
			case CompanionUtilSessionService.CALLBACK_RESULT_BOOT: //Fall through
			case CompanionUtilSessionService.CALLBACK_RESULT_BOOT2:

				//Use mHandler not to be executed with offset of timing of requesting and receiving the result
				msg.what = MSG_RESULT_BOOT;
				msg.obj = replyData;
				mHandler.sendMessage(msg);
				break;
			case CompanionUtilSessionService.CALLBACK_RESULT_ADD_SERVER:

				//Use mHandler not to be executed with offset of timing of requesting and receiving the result
				msg.what = MSG_ADD_SERVER;
				msg.obj = replyData;
				mHandler.sendMessage(msg);
				break;
			case CompanionUtilSessionService.CALLBACK_RESULT_CHANGE_SERVER:

				//Use mHandler not to be executed with offset of timing of requesting and receiving the result
				msg.what = MSG_CHANGE_SERVER;
				msg.obj = replyData;
				mHandler.sendMessage(msg);
				break;
			case CompanionUtilSessionService.CALLBACK_RESULT_SIGNIN_ACCOUNT_UPDATED:

				finishResult(RESULT_CANCELED);
				break;
			default:

				break;
		}
	}
}
