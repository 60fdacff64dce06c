package com.ralverio.companionutil.web;

import android.net.Uri;

import com.ralverio.companionutil.CompanionUtilHttpResponseException;
import com.ralverio.companionutil.CompanionUtilHttpResponseLoginException;
import com.ralverio.companionutil.CompanionUtilLogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CompanionUtilAccountClient is client class of the Account
 */
public class CompanionUtilAccountClient {

    // NpName
    private static final String NP_DEFAULT = "";

    // The period until a connection is established
    private static final int CONNECTION_TIMEOUT = 30000; // 30sec

    // Response period
    private static final int SOCKET_TIMEOUT = 30000; // 30sec

    // Character that is replaced to the NP name
    private static final String PATTERN_REPLACE_CHAR = "*";

    // HttpURLConnection
    private volatile HttpURLConnection mHttpURLConnection;

    // NpName
    private String mNpName = NP_DEFAULT;

    // Tag name
    private static final String TAG = CompanionUtilAccountClient.class.getSimpleName();

    /**
     * Constructor of AccountClient
     *
     * @param npName [IN] NP name
     */
    public CompanionUtilAccountClient(String npName) {
        // A null npName keeps NP_DEFAULT. The value replaces "*" in the host name of the request
        // URL.
        if (npName != null) {
            this.mNpName = npName;
        }
    }

    /**
     * Get user information
     *
     * @param accessToken [IN] AccessToken
     * @return CompanionUtilAccount instance
     * @throws IOException
     */
    public CompanionUtilAccount getAccount(final String accessToken) throws IOException {

        HttpURLConnection con = null;
        try {
            // Set UrlConnection
            URL url = new URL(getAuthUrl());
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setDoInput(true);

            // Set redirect disabled
            con.setInstanceFollowRedirects(false);

            // Set connection and response time
            con.setConnectTimeout(CONNECTION_TIMEOUT);
            // Connect and read each time out after 30000 ms, so a single request can take up to
            // about 60 s.
            con.setReadTimeout(SOCKET_TIMEOUT);

            // Set the information to the request header
            con.addRequestProperty("X-NP-ACCESS-TOKEN", accessToken);

            // Published so abortExecute() can disconnect the request while this method is blocked
            // in handleResponse().
            mHttpURLConnection = con;

            // Handle Response
            return handleResponse(con);
        } finally {
            // Cleared before disconnecting, so an abortExecute() after this point does nothing.
            mHttpURLConnection = null;
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Abort executing this http request.
     * Once aborted, this instance cannot be reused.
     */
    public void abortExecute() {
        // Disconnecting mid-request makes the blocked call in getAccount() fail with an
        // IOException.
        try {
            if (mHttpURLConnection != null) {
                mHttpURLConnection.disconnect();
                mHttpURLConnection = null;
            }
        } catch (Exception e) {
            CompanionUtilLogUtil.w(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
        }
    }

    /**
     * Returns an authentication URL
     *
     * @return Authentication URL
     */
    private String getAuthUrl() {

        // Obtain a URL string of the host name to connect to
        // Replace the NP name
        String narrowUrl = "https://vl.api.*.km.playstation.net/vl/api/v1/mobile/users/me/info".replaceAll(
                Pattern.quote(PATTERN_REPLACE_CHAR), mNpName);

        // Acquired the URL of the path
        final Uri.Builder builder = new Uri.Builder();
        // The whole URL is passed as a path, and Uri.decode() below undoes the builder's escaping.
        // The result is the URL plus "?languageSet=accountSet2".
        builder.path(narrowUrl);

        // Obtain a parameter
        builder.appendQueryParameter("languageSet", "accountSet2");

        return Uri.decode(builder.toString());
    }

    /**
     * Receive response
     *
     * @param con [IN] HttpURLConnection instance
     * @return Information of the user
     * @throws IOException
     */
    private CompanionUtilAccount handleResponse(HttpURLConnection con) throws IOException {

        int responseCode = con.getResponseCode();
        // Buckets the status by hundreds: 201 -> 200, 302 -> 300, 404 -> 400, 503 -> 500.
        // Redirects are not followed, so 3xx arrives here.
        switch (responseCode / 100 * 100) {
            // Success
            case HttpURLConnection.HTTP_OK:
                CompanionUtilLogUtil.v(TAG, "got response successfully");
                return parseFromResponse(con);
            // Error
            case 100:
            case HttpURLConnection.HTTP_BAD_REQUEST:
            case HttpURLConnection.HTTP_MULT_CHOICE:
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                CompanionUtilLogUtil.e(TAG, "got error response:" + responseCode);
                // parseErrorFromResponse() always returns an exception, never null, so this always
                // throws.
                throw parseErrorFromResponse(responseCode, con);
            // Other
            default:
                CompanionUtilLogUtil.e(TAG, "got invalid response:" + responseCode);
                throw new CompanionUtilHttpResponseException(responseCode,
                        "unexpected status code: " + responseCode);
        }
    }

    /**
     * Parse user information from the response
     *
     * @param con [IN] HttpURLConnection instance
     * @return Information of the user
     */
    private CompanionUtilAccount parseFromResponse(HttpURLConnection con) throws IOException {

        try {

            // Returns null, not an exception, on an empty body, bad JSON, or a missing accountId,
            // mAccountId, onlineId or region. Callers of getAccount() must handle null. A read that
            // fails, as when the connection drops or is aborted, throws its IOException.
            String jsonString = getResponse(con.getInputStream());

            if (jsonString != null) {
                JSONObject json = new JSONObject(jsonString);
                CompanionUtilAccount account = new CompanionUtilAccount();
                account.accountId = json.getString("accountId");
                account.mAccountId = json.getString("mAccountId");
                account.onlineId = json.getString("onlineId");
                account.region = json.getString("region");
                if (json.has("language")) {
                    account.language = json.getString("language");
                }
                // When the key is absent, ps4Available stays false and language stays null.
                if (json.has("ps4Available")) {
                    account.ps4Available = json.getBoolean("ps4Available");
                }
                account.jsonString = jsonString;
                return account;
            }            // Not to process the else, that it returns null

        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            CompanionUtilLogUtil.w(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
        }
        return null;
    }

    /**
     * Parsing error information from the response
     *
     * @param responseCode [IN] Response code
     * @param con          [IN] HttpURLConnection instance
     * @return Class of the response error Exception HTTP
     */
    private CompanionUtilHttpResponseLoginException parseErrorFromResponse(int responseCode,
                                                                           HttpURLConnection con) {

        String response = "";
        try {
            response = getResponse(con.getErrorStream());
            if (response != null) {
                JSONObject jsonRoot = new JSONObject(response);
                JSONObject jsonError = jsonRoot.getJSONObject("error");

                // A missing or non-numeric error code falls through to the exception without a
                // subCode.
                int subCode = Integer.parseInt(jsonError.getString("code"));
                String message = "unexpected response: " + response;
                return new CompanionUtilHttpResponseLoginException(responseCode, subCode, message);
            }

        } catch (JSONException e) {
            CompanionUtilLogUtil.w(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
        } catch (Exception e) {
            CompanionUtilLogUtil.w(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
        }

        return new CompanionUtilHttpResponseLoginException(
                responseCode, "unexpected response: " + response);
    }

    /**
     * Get body of response
     *
     * @param response [IN] Response
     * @return Body
     */
    private String getResponse(InputStream response) throws IOException {
        if (response != null) {

            byte[] buf = new byte[1024];
            InputStream in = response;
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            try {
                try {

                    int size;
                    // Reading stops on 0 or -1. Bytes are decoded only after all are collected, so
                    // UTF-8 characters split across 1024-byte chunks survive.
                    while (0 < (size = in.read(buf))) {
                        out.write(buf, 0, size);
                    }
                    // An empty body gives null, not "". Both callers treat that as "no response".
                    if (0 < out.size()) {
                        return new String(out.toByteArray(), "UTF-8");
                    }

                } finally {
                    try {
                        // The given stream is always closed, even after a read error.
                        in.close();
                    } catch (IOException e) {
                        CompanionUtilLogUtil.w(TAG, "close(in) failed:" + e.getMessage());
                    }
                    try {
                        out.close();
                    } catch (IOException e) {
                        CompanionUtilLogUtil.w(TAG, "close(out) failed:" + e.getMessage());
                    }
                }
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                CompanionUtilLogUtil.w(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
            }
        }
        return null;
    }
}
