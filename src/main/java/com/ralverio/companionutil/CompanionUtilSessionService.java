/*
 * Runs a bound Android service that keeps one network session to a console host, runs host
 * discovery and wakeup, and relays session and discovery events to registered listeners. Clients
 * call serviceCommand with an int code and an argument object. Each code changes shared state such
 * as server data, session, discovery, wakeup, the standby request or the title IDs, and returns a
 * String array, an empty one, or null. Session and discovery objects call back into the methods
 * below, which update the singleton stores and fan results out through broadCast as
 * CALLBACK_RESULT codes. onBind must run initialize before any command, and onUnbind undoes it
 * with terminate. While a session is open, a 30 second repeating alarm, a 600 second disconnect
 * alarm and a 10 second foreground check together close the session once the app stays in the
 * background.
 */
package com.ralverio.companionutil;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;

import com.ralverio.companionutil.web.CompanionUtilNpAccountManager;
import com.ralverio.companionutil.web.ICompanionUtilNpAccountManagerCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as the session callback for each CompanionUtilSession it creates, as the discovery callback
 * for mDiscovery, and as the ICompanionUtilSessionService handed out through SessionServiceBinder.
 */
public class CompanionUtilSessionService extends Service implements ICompanionUtilSessionCallback,ICompanionUtilSessionService,ICompanionUtilDiscoveryCallback {
	static private final String TAG = CompanionUtilSessionService.class.getSimpleName();
	/** login result */
	static final int CALLBACK_RESULT_LOGIN = 0;
	/** bootGame result */
	static final int CALLBACK_RESULT_BOOT = 1;
	/** oskInitStr result */
	static final int CALLBACK_RESULT_OSK_INIT_STRING = 2;
	/** oskChgStr result */
	static final int CALLBACK_RESULT_OSK_CHANGE_STRING = 3;
	/** oskControl result */
	static final int CALLBACK_RESULT_OSK_CONTROL = 4;
	/** standby result */
	static final int CALLBACK_RESULT_STANDBY = 5;
	/** Httpd status result */
	static final int CALLBACK_RESULT_HTTPD_STATUS = 6;
	/** screen status result */
	static final int CALLBACK_RESULT_SCREEN_STATUS = 7;
	/** socket close */
	static final int CALLBACK_RESULT_SOCKET_CLOSE = 8;
	/** add server */
	static final int CALLBACK_RESULT_ADD_SERVER = 9;
	/** delete server */
	static final int CALLBACK_RESULT_DELETE_SERVER = 10;
	/** change server */
	static final int CALLBACK_RESULT_CHANGE_SERVER = 11;
	/** logout */
	static final int CALLBACK_RESULT_LOGOUT = 12;
	/** bootGame result2 */
	static final int CALLBACK_RESULT_BOOT2 = 13;

	/**
	 * Broadcast by DiscoveryTimerHandler with mAnonymousDiscoveryResult once the anonymous
	 * discovery window ends, or at once when the pass could not start.
	 */
	static final int CALLBACK_RESULT_ANONYMOUS_DISCOVERY = 14;

	/** comment viewer start result */
	static final int CALLBACK_RESULT_COMMENT_VIEWER_START_RESULT = 15;
	/** comment viewer new comment */
	static final int CALLBACK_RESULT_COMMENT_VIEWER_NEW_COMMENT = 16;
	/** comment viewer new comment (half) */
	static final int CALLBACK_RESULT_COMMENT_VIEWER_NEW_COMMENT_HALF = 17;
	/** comment viewer event */
	static final int CALLBACK_RESULT_COMMENT_VIEWER_EVENT = 18;
	/** for internal. update Comment VIewer OnAir. */
	static final int CALLBACK_RESULT_COMMENT_VIEWER_AIR = 19;
	/** for internal. update Signed out */
	static final int CALLBACK_RESULT_SIGNIN_ACCOUNT_UPDATED = 20;

	/**
	 * Broadcast with a Boolean for the host's OSK open state, only when that state changes or when
	 * a socket closes while it was open.
	 */
	static final int CALLBACK_RESULT_OSK_STATUS_UPDATED = 21;



	/** session alive */
	static final int SERVICE_COMMAND_SESSION_ALIVE = 0;
	/** set server data */
	static final int SERVICE_COMMAND_SET_SERVERDATA = 1;
	/** close server session */
	static final int SERVICE_COMMAND_CLOSE = 4;
	/** login */
	static final int SERVICE_COMMAND_LOGIN = 3;
	/** game boot */
	static final int SERVICE_COMMAND_GAME_BOOT = 8;

	/** OSK START */
	static final int SERVICE_COMMAND_OSK_START = 11;
	/** OSK CHANGE STRING */
	static final int SERVICE_COMMAND_OSK_CHANGE_STRING = 12;
	/** OSK CONTROL */
	static final int SERVICE_COMMAND_OSK_CONTROL = 13;
	/** close server session forcefully */
	static final int SERVICE_COMMAND_FORCE_CLOSE = 5;
	/** set bootTitleId **/
	static final int SERVICE_COMMAND_SET_TITLE_ID = 15;
	/** reset game boot ready **/
	static final int SERVICE_COMMAND_GAME_BOOT_RESET = 16;
	/** standby request **/
	static final int SERVICE_COMMAND_STANDBY = 17;
	/** standby reset request **/
	static final int SERVICE_COMMAND_STANDBY_RESET = 18;
	/** remoteControl request **/
	static final int SERVICE_COMMAND_RC_STATUS = 19;

	/** re-sign in **/
	static final int SERVICE_COMMAND_RETRY_LOGIN = 20;

	/** crossbu: start discovery **/
	static final int SERVICE_COMMAND_START_DISCOVERY = 21;

	/** crossbu: stop discovery **/
	static final int SERVICE_COMMAND_STOP_DISCOVERY = 22;
	/** crossbu: logout **/
	static final int SERVICE_COMMAND_LOGOUT = 23;

	/** game boot2 */
	static final int SERVICE_COMMAND_GAME_BOOT2 = 24;

	/** get bootTitleId **/
	static final int SERVICE_COMMAND_GET_TITLE_ID = 25;

	/**
	 * Returns {"true"} only while mAnonymousDiscovery exists and reports isDiscovery, otherwise
	 * {"false"}.
	 */
	static final int SERVICE_COMMAND_IS_ANONYMOUS_DISCOVERY = 26;

	/** discovery **/
	static final int SERVICE_COMMAND_START_ANONYMOUS_DISCOVERY = 27;

	/**
	 * Stops a running anonymous pass and removes its timer, so no result is broadcast for that
	 * pass.
	 */
	static final int SERVICE_COMMAND_CANCEL_ANONYMOUS_DISCOVERY = 28;

	/**
	 * This code and the next four are forwarded to the current session, with the argument where
	 * the session method takes one, and are dropped when no session exists.
	 */
	static final int SERVICE_COMMAND_BOOT_DIALOG_CANCEL2 = 29;
	static final int SERVICE_COMMAND_SEND_CLIENT_STATUS = 30;
	static final int SERVICE_COMMAND_COMMENT_VIEWER_START_REQUEST = 31;
	static final int SERVICE_COMMAND_COMMENT_VIEWER_EVENT = 32;
	static final int SERVICE_COMMAND_COMMENT_VIEWER_SEND_COMMENT = 33;

	/**
	 * Takes an Integer argument and passes it to the account manager's changeSsoType; a null
	 * argument does nothing.
	 */
	static final int SERVICE_COMMAND_CHANGE_SIGNIN_SSO_TYPE = 34;
	/**
	 * Handler message code for the anonymous discovery window; only DiscoveryTimerHandler handles it.
	 */
	static final int MSG_ANONYMOUS_DISCOVERY_TIMER = 768;
	/**
	 * start anonymous discovery timer in millisecond.
	 */
	private static final int ANONYMOUS_DISCOVERY_TIMER = 5000;



	static final String KEY_IS_SYSTEM_COMPANION = "KEY_IS_SYSTEM_COMPANION";

	/**
	 * Listeners that receive every broadCast. Duplicates are allowed, so a callback registered
	 * twice is notified twice. The list's size also decides whether SERVICE_COMMAND_CLOSE really
	 * stops the session.
	 */
	private final ArrayList<ICompanionUtilSessionServiceCallback> mCallbackList = new ArrayList<>();
	/**
	 * The one live session, or null. It is replaced on each login and set to null on force close,
	 * terminate and, sometimes, close.
	 */
	private CompanionUtilSession mSession = null;

	/**
	 * Main discovery. It is created on the first START_DISCOVERY and reports to this service's
	 * addServer, deleteServer and changeServer.
	 */
	private CompanionUtilDiscovery mDiscovery = null;
	/**
	 * Separate discovery whose events go only to AnonymousDiscoveryCallback, so anonymous scans
	 * never touch mServerData or the wakeup flow.
	 */
	private CompanionUtilDiscovery mAnonymousDiscovery = null;
	private AnonymousDiscoveryCallback mAnonymousDiscoveryCallback;
	/**
	 * Result filled by the current anonymous pass. START_ANONYMOUS_DISCOVERY replaces it before
	 * each pass, and DiscoveryTimerHandler broadcasts it.
	 */
	private CompanionUtilDiscoveryResult mAnonymousDiscoveryResult;
	/**
	 * Sends wakeup to a host in standby; it is rebuilt on each standby login.
	 */
	private CompanionUtilWakeup mWakeup = null;
	/**
	 * The host chosen through SET_SERVERDATA. Login, session-alive and the discovery callbacks
	 * read it, and addServer and changeServer may replace it with a clone.
	 */
	private CompanionUtilServerData mServerData;
	/**
	 * Set by START_DISCOVERY and never cleared here. Only while it is true does LOGIN to a standby
	 * host start wakeup instead of a session.
	 */
	private boolean mIsGameCompanion = false;
	/**
	 * True from a standby login until the target host is deleted, reappears, or discovery is
	 * stopped. deleteServer and changeServer act on the target host only while it is set.
	 */
	private boolean mIsWakeup = false;
	/**
	 * Title IDs set by SET_TITLE_ID and passed to gameBoot and to START_DISCOVERY; may be null.
	 */
	private ArrayList<String> mTitleIdList = null;
	private CompanionUtilStoreToken mStoreToken;
	private CompanionUtilStoreAccount mStoreAccount;
	private CompanionUtilStoreInitialInfo mStoreInitialInfo;
	private CompanionUtilStoreBaseUrl mStoreBaseUrl;
	private CompanionUtilStoreApplicationInfo mApplicationInfo;

	private CompanionUtilStoreHttpdStatus mHttpdStatus;
	private CompanionUtilStoreScreenStatus mScreenStatus;
	private CompanionUtilStoreOskStatus mOskStatus;
	private CompanionUtilNpAccountManager mNpAccountManager;
	private boolean mWifiConnected = false;

	/**
	 * Pending standby request from SERVICE_COMMAND_STANDBY. It gets -1 once, either at once when
	 * there is no session or when the standby result arrives. Every close path drops it.
	 */
	private CompanionUtilServiceCommandStandby mServiceCommandStandby;

	/**
	 * Guards mIsAppForeground, which the foreground check task writes through onProgressUpdate and
	 * the alarm receiver reads.
	 */
	private final Object mSyncObject = new Object();
	private boolean mIsAppForeground = false;

	/**
	 * Created in initialize, so it uses the looper of the thread that calls onBind, which for a
	 * Service is the main thread.
	 */
	private DiscoveryTimerHandler mDiscoveryTimerHandler;
	@SuppressLint({"WorldReadableFiles","WorldWriteableFiles"})
	@Override
	public void onCreate() {

		// All setup happens in initialize from onBind, so the fields it sets stay null until a
		// client binds.
		super.onCreate();
		CompanionUtilLogUtil.d(TAG, "onCreate");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		CompanionUtilLogUtil.d(TAG, "onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		CompanionUtilLogUtil.d(TAG, "onBind");
		// initialize builds a fresh account manager and registers both receivers. terminate in
		// onUnbind is its counterpart, so binds and unbinds must pair.
		initialize(1);
		// Clients reach the service through SessionServiceBinder.getService; each call returns a
		// new binder object.
		return new SessionServiceBinder();
	}
	public void onDestroy() {

		super.onDestroy();

		CompanionUtilLogUtil.d(TAG, "onDestroy");
	}
	public boolean onUnbind(Intent intent) {

		super.onUnbind(intent);

		CompanionUtilLogUtil.d(TAG, "onUnbind");
		// terminate unregisters the receivers that initialize registered, so it must only run
		// after a matching onBind.
		terminate();
		return true;
	}

	private void initialize(int useSsoTypes) {
		// Seeds the Wi-Fi state so that a later connectivity broadcast force-closes only on a real
		// drop.
		mWifiConnected = CompanionUtilManager.isWifiConnected(getApplicationContext());
		mNpAccountManager = new CompanionUtilNpAccountManager(getApplicationContext(), mNpAccountManagerCallback);
		mNpAccountManager.initialize(useSsoTypes);
		// Registered before any command, so losing Wi-Fi force-closes the session; terminate
		// unregisters it.
		registerReceiver(mConnectivityActionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_REPEAT_ALARM);
		filter.addAction(ACTION_DISCONNECT_ALARM);
		// One receiver handles both alarm actions and tells them apart by action string.
		registerReceiver(mAlarmReceiver, filter);

		// The stores are process-wide singletons. This service reads and fills them, and terminate
		// clears them all.
		mStoreToken = CompanionUtilStoreToken.getInstance();
		mStoreAccount = CompanionUtilStoreAccount.getInstance();
		mStoreInitialInfo = CompanionUtilStoreInitialInfo.getInstance();
		mStoreBaseUrl = CompanionUtilStoreBaseUrl.getInstance();
		mApplicationInfo = CompanionUtilStoreApplicationInfo.getInstance();
		mHttpdStatus = CompanionUtilStoreHttpdStatus.getInstance();
		mScreenStatus = CompanionUtilStoreScreenStatus.getInstance();
		mOskStatus = CompanionUtilStoreOskStatus.getInstance();
		mAnonymousDiscoveryCallback = new AnonymousDiscoveryCallback();
		mDiscoveryTimerHandler = new DiscoveryTimerHandler(this);

		// No standby request survives a new bind.
		mServiceCommandStandby = null;
	}

	/**
	 * Undoes initialize. Stops alarms, discovery, wakeup and the session, each even when no session
	 * existed, then clears every shared store and unregisters both receivers registered there.
	 */
	private void terminate(){

		cancelAlarm();
		if(mDiscovery != null) {
			mDiscovery.stopDiscovery();
		}
		if (mAnonymousDiscovery != null) {
			// Removes any pending timer message first, so the anonymous window cannot broadcast
			// after teardown.
			mDiscoveryTimerHandler.removeMessages(MSG_ANONYMOUS_DISCOVERY_TIMER);
			mAnonymousDiscovery.stopDiscovery();
		}
		if(mWakeup != null) {
			mWakeup.stopWakeup();
		}
		if(mSession != null)
		{
			mSession.stopSession();
			mSession = null;
		}
		mStoreToken.clear();
		mStoreAccount.clear();
		mStoreInitialInfo.clear();
		mStoreBaseUrl.clear();

		mApplicationInfo.clear();
		mHttpdStatus.clear();
		mScreenStatus.clear();
		mOskStatus.clear();
		unregisterReceiver(mConnectivityActionReceiver);
		unregisterReceiver(mAlarmReceiver);
		mNpAccountManager.terminate();
		mServiceCommandStandby = null;
	}

	public void registerCallback(ICompanionUtilSessionServiceCallback callback){

		mCallbackList.add(callback);

		int n = mCallbackList.size();
		CompanionUtilLogUtil.i(TAG, "ISessionService.Stub registerCallback[" + n + "]");
	}

	public void unregisterCallback(ICompanionUtilSessionServiceCallback callback){

		// Removes one occurrence; unregistering an unknown callback does nothing.
		mCallbackList.remove(callback);

		int n = mCallbackList.size();
		CompanionUtilLogUtil.i(TAG, "ISessionService.Stub unregisterCallback[" + n + "]");
	}

	public CompanionUtilServerData getServerData()
	{
		// Returns a clone so callers cannot alter the service's copy; returns null before
		// SET_SERVERDATA.
		return (mServerData != null) ? mServerData.clone() : null;
	}

	public String[] serviceCommand(int command,Object obj)
	{
		CompanionUtilLogUtil.i(TAG, "ISessionService.serviceCommand[" + command + "]");

		// Most cases return this array, empty unless the case adds to it. START_DISCOVERY on
		// success, STOP_DISCOVERY and LOGOUT return null instead.
		CompanionUtilStringArray result = new CompanionUtilStringArray();

		switch(command)
		{
			case SERVICE_COMMAND_SESSION_ALIVE:
			{
				CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_SESSION_ALIVE");

				// Returns an empty array when there is no session or its socket is down. With a
				// live socket it returns guid, name, IP address, port and status in that order, or
				// an empty array if no server data is set.
				if(mSession == null)
				{
					CompanionUtilLogUtil.d(TAG, "ISessionService.serviceCommand session==null");
					return result.toArray();
				}

				if(!mSession.isSocketAlive())
				{
					CompanionUtilLogUtil.d(TAG, "ISessionService.serviceCommand isSocketAlive==false");
					return result.toArray();
				}

				CompanionUtilLogUtil.d(TAG, "ISessionService.serviceCommand isSocketAlive==true");

				if(mServerData != null)
				{
					result.add(mServerData.getGuid());
					result.add(mServerData.getName());
					result.add(mServerData.getIpAddress());
					result.add(mServerData.getPort());
					result.add(mServerData.getStatus());
				}

				return result.toArray();
			}
			case SERVICE_COMMAND_SET_SERVERDATA:
			{
				@SuppressWarnings("unchecked")
				ConcurrentHashMap<String,Object> hashMap = (ConcurrentHashMap<String,Object>)obj;

				// Compares the old and new host by GUID. The same host keeps the standby support
				// flag that loginResultCallback set, and a different host force-closes the current
				// session. When either side is null, nothing more happens.
				CompanionUtilServerData lastServerData = mServerData;
				mServerData = (CompanionUtilServerData)hashMap.get(CompanionUtilManager.KEY_SERVER_DATA);
				CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_SET_SERVERDATA[" + mServerData + "]");

				if(null != lastServerData && null != mServerData) {
					if(lastServerData.getGuid().equals(mServerData.getGuid())) {
						// retain support mode
						mServerData.setSupportStandbyMode(lastServerData.getSupportStandbyMode());
					} else {
						serviceCommand(SERVICE_COMMAND_FORCE_CLOSE, null);
					}
				}

				return result.toArray();
			}
			case SERVICE_COMMAND_LOGIN:
			{
				CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_LOGIN");

				// After START_DISCOVERY, a host in standby is woken instead of logged into.
				// changeServer opens the session later, when discovery reports that host running.
				// mServerData must be set before LOGIN.
				if(mIsGameCompanion && (mServerData.getStatus() == CompanionUtilDiscovery.STATUS_STANDBY))
				{
					mIsWakeup = true;
					CompanionUtilLogUtil.d(TAG, "STATUS_STANDBY .. start wakeup");
					String accountId = CompanionUtilStoreAccount.getInstance().getmAccountId();

					// Created for each standby login, so it targets this host with the current account.
					if(mWakeup != null)
						mWakeup.stopWakeup();
					mWakeup = new CompanionUtilWakeup(mServerData.getIpAddress(), CompanionUtilDiscovery.DISCOVERY_PORT, accountId);
					mWakeup.startWakeup();

					// Switches discovery to wakeup mode; deleteServer or changeServer switch it
					// back.
					if(mDiscovery != null)
						mDiscovery.setSearchMode(CompanionUtilDiscovery.MODE_WAKEUP);

					return result.toArray();
				}

				// Stops any earlier session before replacing it. The alarms are armed before
				// startSession, so the disconnect timing covers the whole session.
				if(mSession != null) mSession.stopSession();
				mSession = new CompanionUtilSession(mServerData.getIpAddress(),mServerData.getPort());
				mSession.setCallback(this);
				startAlarm();
				mSession.startSession();

				return result.toArray();
			}
			case SERVICE_COMMAND_CLOSE:
			{
				CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_CLOSE [" + mCallbackList.size() + "]");
				cancelAlarm();
				mServiceCommandStandby = null;
				if (mSession != null) {
					// The session is stopped only when one or no callback remains registered;
					// otherwise it stays open for the other listeners. Alarms and the pending
					// standby are cleared in both cases.
					if(mCallbackList.size() <= 1) {
						mSession.stopSession();
						mSession = null;
					}
				}

				return result.toArray();
			}
			case SERVICE_COMMAND_FORCE_CLOSE:
			{
				CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_FORCE_CLOSE");
				// Closes without conditions. Host change, Wi-Fi loss, the disconnect alarm, a
				// completed standby request and account updates all use it.
				cancelAlarm();
				mServiceCommandStandby = null;
				if(mSession != null){
					mSession.stopSession();
					mSession = null;
				}

				return result.toArray();
			}

			case SERVICE_COMMAND_GAME_BOOT:
			{
				CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_GAME_BOOT");

				// -1 only means the request was sent; the outcome arrives later as
				// CALLBACK_RESULT_BOOT. Without a session it returns ERROR_SESSION_FAILED instead.
				// GAME_BOOT2 below follows the same pattern with CALLBACK_RESULT_BOOT2.
				if (mSession != null) {
					mSession.gameBoot(mTitleIdList);

					result.add(-1);
				} else {
					result.add(CompanionUtilResult.ERROR_SESSION_FAILED);
				}

				return result.toArray();
			}
			case SERVICE_COMMAND_GAME_BOOT2:
			{
				CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_GAME_BOOT2");

				if (mSession != null) {

					mSession.gameBoot2(obj);

					result.add(-1);
				} else {
					result.add(CompanionUtilResult.ERROR_SESSION_FAILED);
				}

				return result.toArray();
			}

			case SERVICE_COMMAND_OSK_START:
			{
				CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_OSK_START");

				// The OSK commands are silently dropped without a session; their results arrive
				// later through the OSK callbacks.
				if (mSession != null) {

					mSession.oskStart();

				}

				return result.toArray();
			}
			case SERVICE_COMMAND_OSK_CHANGE_STRING:
			{
				CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_OSK_CHANGE_STRING");

				if (mSession != null) {

					mSession.oskChgStr(obj);

				}

				return result.toArray();
			}
			case SERVICE_COMMAND_OSK_CONTROL:
			{
				CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_OSK_CONTROL");

				if (mSession != null) {

					mSession.oskControl(obj);

				}

				return result.toArray();
			}
			case SERVICE_COMMAND_SET_TITLE_ID:
			{
				CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_SET_TITLE_ID");

				@SuppressWarnings("unchecked")
				ArrayList<String> titleIds = (ArrayList<String>)obj;
				// Stores the caller's list itself rather than a copy, so the caller's later
				// changes show up in boot and discovery requests.
				mTitleIdList = titleIds;
				return result.toArray();
			}
			case SERVICE_COMMAND_GET_TITLE_ID:
			{
				CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_GET_TITLE_ID");

				// Returns an empty array, not null, when no IDs were set.
				if (mTitleIdList == null) {
					return new String[0];
				}
				return mTitleIdList.toArray(new String[mTitleIdList.size()]);
			}
			case SERVICE_COMMAND_GAME_BOOT_RESET:
			{
				CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_GAME_BOOT_RESET");

				if (mSession != null) {
					mSession.gameBootReset();
				}

				return result.toArray();
			}
			case SERVICE_COMMAND_STANDBY:
			{
				CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_STANDBY");

				// Any earlier pending request is dropped first. An argument that is not a
				// CompanionUtilServiceCommandStandby behaves like none.
				mServiceCommandStandby = null;

				if (null != obj
						&& obj instanceof CompanionUtilServiceCommandStandby) {
					mServiceCommandStandby = (CompanionUtilServiceCommandStandby) obj;
				}

				// With a request object and a session, the session gets its delay and the request
				// waits for standbyResultCallback; without a session the request gets -1 at once.
				// With no request object, a session is asked for standby with zero delay, and
				// nothing happens if there is no session.
				if (null != mServiceCommandStandby) {
					if (mSession != null) {
						mSession.standbyRequest(mServiceCommandStandby.getDelay());
					} else {
						mServiceCommandStandby.deliver(-1);
						mServiceCommandStandby = null;
					}
				} else {
					if (mSession != null) {
						mSession.standbyRequest(0L);
					}
				}
				return result.toArray();
			}
			case SERVICE_COMMAND_STANDBY_RESET:
			{
				CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_STANDBY_RESET");
				// Dropping the pending request means a later standby result will neither deliver
				// to it nor force-close.
				mServiceCommandStandby = null;
				if (mSession != null) {
					mSession.standbyResetRequest();
				}

				return result.toArray();
			}

			case SERVICE_COMMAND_RC_STATUS:
			{
				CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_RC_STATUS");
				if (mSession != null) {
					mSession.remoteControlRequest(obj);
				}

				return result.toArray();
			}
			case SERVICE_COMMAND_RETRY_LOGIN:
			{
				CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_RETRY_LOGIN");
				if (mSession != null) {
					mSession.retryLogin();
				}

				return result.toArray();
			}


			case SERVICE_COMMAND_START_DISCOVERY:
			{
				CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_START_DISCOVERY");
				boolean started = true;
				// Marks this client as game companion, which enables the wakeup path in LOGIN.
				mIsGameCompanion = true; //change mode
				// Reuses an existing discovery object. When startDiscovery fails, the object is
				// discarded so the next call builds a new one. Returns null on success and
				// {"false"} on failure.
				if(mDiscovery == null) {
					mDiscovery = new CompanionUtilDiscovery(CompanionUtilManager.isEmulator(), CompanionUtilManager.mBroadCastAddress);
					mDiscovery.setCallback(this);
				}
				if(mDiscovery.startDiscovery(mTitleIdList) == false){
					started = false;
					mDiscovery = null;
				}

				if(started) {
					return null;
				} else {
					return new String[]{"false"};
				}
			}
			case SERVICE_COMMAND_STOP_DISCOVERY:
			{
				CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_STOP_DISCOVERY");
				// Also ends any wakeup in progress, so deleteServer and changeServer stop treating
				// the target host as waking.
				if(mDiscovery != null) {
					mDiscovery.stopDiscovery();
				}
				if(mWakeup != null) {
					mWakeup.stopWakeup();
				}
				mIsWakeup = false;
				return null;
			}
			case SERVICE_COMMAND_LOGOUT:
			{
				CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_LOGOUT");
				if (mSession != null) {
					mSession.logout();
				}

				return null;
			}

			case SERVICE_COMMAND_IS_ANONYMOUS_DISCOVERY:
			{
				CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_IS_ANONYMOUS_DISCOVERY");
				return (!((mAnonymousDiscovery == null) || !mAnonymousDiscovery.isDiscovery())) ?
						result.add("true").toArray() : result.add("false").toArray();
			}
			case SERVICE_COMMAND_START_ANONYMOUS_DISCOVERY:
			{
				CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_START_ANONYMOUS_DISCOVERY");
				// The discovery object is kept between passes; only its result object is rebuilt.
				if(mAnonymousDiscovery == null) {
					mAnonymousDiscovery = new CompanionUtilDiscovery(CompanionUtilManager.isEmulator(), CompanionUtilManager.mBroadCastAddress);
					mAnonymousDiscovery.setCallback(mAnonymousDiscoveryCallback);
				}
				if(mWifiConnected || CompanionUtilManager.isEmulator()) {
					// Primed before the pass starts: a console answering at once goes into this result.
					mAnonymousDiscoveryResult = new CompanionUtilDiscoveryResult();
					mAnonymousDiscoveryResult.setError(-1);
					mAnonymousDiscoveryResult.setDetailError(0);
					mAnonymousDiscoveryResult.setReason(0);
					if(mAnonymousDiscovery.startDiscovery((ArrayList) obj) != false) {
						// Restarts the 5000 ms window. When it ends, DiscoveryTimerHandler stops
						// the pass and broadcasts what was collected.
						mDiscoveryTimerHandler.removeMessages(MSG_ANONYMOUS_DISCOVERY_TIMER);
						mDiscoveryTimerHandler.sendEmptyMessageDelayed(MSG_ANONYMOUS_DISCOVERY_TIMER, ANONYMOUS_DISCOVERY_TIMER);
						return result.add("true").toArray();
					}
					// A failed start discards the object, so the next request builds a new one.
					mAnonymousDiscovery = null;
				}
				// Reached without Wi-Fi (except on an emulator) or when the pass failed to start.
				// The result gets error 3, the no-network detail and reason 1, and the timer
				// message is sent at once, so listeners still receive
				// CALLBACK_RESULT_ANONYMOUS_DISCOVERY.
				mAnonymousDiscoveryResult = new CompanionUtilDiscoveryResult();
				mAnonymousDiscoveryResult.setError(3);
				mAnonymousDiscoveryResult.setDetailError(CompanionUtilResult.ERROR_DETAIL_NO_NETWORK);
				mAnonymousDiscoveryResult.setReason(1);
				mDiscoveryTimerHandler.removeMessages(MSG_ANONYMOUS_DISCOVERY_TIMER);
				mDiscoveryTimerHandler.sendEmptyMessage(MSG_ANONYMOUS_DISCOVERY_TIMER);
				return result.add("false").toArray();
			}
			case SERVICE_COMMAND_CANCEL_ANONYMOUS_DISCOVERY:
			{
				CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_CANCEL_ANONYMOUS_DISCOVERY");
				if ((mAnonymousDiscovery != null) && mAnonymousDiscovery.isDiscovery()) {
					mDiscoveryTimerHandler.removeMessages(MSG_ANONYMOUS_DISCOVERY_TIMER);
					mAnonymousDiscovery.stopDiscovery();
				}
				return result.toArray();
			}

			case SERVICE_COMMAND_CHANGE_SIGNIN_SSO_TYPE:
			{
				CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_CHANGE_SIGNIN_SSO_TYPE");
				if(obj != null) {
					// The argument must be an Integer.
					mNpAccountManager.changeSsoType(((Integer)obj).intValue());
				}
				return result.toArray();
			}

			case SERVICE_COMMAND_BOOT_DIALOG_CANCEL2:
			{
				CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_BOOT_DIALOG_CANCEL2");
				if (mSession != null) {
					mSession.bootDialogCancel2(obj);
				}
				return result.toArray();
			}

			case SERVICE_COMMAND_SEND_CLIENT_STATUS:
			{
				CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_SEND_CLIENT_STATUS");
				if (mSession != null) {
					mSession.sendClientStatus();
				}
				return result.toArray();
			}

			case SERVICE_COMMAND_COMMENT_VIEWER_START_REQUEST:
			{
				CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_COMMENT_VIEWER_START_REQUEST");
				if (mSession != null) {
					mSession.commentViewerStartRequest(obj);
				}
				return result.toArray();
			}
			case SERVICE_COMMAND_COMMENT_VIEWER_EVENT:
			{
				CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_COMMENT_VIEWER_START_REQUEST");
				if (mSession != null) {
					mSession.commentViewerEvent(obj);
				}
				return result.toArray();
			}
			case SERVICE_COMMAND_COMMENT_VIEWER_SEND_COMMENT:
			{
				CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_COMMENT_VIEWER_SEND_COMMENT");
				if (mSession != null) {
					mSession.commentViewerSendComment(obj);
				}
				return result.toArray();
			}
			default:
				break;
		}

		return result.toArray();
	}

	/**
	 * Feeds anonymous discovery events into mAnonymousDiscoveryResult only; nothing is broadcast
	 * until the timer fires.
	 */
	class AnonymousDiscoveryCallback implements ICompanionUtilDiscoveryCallback {
		AnonymousDiscoveryCallback() {
		}
		public void addServer(CompanionUtilServerData serverData)
		{
			CompanionUtilLogUtil.d(TAG, "Anonymous:addServer");
			// Relies on START_ANONYMOUS_DISCOVERY having created the result before the pass began.
			mAnonymousDiscoveryResult.addServer(serverData);
		}
		public void deleteServer(CompanionUtilServerData serverData)
		{
			CompanionUtilLogUtil.d(TAG, "Anonymous:deleteServer");
			mAnonymousDiscoveryResult.deleteServer(serverData);
		}
		public void changeServer(CompanionUtilServerData serverData)
		{
			CompanionUtilLogUtil.d(TAG, "Anonymous:changeServer");
			mAnonymousDiscoveryResult.changeServer(serverData);
		}
		public String getWifiIpAddress()
		{
			// Gives discovery the device IP and the subnet broadcast address, as getWifiIp builds
			// them.
			return getWifiIp();
		}
	}

	private static final String ACTION_REPEAT_ALARM = "com.ralverio.companionutil.ACTION_REPEAT_ALARM";
	private static final String ACTION_DISCONNECT_ALARM = "com.ralverio.companionutil.ACTION_DISCONNECT_ALARM";
	/** in seconds */
	private static final int REPEAT_ALARM_TIME = 30;
	/** in seconds */
	private static final int DISCONNECT_ALARM_TIME= 600;

	// asynctask for application active check.
	private ApplicationForegroundCheckTask mTask;

	/**
	 * Called whenever a session starts. The disconnect alarm fires after 600 s. Each repeat alarm,
	 * every 30 s, restarts it while the app is in the foreground, and the check task keeps that
	 * foreground flag current.
	 */
	private void startAlarm() {
		CompanionUtilLogUtil.i(TAG, "startAlarm");
		startRepeatAlarm();
		startDisconnectAlarm();

		startAppActiveCheckTask();
	}

	@SuppressLint("ShortAlarm")
	private void startRepeatAlarm() {
		CompanionUtilLogUtil.i(TAG, "startRepeatAlarm");
		Intent intent = new Intent();
		intent.setAction(ACTION_REPEAT_ALARM);
		intent.setPackage(getPackageName());
		// FLAG_CANCEL_CURRENT with the same action, package and request code 0 replaces any
		// earlier pending intent for this action, so calling this again does not stack alarms.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		long times = SystemClock.elapsedRealtime();
		// The first repeat fires 30 s from now (30 * 1000 ms) on the elapsed clock, then every 30
		// s. ELAPSED_REALTIME does not wake the device.
		times = times + REPEAT_ALARM_TIME * 1000L;
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME, times, REPEAT_ALARM_TIME * 1000L, pendingIntent);
	}

	private void startDisconnectAlarm() {
		CompanionUtilLogUtil.i(TAG, "startDisconnectAlarm");
		Intent intent = new Intent();
		intent.setAction(ACTION_DISCONNECT_ALARM);
		intent.setPackage(getPackageName());
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		long times = SystemClock.elapsedRealtime();
		times = times + DISCONNECT_ALARM_TIME * 1000L;
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Unlike the repeat alarm, this one wakes the device, so the 600 s limit can still end a
		// session while the device sleeps. It fires once and must be rescheduled to keep the
		// session.
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, times, pendingIntent);
	}

	private void startAppActiveCheckTask() {
		// Stops the previous task before starting a new one, so only one task polls at a time.
		if (mTask != null) {
			mTask.setRunning(false);
			mTask.cancel(true);
		}
		mTask = new ApplicationForegroundCheckTask();
		mTask.setRunning(true);

		// Runs on the thread pool executor so the endless loop does not block the serial AsyncTask
		// executor.
		mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	private class ApplicationForegroundCheckTask extends AsyncTask<Void, String, String> {
		private boolean mIsRunning;
		ApplicationForegroundCheckTask() {
			mIsRunning = false;
		}
		@Override
		protected String doInBackground(Void... params) {
			CompanionUtilLogUtil.d(TAG, "doInBackground start");
			// Polls every 10 s until setRunning(false). cancel(true) interrupts the sleep; the
			// exception is logged, and the loop then sees the cleared flag.
			while (mIsRunning) {
				// publishProgress moves the check to the main thread through onProgressUpdate.
				publishProgress("");
				final int sleepInterval = 10000;
				try {
					Thread.sleep(sleepInterval);
				} catch (Exception e) {
					CompanionUtilLogUtil.e(TAG, e.getClass() + " : " + e.getCause());
				}
			}
			CompanionUtilLogUtil.d(TAG, "doInBackground end");
			return null;
		}
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			CompanionUtilSessionService.this.setAppForeground(isApplicationActive());
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			CompanionUtilLogUtil.d(TAG, "onPostExecute");
		}
		public void setRunning(boolean value) {
			this.mIsRunning = value;
		}
		private boolean isApplicationActive() {
			// Returns false only when the process list was read and this package's process was not
			// in the foreground. A null list or an exception counts as active, so neither causes a
			// disconnect.
			boolean ret = true;
			CompanionUtilLogUtil.d(TAG, "isApplicationActive");
			try {
				ActivityManager activityManager = (ActivityManager) CompanionUtilSessionService.this.getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningAppProcessInfo> appProcesses =  activityManager.getRunningAppProcesses();
				if (appProcesses != null) {
					String packageName = CompanionUtilSessionService.this.getPackageName();
					for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
						// Matches on a process name equal to the package name, so only the main
						// process counts.
						if (appProcess.processName.equals(packageName)) {
							CompanionUtilLogUtil.d(TAG, "isApplicationActive:true:importance = " + appProcess.importance);
							if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
								CompanionUtilLogUtil.d(TAG, "isApplicationActive:true");
								return ret;
							}
						}
					}
					CompanionUtilLogUtil.d(TAG, "isApplicationActive:false");
					ret = false;
				} else {
					CompanionUtilLogUtil.w(TAG, "isApplicationActive:true[appProcesses is null]");
				}
			} catch (Exception e) {
				CompanionUtilLogUtil.e(TAG, e.getClass() + " : " + e.getCause());
				CompanionUtilLogUtil.w(TAG, "isApplicationActive:true[unknown]");
			}
			return ret;
		}
	}

	/**
	 * Cancelling alarms that are not set, and a null task, both do nothing, so every close path
	 * can call this.
	 */
	private void cancelAlarm() {
		CompanionUtilLogUtil.i(TAG, "cancelAlarm");
		cancelRepeatAlarm();
		cancelDisconnectAlarm();

		cancelAppActiveCheckTask();
	}

	private void cancelRepeatAlarm() {
		CompanionUtilLogUtil.i(TAG, "cancelRepeatAlarm");
		Intent intent = new Intent();
		intent.setAction(ACTION_REPEAT_ALARM);
		intent.setPackage(getPackageName());
		// The pending intent is rebuilt with the same action, package and request code so that
		// AlarmManager.cancel matches the scheduled one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.cancel(pendingIntent);
	}

	private void cancelDisconnectAlarm() {
		CompanionUtilLogUtil.i(TAG, "cancelDisconnectAlarm");
		Intent intent = new Intent();
		intent.setAction(ACTION_DISCONNECT_ALARM);
		intent.setPackage(getPackageName());
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.cancel(pendingIntent);
	}

	private void cancelAppActiveCheckTask() {
		if (mTask != null) {
			mTask.setRunning(false);
			mTask.cancel(true);
			mTask = null;
		}
	}

	private final BroadcastReceiver mAlarmReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {

			// An alarm that arrives after the session ended cancels everything and does nothing
			// else.
			if(null == mSession || false == mSession.isSocketAlive()) {
				cancelAlarm();
				return;
			}

			// This is the last value the check task published, so it can be up to about 10 s old.
			boolean active = isAppForeground();
			CompanionUtilLogUtil.d(TAG, "onReceive : " + active);

			if (intent.getAction().equals(ACTION_REPEAT_ALARM)) {
				CompanionUtilLogUtil.i(TAG, "ACTION_REPEAT_ALARM time up");
				// In the foreground, each repeat tick pushes the disconnect deadline 600 s ahead.
				// Example: a foreground tick at t=0 sets the deadline to t=600; if the app then
				// stays in the background, no later tick moves the deadline.
				if (active) {
					CompanionUtilSessionService.this.startDisconnectAlarm();
				}
			} else if (intent.getAction().equals(ACTION_DISCONNECT_ALARM)) {
				CompanionUtilLogUtil.i(TAG, "ACTION_DISCONNECT_ALARM time up");
				if (active) {
					CompanionUtilSessionService.this.startDisconnectAlarm();
				} else {
					// In the background at the deadline, the session is force-closed.
					serviceCommand(SERVICE_COMMAND_FORCE_CLOSE, null);
				}
			}
		}
	};

	private void broadCast(int type,Object obj) {
		// iterate over a copy so callbacks may register/unregister safely
		@SuppressWarnings("unchecked")
		ArrayList<ICompanionUtilSessionServiceCallback> callbacks =
				(ArrayList<ICompanionUtilSessionServiceCallback>)mCallbackList.clone();

		for (ICompanionUtilSessionServiceCallback callback : callbacks)
		{
			// Listeners run synchronously on the caller's thread, in registration order.
			callback.onResultReady(type,obj);
		}
	}

	public void loginResultCallback(CompanionUtilPacketLoginResult packet)
	{
		CompanionUtilLogUtil.i(TAG, "loginResultCallback Result" + packet );
		if (mServerData != null) {
			// A standby option of 0 marks the host as supporting standby mode; SET_SERVERDATA
			// keeps that flag for the same GUID.
			mServerData.setSupportStandbyMode(
					packet.getStandbyOption() == 0);
		}
		broadCast(CALLBACK_RESULT_LOGIN,packet);
		// A login result ends the main discovery pass.
		if(mDiscovery!=null) mDiscovery.stopDiscovery();
	}

	public void logoutResultCallback(CompanionUtilPacketLogoutResult packet)
	{
		CompanionUtilLogUtil.i(TAG, "logoutResultCallback Result" + packet );
		broadCast(CALLBACK_RESULT_LOGOUT,packet);
	}

	public void bootResultCallback(CompanionUtilPacketBootResult packet)
	{
		CompanionUtilLogUtil.i(TAG, "PacketBootResult Result " + packet );
		broadCast(CALLBACK_RESULT_BOOT,packet);
	}

	public void bootResult2Callback(com.ralverio.companionutil.CompanionUtilPacketBootResult2 packet)
	{
		CompanionUtilLogUtil.i(TAG, "PacketBootResult2 Result " + packet );
		broadCast(CALLBACK_RESULT_BOOT2,packet);
	}

	public void oskStartResultCallback(CompanionUtilPacketOSKStartResult packet)
	{
		CompanionUtilLogUtil.i(TAG, "oskStartResultCallback Result " + packet );
		broadCast(CALLBACK_RESULT_OSK_INIT_STRING,packet);
	}

	public void oskChangeStringsCallback(CompanionUtilPacketOSKChangeStrings packet)
	{
		CompanionUtilLogUtil.i(TAG, "oskChangeStringsCallback Result " + packet );
		broadCast(CALLBACK_RESULT_OSK_CHANGE_STRING,packet);
	}

	public void oskControlCallback(CompanionUtilPacketOSKControl packet)
	{
		CompanionUtilLogUtil.i(TAG, "oskControlCallback Option [" + packet.getOption() +"]");
		broadCast(CALLBACK_RESULT_OSK_CONTROL, packet);
	}

	public void standbyResultCallback(CompanionUtilPacketStandbyResult packet){
		CompanionUtilLogUtil.i(TAG, "standbyResultCallback Result " + packet );
		broadCast(CALLBACK_RESULT_STANDBY,packet);

		// A standby started through SERVICE_COMMAND_STANDBY with a request object ends with -1 to
		// the request and a forced close. A standby without one only broadcasts.
		if (null != mServiceCommandStandby) {
			mServiceCommandStandby.deliver(-1);
			mServiceCommandStandby = null;
			serviceCommand(SERVICE_COMMAND_FORCE_CLOSE, null);
		}
	}

	public void httpdStatusCallback(CompanionUtilPacketHttpdStatus packet)
	{
		CompanionUtilLogUtil.i(TAG, "httpdStatusCallback Result " + packet );
		// The store is filled before the broadcast, so listeners can read the new values from
		// CompanionUtilStoreHttpdStatus.
		mHttpdStatus.setStatus(packet.getStatusHttpd());
		mHttpdStatus.setPort(packet.getPort());
		mHttpdStatus.setOrientation(packet.getOptionOrientation());
		mHttpdStatus.setSupportHostInformation(packet.isSupportHostInformation());
		mHttpdStatus.setLanguage(packet.getOptionLanguage());
		mHttpdStatus.setDateFormat(packet.getOptionDateFormat());
		mHttpdStatus.setTimeFormat(packet.getOptionTimeFormat());
		mHttpdStatus.setTimeZone(packet.getOptionTimeZoneOffset());
		mHttpdStatus.setSummertime(packet.getOptionSummertimeSetting());
		mHttpdStatus.setSupportZoom(packet.isSupportZoom());

		broadCast(CALLBACK_RESULT_HTTPD_STATUS,packet);
	}

	public void screenStatusCallback(CompanionUtilPacketScreenStatus packet)
	{
		CompanionUtilLogUtil.i(TAG, "screenStatusCallback Result " + packet );
		mScreenStatus.setStatus(packet.getStatus());
		broadCast(CALLBACK_RESULT_SCREEN_STATUS,packet);
	}

	public void serverStatusCallback(CompanionUtilPacketServerStatus packet)
	{
		CompanionUtilLogUtil.i(TAG, "serverStatusCallback Result " + packet );
		// Only transitions are broadcast: the comment viewer on-air state and the host OSK open
		// state are each compared with the stored value first.
		boolean prevOnAir = mScreenStatus.isCommentViewerOnAir();
		boolean nowOnAir = packet.isCommentViewerOnAir();
		mScreenStatus.setCommentViewerOnAir(nowOnAir);
		if (prevOnAir != nowOnAir) {
			broadCast(CALLBACK_RESULT_COMMENT_VIEWER_AIR, nowOnAir);
		}

		boolean prevServerOpened = mOskStatus.isServerOskOpened();
		boolean nowServerOpened = packet.isOskOpened();
		mOskStatus.setServerOpened(nowServerOpened);
		if(prevServerOpened != nowServerOpened) {
			broadCast(CALLBACK_RESULT_OSK_STATUS_UPDATED, nowServerOpened);
		}
	}

	public void socketCloseCallback()
	{
		CompanionUtilLogUtil.i(TAG, "socketCloseCallback");
		// Checked before the stores are cleared, because clear resets the stored OSK state;
		// listeners then learn the OSK has closed.
		if (mOskStatus.isServerOskOpened()) //check ServerCommand open/not open
			broadCast(CALLBACK_RESULT_OSK_STATUS_UPDATED, false);
		mHttpdStatus.clear();
		mScreenStatus.clear();
		mOskStatus.clear();
		// mSession itself is left as it is; only timers, stores and the pending standby are reset.
		cancelAlarm();
		mServiceCommandStandby = null;
		broadCast(CALLBACK_RESULT_SOCKET_CLOSE,null);
	}

	public void commentViewerStartResultCallback(CompanionUtilPacketCommentViewerStartResult packet)
	{
		CompanionUtilLogUtil.i(TAG, "commentViewerStartResultCallback Result " + packet );
		broadCast(CALLBACK_RESULT_COMMENT_VIEWER_START_RESULT, packet);
	}
	public void commentViewerNewCommentCallback(CompanionUtilPacketCommentViewerNewComment packet)
	{
		CompanionUtilLogUtil.i(TAG, "commentViewerNewCommentCallback Result " + packet );
		broadCast(CALLBACK_RESULT_COMMENT_VIEWER_NEW_COMMENT, packet);
	}
	public void commentViewerNewCommentHalfCallback(CompanionUtilPacketCommentViewerNewCommentHalf packet)
	{
		CompanionUtilLogUtil.i(TAG, "commentViewerNewCommentHalfCallback Result " + packet );
		broadCast(CALLBACK_RESULT_COMMENT_VIEWER_NEW_COMMENT_HALF, packet);
	}
	public void commentViewerEventCallback(CompanionUtilPacketCommentViewerEvent packet)
	{
		CompanionUtilLogUtil.i(TAG, "commentViewerEventCallback Result " + packet );
		broadCast(CALLBACK_RESULT_COMMENT_VIEWER_EVENT, packet);
	}

	private final BroadcastReceiver mConnectivityActionReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			// Re-reads the Wi-Fi state on every connectivity broadcast; only a change has any
			// effect.
			CompanionUtilSessionService.this.onWifiConnectedChanged(CompanionUtilManager.isWifiConnected(getApplicationContext()));
		}
	};

	private void onWifiConnectedChanged(boolean connected) {
		// Gaining Wi-Fi is only recorded. Losing it force-closes: a stored true followed by a
		// broadcast reporting false sets the field to false and sends FORCE_CLOSE.
		if (connected != mWifiConnected) {
			mWifiConnected = connected;
			if (!mWifiConnected) {
				CompanionUtilLogUtil.i(TAG, "Wifi Disconnected!!");
				serviceCommand(SERVICE_COMMAND_FORCE_CLOSE, null);
			}
		}
	}

	public void addServer(CompanionUtilServerData serverData)
	{
		CompanionUtilLogUtil.d(TAG+":addServer",serverData.toString());
		// Every report is broadcast. A report for the selected host's GUID also refreshes
		// mServerData with a clone.
		CompanionUtilSessionService.this.broadCast(CALLBACK_RESULT_ADD_SERVER, serverData);
		if(mServerData != null){
			if(serverData.getGuid().equals(mServerData.getGuid())){
				mServerData = serverData.clone();
			}
		}
	}

	public void deleteServer(CompanionUtilServerData serverData)
	{
		CompanionUtilLogUtil.d(TAG+":deleteServer",serverData.toString());
		CompanionUtilSessionService.this.broadCast(CALLBACK_RESULT_DELETE_SERVER, serverData);

		// During wakeup, losing the target host ends the wakeup. Listeners get a synthesized
		// CALLBACK_RESULT_LOGIN with the values shown, and discovery returns to normal mode.
		if(mServerData != null && mIsWakeup){
			if(serverData.getGuid().equals(mServerData.getGuid())){
				CompanionUtilPacketLoginResult result = new CompanionUtilPacketLoginResult(
						2050,0);
				CompanionUtilSessionService.this.broadCast(CALLBACK_RESULT_LOGIN, result);
				mDiscovery.stopDiscovery();
				mWakeup.stopWakeup();
				mIsWakeup = false;
				mDiscovery.setSearchMode(CompanionUtilDiscovery.MODE_DISCOVERY);
			}
		}
	}

	public void changeServer(CompanionUtilServerData serverData)
	{
		CompanionUtilLogUtil.d(TAG+":changeServer",serverData.toString());
		CompanionUtilSessionService.this.broadCast(CALLBACK_RESULT_CHANGE_SERVER, serverData);
		// During wakeup, any change to the target host ends the wakeup. If the host now reports
		// STATUS_RUNNING, the login that LOGIN put off happens here with a fresh session and
		// alarms, and discovery switches to launch mode.
		if(mServerData != null && mIsWakeup){
			if(serverData.getGuid().equals(mServerData.getGuid())){
				mDiscovery.stopDiscovery();
				mWakeup.stopWakeup();
				mIsWakeup = false;

				if(serverData.getStatus() == CompanionUtilDiscovery.STATUS_RUNNING){
					//login
					mServerData = serverData.clone();

					if(mSession != null) mSession.stopSession();
					mSession = new CompanionUtilSession(mServerData.getIpAddress(),mServerData.getPort());
					mSession.setCallback(this);
					startAlarm();
					mSession.startSession();

					mDiscovery.setSearchMode(CompanionUtilDiscovery.MODE_LAUNCH);
				}
			}
		}
	}

	public String getWifiIpAddress() {
		return getWifiIp();
	}

	public String getWifiIp() {
		String ip = null;
		String addr = null;
		// Returns null without ACCESS_WIFI_STATE or without connection info. Otherwise it returns
		// the IP, followed by a comma and the subnet broadcast address when DHCP info exists.
		if (CompanionUtilRuntimePermissionUtils.checkSelfPermission(this, android.Manifest.permission.ACCESS_WIFI_STATE)) {
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
			WifiInfo wifiinfo = wifiManager.getConnectionInfo();
			if (wifiinfo != null) {
				ip = intToIpString(wifiinfo.getIpAddress());
				DhcpInfo dhcpinfo = wifiManager.getDhcpInfo();
				if (dhcpinfo != null) {
					addr = intToIpString(wifiinfo.getIpAddress() | (~dhcpinfo.netmask));
					ip = ip + "," + addr;
				}
			}
		} else {
			CompanionUtilLogUtil.w(TAG, "no permission warning:android.Manifest.permission.ACCESS_WIFI_STATE");
		}
		return ip;
	}
   /**
     * IPアドレスをint型からString型に変換する
     * @param address
     * @return
     */
	private String intToIpString(int address) {
		// ipAddressは32bit整数型であり、下位から8bitずつIPアドレスを表す4つの数値を持つ
		return String.format(Locale.ENGLISH,
				"%d.%d.%d.%d", address & 0xFF, (address >> 8) & 0xFF, (address >> 16) & 0xFF, (address >> 24) & 0xFF);
	}

	public CompanionUtilDebugSetting loadDebugSettings() {
		CompanionUtilDebugSetting settings = null;
		// Returns null in release builds. In debug builds, missing keys default to debug off, an
		// empty version and encryption on.
		if (BuildConfig.DEBUG) {
			SharedPreferences pref = getSharedPreferences("debug_settings", MODE_PRIVATE);
			settings = new CompanionUtilDebugSetting();
			settings.setDebug(pref.getBoolean("enable_debug_settings_key", false));
			settings.setApplicationVersion(pref.getString("apl_version_key", ""));
			settings.setEncrypt(pref.getBoolean("enable_encrypt_key", true));
		}
		return settings;
	}

	/**
	 * Holds the service weakly so a pending timer message does not keep it alive; if the service
	 * is gone, the message is ignored.
	 */
	private static class DiscoveryTimerHandler extends Handler {
		private final WeakReference<CompanionUtilSessionService> mService;

		public DiscoveryTimerHandler(CompanionUtilSessionService service) {
			mService = new WeakReference<CompanionUtilSessionService>(service);
		}
		@Override
		public void handleMessage(Message msg){
			CompanionUtilLogUtil.d(TAG, "what["+msg.what+"]");
			CompanionUtilSessionService service = mService.get();
			if(service != null){
				switch(msg.what){
					case MSG_ANONYMOUS_DISCOVERY_TIMER:
						if (service.mAnonymousDiscovery != null) {
							service.mAnonymousDiscovery.stopDiscovery();
						}
						// Runs when the 5000 ms window ends, or at once when the pass could not
						// start; in that case the result carries the prepared error values.
						service.broadCast(CALLBACK_RESULT_ANONYMOUS_DISCOVERY, service.mAnonymousDiscoveryResult);
						break;
					default:
						break;
				}
			}
		}
	}

	private void setAppForeground(boolean active) {
		synchronized(mSyncObject) {
			mIsAppForeground = active;
		}
	}

	private boolean isAppForeground() {
		boolean ret;
		synchronized(mSyncObject) {
			ret = mIsAppForeground;
		}
		return ret;
	}
	public class SessionServiceBinder extends Binder {
		/**
		 * Package-private, so only code in this package can reach the service object through the
		 * binder.
		 */
		ICompanionUtilSessionService getService() {
			return CompanionUtilSessionService.this;
		}
	}

	private final ICompanionUtilNpAccountManagerCallback mNpAccountManagerCallback = new ICompanionUtilNpAccountManagerCallback() {
		@Override
		public void handleEvent(CompanionUtilNpAccountManager.EventType eventType, Bundle eventData) {
			CompanionUtilLogUtil.i(TAG, "notifyEvent:" + eventType);
			switch (eventType) {
				case INSTANCE_INVALIDATED:
					notifyAccountUpdated(eventType);
					break;
				case ACCOUNT_SIGNED_OUT:
					notifyAccountUpdated(eventType);
					break;
				case ACCOUNT_CHANGED:
					// A changed account that matches the current token digest is treated as no
					// change. An empty or missing tag counts as a mismatch.
					if (!checkMatchDigest(eventData)) {
						notifyAccountUpdated(eventType);
					}
					break;
				case ACCOUNT_REMOVED:
					notifyAccountUpdated(eventType);
					break;
				default:
					break;
			}
		}

		public void notifyAccountUpdated(CompanionUtilNpAccountManager.EventType eventType) {
			boolean isSignedIn = CompanionUtilStoreToken.getInstance().hasAccessToken();
			CompanionUtilLogUtil.d(TAG, "notifyAccountUpdated:[" + isSignedIn + "]" + eventType);
			// Acts only while a token is held: it clears the token and account, force-closes the
			// session and tells listeners. When already signed out there is nothing to do.
			if (isSignedIn) {
				CompanionUtilStoreToken.getInstance().clear();
				CompanionUtilStoreAccount.getInstance().clear();
				serviceCommand(SERVICE_COMMAND_FORCE_CLOSE, null);
				broadCast(CALLBACK_RESULT_SIGNIN_ACCOUNT_UPDATED, eventType);
			}
		}

		private boolean checkMatchDigest(Bundle eventData) {
			boolean dataResult = false;
			if (eventData != null) {
				// The tag comes from the event bundle under the key "pl1" and defaults to empty.
				String dataTag = eventData.getString("pl1", "");
				String currentDigest = mStoreToken.getToken().digest;
				CompanionUtilLogUtil.d(TAG, "[now]:" + currentDigest+ " [chg]:" + dataTag);
				if (!dataTag.isEmpty() && dataTag.equals(currentDigest)) {
					dataResult = true;
				}
			}
			CompanionUtilLogUtil.d(TAG, "checkMatchDigest: " + dataResult);
			return dataResult;
		}
	};
}
