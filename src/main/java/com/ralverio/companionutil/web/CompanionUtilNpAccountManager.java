/*
 * Connects a host module to the NP single sign-on client and turns its notifications into one
 * EventType callback. The caller builds an instance with a non-null callback, calls initialize to
 * set up the shared CompanionUtilOAuthClient.INSTANCE and register an account-change receiver, and
 * later calls terminate to undo both. Events reach the module by two routes: the SSO client's
 * external event listener and system broadcasts about account add, change and remove. Both routes
 * go through notifyEvent to the callback. The static setConfigAttribute picks the target package
 * from an environment value and pushes it to SsoClientConfiguration only when it differs from the
 * cached static mNpSsoClientAttribute, which all instances share.
 */
package com.ralverio.companionutil.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.ralverio.companionutil.CompanionUtilLogUtil;
import com.draratro.snei.np.android.sso.client.OnExternalSsoEventListener;
import com.draratro.snei.np.android.sso.client.SsoClientAttribute;
import com.draratro.snei.np.android.sso.client.SsoClientConfiguration;
import com.draratro.snei.np.android.sso.client.SsoClientManager;
import com.draratro.snei.np.android.sso.client.SsoType;

import java.util.HashSet;
import java.util.Set;

/**
 * NP Account の管理を行うクラスです。<br>
 */
public class CompanionUtilNpAccountManager {
    /** ログ出力用タグ */
    private static final String TAG = CompanionUtilNpAccountManager.class.getSimpleName();
    /**
     * WEB ブラウザでのログインを使用オプションです。<br>
     * CompanionUtilNpAccountManager#initialize,CompanionUtilNpAccountManager#changeSsoTypeのuseSsoTypesに指定します。<br>
     */
    public static final int USE_SSO_TYPE_WEB_BROWSER = 0;
    /**
     * SSOService経由でのログインを使用オプションです。<br>
     * CompanionUtilNpAccountManager#initialize,CompanionUtilNpAccountManager#changeSsoTypeのuseSsoTypesに指定します。<br>
     */
    public static final int USE_SSO_TYPE_SSO_SERVICE = 1;
    /**
     * 内部WEBブラウザでのログインを使用オプションです。<br>
     * CompanionUtilNpAccountManager#initialize,CompanionUtilNpAccountManager#changeSsoTypeのuseSsoTypesに指定します。<br>
     */
    public static final int USE_SSO_TYPE_INAPP_WEBVIEW = 2;
    /**
     * SSOService経由と内部WEBブラウザでのログインを使用オプションです。<br>
     * CompanionUtilNpAccountManager#initialize,CompanionUtilNpAccountManager#changeSsoTypeのuseSsoTypesに指定します。<br>
     */
    public static final int USE_SSO_TYPE_SSO_SERVICE_INAPP_WEBVIEW = 3;
    /** SSOサービスアプリのパッケージ名(本番用) */
    private static final String PSAPP = "com.scee.psxandroid";
    /** SSOサービスアプリのパッケージ名(デバッグ用) */
    private static final String PSAPP_DEV = "com.ralverio.systemcompanionappsample";
    /** コンテキストです。 */
    private Context mContext;
    /** コールバックです。 */
    private ICompanionUtilNpAccountManagerCallback mCallback;
    /** {@link SsoClientConfiguration}に紐付くコンフィグです。 */
    private static NpSsoClientAttribute mNpSsoClientAttribute = null;

    /**
     * OnExternalSsoEventListener コールバック <br>
     * OAuthClient から呼び出し元のモジュールへの通知を処理します。<br>
     *
     */
    private final OnExternalSsoEventListener mExternalSsoEventListener = new OnExternalSsoEventListener() {
        // Runs when the SSO client reports an event. Only two of the SsoEventType values are
        // forwarded; any other type is logged and dropped.
        @Override
        public void onExternalSsoEvent(SsoClientManager.SsoEventType type, Bundle extras) {
            CompanionUtilLogUtil.i(TAG, "onSsoEvent type: " + type);
            switch (type) {
                // The shared client is refreshed before the callback runs, so a module that
                // queries CompanionUtilOAuthClient from handleEvent already sees the updated
                // instance.
                case INSTANCE_INVALIDATED:
                    updateInstance();
                    notifyEvent(EventType.INSTANCE_INVALIDATED, extras);
                    break;
                case ACCOUNT_SIGNED_OUT:
                    notifyEvent(EventType.ACCOUNT_SIGNED_OUT, extras);
                    break;
                default:
                    break;
            }
        }
    };

    /** NP Accountの状態変化(アカウント追加/変更/削除)を検知するためのブロードキャストレシーバーです。 */
    private final BroadcastReceiver mAccountChangeReceiver = new BroadcastReceiver() {

        // Runs on the main thread, because registerAccountChangeReceiver passes a null scheduler
        // handler. A null intent, or extras that fail
        // CompanionUtilOAuthClient.verifyResponseBundle, end the call with no event.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            if (!CompanionUtilOAuthClient.verifyResponseBundle(bundle)) {
                return;
            }

            // The client's current SsoType is read on every broadcast, so a later changeSsoType
            // call takes effect here at once. Broadcasts that arrive while another login type is
            // active are ignored.
            SsoType type = CompanionUtilOAuthClient.INSTANCE.getSsoType();

            CompanionUtilLogUtil.i(TAG, "onReceive: ssoType = " + type + " action = " + action);

            // SsoServiceからのブロードキャストのみ処理を実行する
            if (type == SsoType.SSO_SERVICE) {
                // These three strings match the actions added in registerAccountChangeReceiver, so
                // each broadcast the filter lets through maps to exactly one handler.
                if (action.equals("com.draratro.snei.np.android.sso.service.action.ACCOUNT_ADDED")) {
                    onReceivedAccountAdd(context, bundle);
                } else if (action.equals("com.draratro.snei.np.android.sso.service.action.ACCOUNT_CHANGED")) {
                    onReceivedAccountChange(context, bundle);
                } else if (action.equals("com.draratro.snei.np.android.sso.service.action.ACCOUNT_REMOVED")) {
                    onReceivedAccountRemoval(context, bundle);
                }
            }
        }

        // The three handlers only log and forward the verified extras bundle. The context argument
        // is not used.
        private void onReceivedAccountAdd(Context context, Bundle bundle) {
            CompanionUtilLogUtil.w(TAG, "onReceivedAccountAdd");
            notifyEvent(EventType.ACCOUNT_ADDED, bundle);
        }

        private void onReceivedAccountChange(Context context, Bundle bundle) {
            CompanionUtilLogUtil.w(TAG, "onReceivedAccountChange");
            notifyEvent(EventType.ACCOUNT_CHANGED, bundle);
        }

        private void onReceivedAccountRemoval(Context context, Bundle bundle) {
            CompanionUtilLogUtil.w(TAG, "onReceivedAccountRemoval");
            // ログアウト時はモジュール側で対応が必要
            notifyEvent(EventType.ACCOUNT_REMOVED, bundle);
        }

    };

    /**
     * イベントのタイプを表します。<br>
     * ICompanionUtilNpAccountManagerCallback#handleEventのtypeに使用します。<br>
     */

    public enum EventType {
        /** アカウント情報更新 */
        INSTANCE_INVALIDATED,
        /** ログアウト */
        ACCOUNT_SIGNED_OUT,
        /** Sso Serviceの本体側にNPアカウントが追加 */
        ACCOUNT_ADDED,
        /** Sso Serviceの本体側でNPアカウントが変更 */
        ACCOUNT_CHANGED,
        /** Sso Serviceの本体側でNPアカウントが削除 */
        ACCOUNT_REMOVED
    }

    /**
     * コンストラクタです。<br>
     * @param context コンテキスト
     * @param callback ICompanionUtilNpAccountManagerCallback CompanionUtilNpAccountManagerからモジュールへの通知を扱います。 <br>
     * 非null. <br>
     */
    public CompanionUtilNpAccountManager(Context context, ICompanionUtilNpAccountManagerCallback callback) {
        // The callback is stored without a check, but notifyEvent calls it directly, so it must be
        // non-null.
        mContext = context;
        mCallback = callback;
    }

    /**
     * NPAccountManagerの初期化処理を実行します。<br>
     * CompanionUtilNpAccountManager#terminateとペアで呼び出してください。<br>
     * @param useSsoTypes CompanionUtilNpAccountManager#USE_SSO_TYPE_XXXの組み合わせ値. <br>
     */
    public void initialize(int useSsoTypes) {
        // OAuthClientを初期化
        CompanionUtilOAuthClient.INSTANCE.initialize(mContext, mExternalSsoEventListener, null, useSsoTypes);
        // The client is initialized before the receiver is registered, because onReceive reads
        // CompanionUtilOAuthClient.INSTANCE.getSsoType() as soon as a broadcast arrives.
        registerAccountChangeReceiver();

    }

    /**
     * 認証タイプを変更します。<br>
     * @param useSsoTypes CompanionUtilNpAccountManager#USE_SSO_TYPE_XXXの組み合わせ値. <br>
     */
    public void changeSsoType(int useSsoTypes) {
        // OAuthClientの認証タイプを変更
        CompanionUtilOAuthClient.INSTANCE.changeSsoTypes(useSsoTypes);
    }

    /**
     * NPAccountManager終了処理を実行します。<br>
     * CompanionUtilNpAccountManager#initializeとペアで呼び出してください。
     */
    public void terminate() {
        // OAuthClientを終了処理
        CompanionUtilOAuthClient.INSTANCE.terminate();
        // Must follow a matching initialize on the same instance, since Context.unregisterReceiver
        // throws IllegalArgumentException for a receiver that is not registered.
        unregisterAccountChangeReceiver();
    }

    /**
     * OAuthClientのインスタンス情報を更新します。
     */
    private static void updateInstance() {
        // OAuthClientのインスタンスを更新
        CompanionUtilOAuthClient.INSTANCE.updateInstance();
    }

    /**
     * ブロードキャストレシーバーを登録します。
     */
    private void registerAccountChangeReceiver() {
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("com.draratro.snei.np.android.sso.service.action.ACCOUNT_ADDED");
        iFilter.addAction("com.draratro.snei.np.android.sso.service.action.ACCOUNT_CHANGED");
        iFilter.addAction("com.draratro.snei.np.android.sso.service.action.ACCOUNT_REMOVED");
        // With a null scheduler, onReceive is delivered on the main thread of the process. The
        // receiver is registered on the context passed to the constructor and stays there until
        // terminate.
        mContext.registerReceiver(mAccountChangeReceiver, iFilter, null, null);
    }

    /**
     * ブロードキャストレシーバーを登録解除します。
     */
    private void unregisterAccountChangeReceiver() {
        // Removes the same receiver object that registerAccountChangeReceiver added. Because
        // mAccountChangeReceiver is final, the two calls always refer to the same receiver.
        mContext.unregisterReceiver(mAccountChangeReceiver);
    }

    /**
     * {@link SsoClientConfiguration}のコンフィグが前回設定したものと一致しているかを確認します。<br>
     * 一致していない場合は、{@link SsoClientConfiguration}にコンフィグをセットします。<br>
     * @param env 環境定義
     */
    public static void setConfigAttribute(Context context, int env) {

        // 接続先が本番用かデバッグ用かを判定してパッケージ名を切り替える
        String packageName = PSAPP;
        // Only env 1 selects the debug package. For example, env 0 or env 2 keeps PSAPP, and
        // isDebug then tells them apart: env 0 is production and env 2 is debug.
        if (env == 1) {
            packageName = PSAPP_DEV;
        }
        // パラメータを生成
        NpSsoClientAttribute npSsoClientAttribute = new NpSsoClientAttribute(packageName, env);
        // パラメータを比較して必要な場合更新
        if (!npSsoClientAttribute.equals(mNpSsoClientAttribute)) {
            // パラメータを更新
            mNpSsoClientAttribute = npSsoClientAttribute;
            // Configを更新
            SsoClientConfiguration.setAttribute(mNpSsoClientAttribute);
            // デバッグの時は、インスタンスをアップデート
            if (mNpSsoClientAttribute.isDebug()) {
                // Only a debug attribute triggers an immediate instance refresh. A production
                // change just replaces the cached attribute and the configuration.
                updateInstance();
            }
        }
    }

    /**
     * イベント発生を処理します。<br>
     * @param type    イベント種類。 <br>EventType
     * @param extras  各イベントに応じた呼び出し元モジュールへのデータ。<br>
     */
    private void notifyEvent(EventType type, Bundle extras) {
        // showToast is currently empty, so the callback call is the only effect. handleEvent runs
        // on whichever thread delivered the event: the SSO listener's thread or the main thread
        // for broadcasts.
        showToast(type);
        // コールバックのイベントハンドラを呼び出す
        mCallback.handleEvent(type, extras);
    }

    /** トースト表示（現在は何も表示しない） */
    private void showToast(EventType type) {
    }


    /**
     * コンフィグ情報です。<br>
     */
    private static final class NpSsoClientAttribute extends SsoClientAttribute {
        /** 環境別パッケージ名 */
        private final String mPackageName;
        /** 署名リスト */
        private static final HashSet<String> mFingerprintSet = new HashSet<String>();
        /** 環境種別 */
        private final int mEnvironment;

        static {
            // デバッグ用相手先アプリ署名
            mFingerprintSet.add("A8A38AB5211111CB448E2A3732C702D32CFB47E0"); // PSApp
                                                                             // develop
        }

        /**
         * コンストラクタです。<br>
         * @param packageName パッケージ名
         * @param environment 環境種別
         */
        public NpSsoClientAttribute(String packageName, int environment) {
            // Both fields are final, so an attribute never changes after setConfigAttribute caches
            // it. A new environment always produces a new object.
            this.mPackageName = packageName;
            this.mEnvironment = environment;

        }

        @Override
        public String getPackageName() {
            // Production attributes defer to the base class's package name, and debug attributes
            // return the stored one. This is why equals, which compares getPackageName, can treat
            // different stored names as equal in production.
            return isDebug() ? mPackageName : super.getPackageName();
        }

        @Override
        public Set<String> getSignatureFingerprintSet() {
            // Debug attributes add the static debug fingerprints to the base set. Production
            // returns the base set unchanged.
            return isDebug() ? createFingerprintSet() : super.getSignatureFingerprintSet();
        }

        /*
         * パッケージ名と環境種別が一致するかを比較します。 <br>
         * @return 一致する場合はtrue
         */
        @Override
        public boolean equals(Object object) {
            boolean ret = false;
            if (object != null && object instanceof NpSsoClientAttribute) {
                NpSsoClientAttribute item = (NpSsoClientAttribute) object;
                // The cast object has already passed the instanceof test, and null is excluded
                // first. Two attributes match when their effective package names, as returned
                // after the isDebug branch, and their environment numbers are equal.
                if (item.getPackageName().equals(getPackageName()) && item.getEnvironment() == mEnvironment) {
                    ret = true;
                }
            }
            return ret;
        }

        /**
         * 環境種別.<br>
         * @return 環境種別
         */
        public int getEnvironment() {
            return mEnvironment;
        }

        /**
         * デバッグ環境か否かを返します。<br>
         * @return <li>true：デバッグ環境</li><li>false：本番環境</li>
         */
        public boolean isDebug() {
            // Decision table: PSAPP with env 0 is production, PSAPP with any other env is debug,
            // PSAPP_DEV is always debug, and any other package is logged and treated as
            // production.
            boolean isDebug = false;
            // パッケージに応じてデバッグ/開発を振り分ける
            if (mPackageName.equals(PSAPP)) {
                //開発用
                if (mEnvironment == 0) {
                    isDebug = false;
                } else {
                    isDebug = true;
                }
            } else if (mPackageName.equals(PSAPP_DEV)) {
            	//デバッグ用
                isDebug = true;
            } else {
                // Only reachable if a package name other than the two constants is passed to the
                // constructor. setConfigAttribute itself only passes those two.
                CompanionUtilLogUtil.w(TAG, "unknown packageName: " + mPackageName);
                isDebug = false;
            }
            return isDebug;
        }

        /**
         * デバッグ用署名を含むフィンガープリントのセットを生成します。 <br>
         * @return フィンガープリントのセット
         */
        private Set<String> createFingerprintSet() {
            // A new set is built on every call, so callers that change the returned set touch
            // neither the static fingerprint set nor the base class's set.
            HashSet<String> fp = new HashSet<String>();
            fp.addAll(mFingerprintSet);
            fp.addAll(super.getSignatureFingerprintSet());
            return fp;
        }
    }
}
