/*
 * Parses the Bundle from an AccountManagerFuture after a sign-in into a flat record of success,
 * error, cancel and token fields. The caller runs parse once, then reads the getters or the
 * classification methods. isFailed, isCanceled, isServiceGone, isMaintenance, isUnResolvableFailed
 * and isLowPowerConsumption combine the HTTP status, error code and reason code that parse stored.
 * Token fields are filled only when the bundle's boolean result is true, and toString hides them
 * so that the debug log never shows their values.
 */
package com.ralverio.companionutil.web;

import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Bundle;

import com.ralverio.companionutil.CompanionUtilLogUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;

/**
 * NP Account 情報を保持するクラスです。<br>
 */
public class CompanionUtilNpAccountManagerResult {

    /** ログ出力用タグ */
    private static final String TAG = CompanionUtilNpAccountManagerResult.class.getSimpleName();

    /** 取得結果タイプ（浅い階層） */

    /* 成否 */
    private static final String KEY_BOOLEAN_RESULT = "booleanResult";
    /** アプリログインID */
    private static final String KEY_AUTH_ACCOUNT = "authAccount";
    /** アプリログインID タイプ */
    private static final String KEY_AUTH_ACCOUNT_TYPE = "accountType";
    /** Access Token */
    private static final String KEY_AUTHTOKEN = "authtoken";
    /** ID Token */
    private static final String KEY_ID_TOKEN = "V4e";
    /** 失効時刻 */
    private static final String KEY_EXPIRATION_DATE = "SRQ";
    /** アプリログインID ダイジェスト */
    private static final String KEY_ACCOUNT_DIGEST = "pl1";
    /** インテント有無 */
    private static final String KEY_INTENT = "intent";
    /** エラーコード */
    private static final String KEY_ERROR_CODE = "errorCode";
    /** エラーメッセージ */
    private static final String KEY_ERROR_MESSAGE = "errorMessage";
    /** 理由コード */
    private static final String KEY_REASON_CODE = "9qz";
    /** HTTP ステータスコード */
    private static final String KEY_VERSA_ERROR_HTTP_STATUS_CODE = "ndb";
    /** Versa エラーコード */
    private static final String KEY_VERSA_ERROR_CODE = "Lqz";
    /** Versa エラータイプ */
    private static final String KEY_VERSA_ERROR = "RhP";
    /** Versa エラー内容 */
    private static final String KEY_VERSA_ERROR_DESCRIPTION = "pob";

    /** エラーコード（キャンセル） */
    private static final int ERROR_CODE_CANCELED = 4;
    /** 理由コード（ユーザによるキャンセル） */
    private static final int REASON_CODE_USER_CANCELED = 0x800F0001;
    /** エラーコード（ユーザによるキャンセル） */
    private static final int VERSA_ERROR_CODE_CANCELED = 4170;

    /** エラーコード */
    private int mErrorCode = 0;
    /** エラーメッセージ */
    private String mErrorMessage = "";
    /** 成否 */
    private boolean mBooleanResult = false;
    /** インテント */
    private boolean mHasIntent = false;
    /** 理由コード */
    private int mReasonCode = 0;
    /** HTTPステータスコード */
    private int mVersaErrorHttpStatusCode = 0;
    /** エラーコード */
    private int mVersaErrorCode = 0;
    /** エラータイプ */
    private String mVersaError = "";
    /** エラー内容 */
    private String mVersaErrorDescription = "";
    /** キャンセルフラグ */
    private boolean mIsCanceled = false;

    /* 以下のパラメータは成否がtrueの場合のみ保持する */
    /** Access Token */
    private String mAccessToken = "";
    /** IdToken */
    private String mIdToken = null;
    /** AuthToken */
    private String mAuthToken = null;
    /** アプリログインID */
    private String mAuthAccount = null;
    /** アプリログインID Type */
    private String mAuthAccountType = null;
    /** 失効時刻 */
    private String mExpirationDate = "";
    /** アプリログインID ダイジェスト */
    private String mDigest = "";

    /**
     * サインインコールバック情報を解析します。 <br>
     * @param future サインインコールバック情報
     * @throws AuthenticatorException
     * @throws IOException
     */
    public void parse(AccountManagerFuture<Bundle> future) throws AuthenticatorException, IOException {
        // A null future is reported as an IOException. Errors from getResult itself
        // (AuthenticatorException, IOException) propagate to the caller unchanged.
        if (future == null) {
            throw new IOException("future is null");
        }
        Bundle bundle = null;
        // A future that was already cancelled skips reading the bundle entirely. Every other field
        // keeps its initial value, such as mVersaErrorCode 0, and isCanceled then returns true.
        if (future.isCancelled()) {
            mIsCanceled = true;
        } else {
            try {
                // AccountManagerFuture.getResult blocks until the result is available. A
                // cancellation seen here sets the flag and returns, which leaves all parsed fields
                // at their defaults.
                bundle = future.getResult();
            } catch (OperationCanceledException ex) {
                mIsCanceled = true;
                return;
            }
            // NPAccountManagerResultの取得
            if (bundle == null) {
                // Any non-cancelled result must carry a bundle. A null bundle is raised as an
                // IOException instead of being read as a plain failure.
                throw new IOException("bundle is null");
            }
            // トークンを出力しないようキーのみ出力する
            CompanionUtilLogUtil.d(TAG, "input: " + bundle.keySet());

            // インテント解析
            if (bundle.containsKey(KEY_INTENT)) {
                // Only the presence of the key is recorded; the Intent itself is not kept.
                mHasIntent = true;
            }

            // 1階層目からの解析
            mBooleanResult = bundle.getBoolean(KEY_BOOLEAN_RESULT, false);
            // Error fields are read whether or not the call succeeded. Missing keys fall back to 0
            // or an empty string.
            mErrorCode = bundle.getInt(KEY_ERROR_CODE, 0);
            mErrorMessage = bundle.getString(KEY_ERROR_MESSAGE, "");
            mReasonCode = bundle.getInt(KEY_REASON_CODE, 0);
            mVersaErrorHttpStatusCode = bundle
                    .getInt(KEY_VERSA_ERROR_HTTP_STATUS_CODE, 0);
            // When this key is absent after a parse, the field is -1 rather than its initial 0.
            // Because of that, a missing code never equals VERSA_ERROR_CODE_CANCELED or any value
            // listed in isUnResolvableFailed.
            mVersaErrorCode = bundle.getInt(KEY_VERSA_ERROR_CODE, -1);
            mVersaError = bundle.getString(KEY_VERSA_ERROR, "");
            mVersaErrorDescription = bundle.getString(KEY_VERSA_ERROR_DESCRIPTION,
                    "");

            if (mBooleanResult == true) {
                // Both mAccessToken and, below, mAuthToken are read from KEY_AUTHTOKEN. After a
                // successful parse, getAccessToken and getAuthToken return the same string.
                mAccessToken = bundle.getString(KEY_AUTHTOKEN);
                mIdToken = bundle.getString(KEY_ID_TOKEN, null);
                // getLong returns 0 for a missing key, so the expiry becomes "3599". For example,
                // an expiry 90500 ms after now gives "90".
                mExpirationDate = getExpiresIn(bundle.getLong(KEY_EXPIRATION_DATE));
                mDigest = bundle.getString(KEY_ACCOUNT_DIGEST,
                        "");

                mAuthToken = bundle.getString(KEY_AUTHTOKEN, null);
                mAuthAccount = bundle.getString(KEY_AUTH_ACCOUNT, null);
                mAuthAccountType = bundle.getString(KEY_AUTH_ACCOUNT_TYPE, null);
            }
            // toString masks the three token fields, so this log line shows only whether each
            // token is present.
            CompanionUtilLogUtil.d(TAG, "output:" + toString());
        }
    }

    /**
     * エラーコードを取得します。<br>
     * @return エラーコード
     */
    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * エラーメッセージを取得します。<br>
     * @return エラーメッセージ
     */
    public String getErrorMessage() {
        return mErrorMessage;
    }

    /**
     * サインイン 成否を取得します。<br>
     * @return サインイン成否 true：成功 false：失敗
     */
    public boolean getBooleanResult() {
        return mBooleanResult;
    }

    /**
     * サインインインテントの有無を取得します。<br>
     * @return サインインインテントの有無 true：あり false：なし
     */
    public boolean getHasIntent() {
        return mHasIntent;
    }

    /**
     * 理由コードを取得します。<br>
     * @return 理由コード
     */
    public int getReasonCode() {
        return mReasonCode;
    }

    /**
     * Versaエラーコードを取得します。<br>
     * @return Versaエラーコード
     */
    public int getVersaErrorCode() {
        return mVersaErrorCode;
    }

    /**
     * Versa HTTP ステータスコードを取得します。<br>
     * @return Versa HTTP ステータスコード
     */
    public int getVersaErrorHttpStatusCode() {
        return mVersaErrorHttpStatusCode;
    }

    /**
     * Versaエラータイプを取得します。<br>
     * @return Versaエラータイプ
     */
    public String getVersaError() {
        return mVersaError;
    }

    /**
     * Versaエラー内容を取得します。<br>
     * @return Versaエラー内容
     */
    public String getVersaErrorDescription() {
        return mVersaErrorDescription;
    }

    /**
     * サインインの結果が失敗したかどうかを取得します。<br>
     * @return  true:失敗, false:成功
     */
    public boolean isFailed() {
        // A cancel is never counted as a failure. For example, a result with mBooleanResult false
        // and mErrorCode 4 has isCanceled true, so isFailed returns false.
        boolean result = false;
        if (mBooleanResult == false && isCanceled() == false) {
            result = true;
        }
        return result;
    }

    /**
     * キャンセルされたかどうかを取得します。<br>
     * @return true:キャンセルされた, false:キャンセルされていない
     */
    public boolean isCanceled() {
        boolean result = mIsCanceled;
        // Besides the explicit flag, any one of three codes in the bundle marks the result as
        // cancelled, even when the future itself completed normally.
        if (mReasonCode == REASON_CODE_USER_CANCELED || mErrorCode == ERROR_CODE_CANCELED
                || mVersaErrorCode == VERSA_ERROR_CODE_CANCELED) {
            result = true;
        }
        return result;
    }

    /**
     * サービス無効なエラーかどうかを取得します。<br>
     * false:サービス有効、true：サービス無効
     * @return true:サービス無効, false:サービス有効
     */
    public boolean isServiceGone() {
        boolean result = false;
        // HTTP 400 counts as "service gone" only when the bundle's errorCode is 0 or absent.
        // Unlike isMaintenance, this check does not depend on isFailed.
        if (mVersaErrorHttpStatusCode == HttpURLConnection.HTTP_BAD_REQUEST && mErrorCode == 0) {
            result = true;
        }
        return result;
    }

    /**
     * メンテナンスエラーかどうかを取得します。<br>
     * @return true:メンテナンス, false:メンテナンス以外
     */
    public boolean isMaintenance() {
        boolean result = false;
        if (mVersaErrorHttpStatusCode == HttpURLConnection.HTTP_UNAVAILABLE) {
            result = true;
        }
        return result;
    }

    /**
     * リトライ不可なエラーかどうかを取得します。<br>
     * @return true:リトライ不可, false:リトライ可能
     */
    public boolean isUnResolvableFailed() {
        boolean result = false;
        if (isFailed()) {
            // The listed codes are treated as not retryable only together with HTTP 400. The same
            // code under another status falls through as retryable.
            if (mVersaErrorHttpStatusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                switch (mVersaErrorCode) {
                    case 20:
                    case 27:
                    case 28:
                    case 29:
                    case 100:
                    case 103:
                    case 4159:
                    case 4162:
                    case 4165:
                    case 4176:
                        result = true;
                        break;
                    default:
                        break;
                }
            } else if (mVersaErrorHttpStatusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // Under HTTP 401, only code 4167 counts as not retryable. Any other status code
                // leaves the result false.
                switch (mVersaErrorCode) {
                    case 4167:
                        result = true;
                        break;
                    default:
                        break;
                }
            }
        }
        return result;
    }

    /**
     * OS 省電力モードで実行されているかどうかを取得します。<br>
     * @return true:省電力モード, false:ノーマルモード
     */
    public boolean isLowPowerConsumption() {
        boolean result = false;
        // The reason code counts only for a result that isFailed, so a cancelled or successful
        // result never reports this mode.
        if (isFailed() && mReasonCode == 0x80110001) {
            // 理由コード：OS省電力モード
            result = true;
        }
        return result;
    }

    /**
     * Access Token を取得します。 <br>
     * @return Access Token
     */
    public String getAccessToken() {
        return mAccessToken;
    }

    /**
     * ID Token を取得します。 <br>
     * @return ID Token
     */
    public String getIdToken() {
        return mIdToken;
    }

    /**
     * AuthToken を取得します。 <br>
     * @return AuthToken
     */
    public String getAuthToken() {
        return mAuthToken;
    }

    /**
     * Access Token の失効時刻を取得します。 <br>
     * @return Access Token の失効時刻
     */
    public String getExpirationDate() {
        return mExpirationDate;
    }

    /**
     * アプリログインID ダイジェストを取得します。 <br>
     * @return アプリログインID ダイジェスト
     */
    public String getDigest() {
        return mDigest;
    }

    /**
     * 取得したメンバ情報をStringバッファとして返します。トークンは伏せ字にします。
     */
    @Override
    public String toString() {
        // Fields after mVersaErrorDescription are appended without a comma separator. The token
        // fields go through mask and the account fields are printed as they are.
        StringBuffer sb = new StringBuffer();
        sb.append("mErrorCode[" + mErrorCode + "],");
        sb.append("mErrorMessage[" + mErrorMessage + "],");
        sb.append("mBooleanResult[" + mBooleanResult + "],");
        sb.append("mHasIntent[" + mHasIntent + "],");
        sb.append("mReasonCode[" + mReasonCode + "],");
        sb.append("mVersaErrorHttpStatusCode[" + mVersaErrorHttpStatusCode + "],");
        sb.append("mVersaErrorCode[" + mVersaErrorCode + "],");
        sb.append("mVersaError[" + mVersaError + "],");
        sb.append("mVersaErrorDescription[" + mVersaErrorDescription + "]");
        sb.append("mIsCanceled[" + mIsCanceled + "]");
        sb.append("mAccessToken[" + mask(mAccessToken) + "]");
        sb.append("mIdToken[" + mask(mIdToken) + "]");
        sb.append("mAuthToken[" + mask(mAuthToken) + "]");
        sb.append("mAuthAccount[" + mAuthAccount + "]");
        sb.append("mAuthAccountType[" + mAuthAccountType + "]");
        sb.append("mExpirationDate[" + mExpirationDate + "]");
        sb.append("mDigest[" + mDigest + "]");
        return sb.toString();
    }

    /**
     * 値がある場合は伏せ字にして返す
     * @param value 値
     */
    private static String mask(String value) {
        // Null and empty strings are returned unchanged, so a log line still shows whether a token
        // was missing, empty or present.
        return (value == null || value.isEmpty()) ? value : "***";
    }

    /**
     * 現在時刻から失効時刻までの時間を秒で返す
     * @param expireTime 失効時刻（ミリ秒）
     */
    private String getExpiresIn(long expireTime) {
        // 取得した時間から時刻を作成
        Date date = new Date();
        long currentTime = date.getTime();
        // 有効期限（秒）を計算,有効期限切れの時には3599を入れる
        long expireInSec = 3599;
        if (expireTime - currentTime >= 0) {
            // Integer division truncates toward zero. For example, 1999 ms remaining gives 1
            // second, and exactly 0 ms gives "0", not the 3599 fallback.
            expireInSec = (expireTime - currentTime) / 1000; // 秒
        }
        return Long.toString(expireInSec);
    }

}
