/*
 * Lets the user pick a server from a list filled in live by server discovery, then returns the
 * choice to the caller as a CompanionUtilServerData extra under
 * CompanionUtilManager.KEY_SERVER_DATA. The activity binds to the session service, registers
 * itself as callback and restarts discovery once the binding arrives. Add, delete and change
 * callbacks are posted to a Handler, which applies them to the adapter on the main thread. onStart
 * and onStop restart and stop discovery, and finishing or destroy unregisters the callback and
 * unbinds. Cancel, the toolbar's navigation button and Back return an empty record, and a network
 * failure returns an error record behind a dialog.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

/**
 * サーバー検索・選択画面
 */
public class CompanionUtilDiscoveryActivity extends CompanionUtilBaseActivity implements ICompanionUtilSessionServiceCallback {

	/** ログ用TAG */
	private static final String TAG = CompanionUtilDiscoveryActivity.class.getSimpleName();

	/** セッション管理機能(サービス)インターフェース */
	private ICompanionUtilSessionService mSessionServiceIf = null;

	/** セッション管理機能(サービス)へのバインド中フラグ */
	private boolean mBound = false;

	/** 発見したサーバーリスト */
	private ArrayList<CompanionUtilServerData> mList = null;

	/** サーバーの列表示用アダプター */
	private CompanionUtilServerListAdapter mAdapter = null;

	/** サーバーアイテム追加メッセージ定義 */
	private static final int MSG_ADD_SERVER = 0;

	/** サーバーアイテム削除メッセージ定義 */
	private static final int MSG_DELETE_SERVER = 1;

	/** サーバーアイテムアップデートメッセージ定義 */
	private static final int MSG_CHANGE_SERVER = 2;

	/** ハンドラー */
	private CompanionUtilDiscoveryHandler mHandler;

	/** アラートダイアログのインスタンス */
	private AlertDialog mAlertDialog = null;

	/**
	 * Android requires requestWindowFeature before setContentView, so the title flag is set before
	 * updateView inflates the layout, and mList is created first because the adapter wraps it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStatusBarColor();

		//通信サービスに接続
		Intent intent = new Intent(this, CompanionUtilSessionService.class);
		// Binding is asynchronous, so mSessionServiceIf stays null until onServiceConnected;
		// mBound records whether unbindService is owed later.
		mBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

		//メッセージ受信用ハンドラーの生成
		mHandler = new CompanionUtilDiscoveryHandler(this);

		//タイトル無し
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		//リスト生成
		mList = new ArrayList<CompanionUtilServerData>();

		//レイアウトの設定
		updateView();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only logs: updateView is not called, so the layout and adapter built in onCreate are
		// kept as they are.
		super.onConfigurationChanged(newConfig);
		CompanionUtilLogUtil.d(TAG, "onConfigurationChanged");
	}

	/**
	 * 表示更新処理
	 */
	private void updateView() {
		//レイアウトの設定
		setContentView(R_layout("companionutil_layout_activity_discovery"));

		//ツールバーの設定
		Toolbar toolbar = (Toolbar)findViewById(R_id("com_ralverio_companionutil_toolbar"));
		// The toolbar is optional in the layout; without it there is no navigation button and only
		// Back or a list pick can close the screen.
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The navigation button goes through the same cancel path as Back.
					onButtonCancelClick(null);
				}
			});
		}

		//アダプター生成(レイアウト「リスト」の各列を設定します)
		mAdapter = new CompanionUtilServerListAdapter(this, R_layout("companionutil_layout_column"), mList);
		//リストに追加
		ListView list = (ListView) findViewById(R.id.listView);
		// The adapter is built over mList, so the handler's add and remove calls change mList as
		// well.
		list.setAdapter(mAdapter);
		//リスト項目選択時に呼び出されるコールバック
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onListItemClick((ListView)parent, view, position, id);
			}
		});
		// While the adapter is empty, the emptyElement view is shown in place of the list.
		list.setEmptyView(findViewById(R.id.emptyElement));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Releasing the service here, while finishing, stops callbacks before destruction. Clearing
		// the field and mBound keeps onDestroy from unbinding a second time.
		if (isFinishing()) {
			if (mSessionServiceIf != null) {
				//セッションサービスに対する通信を解除し、コールバックを解除
				mSessionServiceIf.unregisterCallback(this);
				mSessionServiceIf = null;
			}
			if (mBound) {
				unbindService(mConnection);
				mBound = false;
			}
		}
	}

	/**
	 * Stops discovery whenever the screen leaves view; this is skipped if the service is not or no
	 * longer connected.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (mSessionServiceIf != null) {
			//サーバー検出を停止する。
			mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// On the first start the binding has not arrived yet, so this block runs only when coming
		// back from stopped; old entries are cleared and discovery is stopped then started to
		// rebuild the list from scratch.
		if (mSessionServiceIf != null) {
			//登録されているサーバーを削除
			mAdapter.clear();
			//サーバー検出を一旦停止する。
			mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);
			//サーバー検出を開始する。
			mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_START_DISCOVERY, null);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		CompanionUtilLogUtil.d(TAG, "onDestroy");
		// Drops queued list updates so the handler does not touch the adapter after destruction.
		mHandler.removeMessages(MSG_ADD_SERVER);
		mHandler.removeMessages(MSG_CHANGE_SERVER);
		mHandler.removeMessages(MSG_DELETE_SERVER);
		if (mSessionServiceIf != null) {
			mSessionServiceIf.unregisterCallback(this);
			mSessionServiceIf = null;
		}
		// Unbound even when the service never connected, had no network or returned no interface.
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = false;
		//Back key is tap
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			//この画面のキャンセルボタンを押したときと同じ処理を実行
			onButtonCancelClick(null);
			result = true;
		} else {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}

	/**
	 * キャンセルボタンが押された際に呼び出されるコールバック
	 * @param v	Viewオブジェクト
	 */
	private void onButtonCancelClick(View v) {
		//キャンセルとしてServerDataを生成する。
		//ID、NAME、URLは使わないので空の値を入れる
		CompanionUtilServerData serverData = new CompanionUtilServerData("", "", "", 0);
		// A cancel is returned with RESULT_OK like a pick, with empty id, name and URL, port 0 and
		// error 0, so the caller can only tell it apart by the data.
		serverData.setError(0);
		serverData.setDetailError(0);
		CompanionUtilLogUtil.d(TAG, String.format(Locale.ENGLISH, "onButtonCancelClick: %s", serverData.getName()));
		//Intentを使って呼び出し元へ値を戻す
		Intent intent = new Intent();
		intent.putExtra(CompanionUtilManager.KEY_SERVER_DATA, serverData);
		setResult(Activity.RESULT_OK, intent);

		//サーバー検出を停止する。
		if (mSessionServiceIf != null) {
			// Discovery is stopped explicitly here before finishing.
			mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);
		}

		//表示を終了する
		finish();
	}

	/**
	 * リストの項目をクリックしたときに呼び出されるコールバック
	 * @param l       ListView
	 * @param v       View
	 * @param position リストのインデックス
	 * @param id      アイテムのID
	 */
	private void onListItemClick(ListView l, View v, int position, long id) {
		// The item is the CompanionUtilServerData held by the adapter; it is marked RESULT_OK and
		// returned as the result.
		CompanionUtilServerData serverData = (CompanionUtilServerData)l.getItemAtPosition(position);
		serverData.setError(CompanionUtilResult.RESULT_OK);
		serverData.setDetailError(0);
		CompanionUtilLogUtil.i(TAG, String.format(Locale.ENGLISH, "onListItemClick: %s", serverData.getName()));
		//Intentを使って呼び出し元へ値を戻す
		Intent intent = new Intent();
		intent.putExtra(CompanionUtilManager.KEY_SERVER_DATA, serverData);
		setResult(Activity.RESULT_OK, intent);

		//表示を終了する
		finish();
	}

	/**
	 * ネットワークエラーダイアログ表示
	 */
	private void showNetworkErrorDialog() {
		// Any earlier dialog is closed first so that mAlertDialog refers to at most one open
		// dialog.
		dismissAlertDialog();
		String errString = getResources().getString(R_string("com_ralverio_companionutil_msg_error_network_connection"));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CompanionUtil_Theme_DialogAlert);
		builder.setMessage(errString);
		builder.setPositiveButton(getResources().getString(R_string("com_ralverio_companionutil_msg_ok")), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismissAlertDialog();
					//Intentを使って呼び出し元へ値を戻す
					CompanionUtilServerData serverData = new CompanionUtilServerData("", "", "", 0);
					serverData.setError(CompanionUtilResult.ERROR_SESSION_FAILED); //ネットワーク切断
					serverData.setDetailError(CompanionUtilResult.ERROR_DETAIL_NO_NETWORK);
					Intent intent = new Intent();
					intent.putExtra(CompanionUtilManager.KEY_SERVER_DATA, serverData);
					// Here the result code itself is ERROR_SESSION_FAILED, not RESULT_OK, and the
					// detail error marks a missing network.
					setResult(CompanionUtilResult.ERROR_SESSION_FAILED, intent);

					//表示を終了する
					finish();
			}
		});
		//ダイアログがキャンセルされた場合も同様に結果を返して終了する。
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Dismissing by Back or outside touch returns the same error result as the OK
				// button.
				dismissAlertDialog();
				//Intentを使って呼び出し元へ値を戻す
				CompanionUtilServerData serverData = new CompanionUtilServerData("", "", "", 0);
				serverData.setError(CompanionUtilResult.ERROR_SESSION_FAILED); //ネットワーク切断
				serverData.setDetailError(CompanionUtilResult.ERROR_DETAIL_NO_NETWORK);
				Intent intent = new Intent();
				intent.putExtra(CompanionUtilManager.KEY_SERVER_DATA, serverData);
				setResult(CompanionUtilResult.ERROR_SESSION_FAILED, intent);

				//表示を終了する
				finish();
			}
		});
		// No window is shown for an activity that is already finishing; mAlertDialog then stays
		// null.
		if (!isFinishing()) {
			//ダイアログを表示する
			mAlertDialog = builder.show();
		}
	}

	private void dismissAlertDialog() {
		// Safe to call repeatedly: the reference is cleared after the first dismiss.
		if(mAlertDialog != null){
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}
	}

	/**
	 * セッション管理機能(サービス)接続情報
	 */
	private final ServiceConnection mConnection = new ServiceConnection() {

		/** サービス接続時に呼び出されるコールバック */
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// A connection that arrives once the activity is finishing starts nothing.
			if (isFinishing()) {
				return;
			}
			// With no network, no callback is registered and no discovery starts; the binding
			// stays and is released in onDestroy.
			if (CompanionUtilManager.isNetworkConnected(CompanionUtilDiscoveryActivity.this)) {
				CompanionUtilLogUtil.d(TAG, "onServiceConnected");
				mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder)service).getService();
				// On a null interface the method returns with nothing registered, and the screen
				// stays open with an empty list.
				if (mSessionServiceIf == null) {
					CompanionUtilLogUtil.e(TAG, "getService() is failed");
					return;
				}
				//コールバックの登録
				mSessionServiceIf.registerCallback(CompanionUtilDiscoveryActivity.this);
				//サーバー検出を停止する。
				mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);
				//サーバー検出を開始する。
				String[] result = mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_START_DISCOVERY, null);
				//エラー発生時はCallBackを使わない
				if (result != null) {
					// A null result is treated as success; only a first element of "false" counts
					// as failure, which unregisters the callback and shows the error dialog.
					if (result[0].equals("false")) {
						//エラーが返された場合コールバックの登録を解除
						mSessionServiceIf.unregisterCallback(CompanionUtilDiscoveryActivity.this);
						//ダイアログ出す
						showNetworkErrorDialog();
					}
				}
			} else {
				showNetworkErrorDialog();
			}
		}

		/** サービス終了時に呼び出されるコールバック */
		@Override
		public void onServiceDisconnected(ComponentName className) {
			CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
			// Clearing the interface makes onStart, onStop and the cancel path skip their service
			// commands until a new connection arrives.
			if (mSessionServiceIf != null) {
				//コールバックの登録解除
				mSessionServiceIf.unregisterCallback(CompanionUtilDiscoveryActivity.this);
				mSessionServiceIf = null;
			}
		}
	};

	/**
	 * セッションサービスからのリザルトコールバック
	 * @param command	値
	 * @param dataMap	詳細結果
	 */
	@Override
	public void onResultReady(int command, Object data) {
		CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + command + "]");
		// Server changes are posted with the data object instead of touching the adapter here, so
		// that the handler created on the main thread applies them whatever thread calls this
		// method.
		switch (command) {
		case CompanionUtilSessionService.CALLBACK_RESULT_ADD_SERVER:
			mHandler.sendMessage(Message.obtain(mHandler, MSG_ADD_SERVER, data));
			break;
		case CompanionUtilSessionService.CALLBACK_RESULT_DELETE_SERVER:
			mHandler.sendMessage(Message.obtain(mHandler, MSG_DELETE_SERVER, data));
			break;
		case CompanionUtilSessionService.CALLBACK_RESULT_CHANGE_SERVER:
			mHandler.sendMessage(Message.obtain(mHandler, MSG_CHANGE_SERVER, data));
			break;
		case CompanionUtilSessionService.CALLBACK_RESULT_SIGNIN_ACCOUNT_UPDATED:
			// Finishes without calling setResult, so the caller gets any result set earlier or the
			// default cancel code.
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * メインスレッドで画面操作を行うメッセージハンドラ
	 */
	private static class CompanionUtilDiscoveryHandler extends Handler {
		/**
		 * Held weakly so that queued messages do not keep a destroyed activity alive.
		 */
		private final WeakReference<CompanionUtilDiscoveryActivity> mActivity;
		public CompanionUtilDiscoveryHandler( CompanionUtilDiscoveryActivity activity ){
			mActivity = new WeakReference<CompanionUtilDiscoveryActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			CompanionUtilDiscoveryActivity activity = mActivity.get();
			// Messages that arrive after the activity is collected or finishing are dropped.
			if (activity != null && !activity.isFinishing()) {
				switch (msg.what) {
				case MSG_ADD_SERVER:
					activity.mAdapter.add((CompanionUtilServerData)msg.obj);
					break;
				case MSG_DELETE_SERVER:
					activity.mAdapter.remove((CompanionUtilServerData)msg.obj);
					break;
				case MSG_CHANGE_SERVER:
					// msg.obj is not used; the list is only redrawn, showing whatever state the
					// held items now have.
					activity.mAdapter.notifyDataSetChanged();
					break;
				default:
					break;
				}
			}
		}
	}
}
