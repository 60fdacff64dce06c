package com.ralverio.companionutil.web;

import com.ralverio.companionutil.CompanionUtilLogUtil;
import com.ralverio.companionutil.CompanionUtilWebApiException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CompanionUtilBaseUrlClient is client class of the Base Url
 */
public class CompanionUtilBaseUrlClient {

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
	private static final String TAG = CompanionUtilBaseUrlClient.class.getSimpleName();

	// Base Url 
	static final private String AUTH_URL_FORMAT = 
			"https://asm.*.community.playstation.net/asm/v1/apps/me/baseUrls/";

	/**
	 * Constructor of BaseUrlClient
	 * @param npName [IN] NP name
	 */
	public CompanionUtilBaseUrlClient(String npName) {
		// A null npName keeps NP_DEFAULT, which replaces "*" in AUTH_URL_FORMAT.
		if (npName != null) {
			this.mNpName = npName;
		}
	}
	
	/**
	 * Get base URL
	 * @param accessToken [IN] AccessToken
	 * @return Base Url 
	 * @throws IOException
	 */
	public CompanionUtilBaseUrl getBaseUrl(final String accessToken, String variant) 
			throws CompanionUtilWebApiException, IOException {

		HttpURLConnection con = null;
		try {
			// Set UrlConnection
			URL url = new URL(getAuthUrl() + URLEncoder.encode(variant, "UTF-8"));
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			con.setDoInput(true);

			// Set redirect disabled
			con.setInstanceFollowRedirects(false);

			// Set connection and response time
			con.setConnectTimeout(CONNECTION_TIMEOUT);
			con.setReadTimeout(SOCKET_TIMEOUT);

			// Set the information to the request header
			con.addRequestProperty("Authorization", "Bearer " + accessToken);

			// Published so abortExecute() can disconnect while handleResponse() is blocked. It is
			// cleared again in finally.
			mHttpURLConnection = con;

			// Handle Response
			return handleResponse(con);
		} finally {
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
	 * @return Authentication URL
	 */
	private String getAuthUrl() {

		// Obtain a URL string of the host name to connect to
		// Replace the NP name
		String narrowUrl = AUTH_URL_FORMAT.replaceAll(
				Pattern.quote(PATTERN_REPLACE_CHAR), mNpName);

		// AUTH_URL_FORMAT ends in "/", so getBaseUrl() appends the encoded variant directly.
		return narrowUrl;
	}

	/**
	 * Receive response
	 * @param con [IN] HttpURLConnection instance
	 * @return Base Url
	 * @throws IOException
	 */
	private CompanionUtilBaseUrl handleResponse(HttpURLConnection con)
			throws IOException
	{
		int responseCode = con.getResponseCode();
		// Same hundreds bucketing as the account client: 404 -> 400, 503 -> 500, and 3xx arrives
		// because redirects are off.
		switch (responseCode / 100 * 100) {
		// Success
		case HttpURLConnection.HTTP_OK:
			CompanionUtilLogUtil.v(TAG, "got response successfully");
			// parseFromResponse() may return null on an empty or malformed body, so getBaseUrl()
			// can return null.
			return parseFromResponse(con);
			// Error
		case 100:
		case HttpURLConnection.HTTP_BAD_REQUEST:
		case HttpURLConnection.HTTP_MULT_CHOICE:
		case HttpURLConnection.HTTP_INTERNAL_ERROR:
			CompanionUtilLogUtil.e(TAG, "got error response:" + responseCode);
			throw parseErrorFromResponse(responseCode, con);
			// Other
		default:
			CompanionUtilLogUtil.e(TAG, "got invalid response:" + responseCode);
			throw new CompanionUtilWebApiException(
					"unexpected status code", responseCode);
		}
	}

	/**
	 * Parse base URL from the response
	 * @param con [IN] HttpURLConnection instance
	 * @return Base Url
	 */
	private CompanionUtilBaseUrl parseFromResponse(HttpURLConnection con) throws IOException {

		try {

			String jsonString = getResponse(con.getInputStream());

			if (jsonString != null) {
				JSONObject json = new JSONObject(jsonString);
				CompanionUtilBaseUrl baseUrl = new CompanionUtilBaseUrl();
				baseUrl.url = json.getString("url");
				return baseUrl;
			}
			// Not to process the else, that it returns null

		} catch (IOException e) {
			// A read that fails, as when the connection drops or is aborted, reaches the caller.
			throw e;
		} catch (Exception e) {
			CompanionUtilLogUtil.w(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
		}
		return null;
	}

	/**
	 * Parsing error information from the response
	 * @param responseCode [IN] Response code
	 * @param con [IN] HttpURLConnection instance
	 * @return Class of the response error Exception Web Api
	 */
	private CompanionUtilWebApiException parseErrorFromResponse(int responseCode, HttpURLConnection con)
	{
		String response = "";
		// Read before the body is parsed, so the header reaches both the detailed and the fallback
		// exception.
		String header = getHeader(responseCode, con);
		try {
			response = getResponse(con.getErrorStream());
			if (response != null) {
				JSONObject jsonRoot = new JSONObject(response);
				JSONObject jsonError = jsonRoot.getJSONObject("error");

				// Both code and message are required. If either is missing, or code is
				// non-numeric, the fallback exception below is built instead.
				int subCode = Integer.parseInt(jsonError.getString("code"));
				String message = jsonError.getString("message");
				return new CompanionUtilWebApiException(response, responseCode, subCode, message, header);
			}

		} catch (JSONException e) {
			CompanionUtilLogUtil.w(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
		} catch (Exception e) {
			CompanionUtilLogUtil.w(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
		}

		// response here is "" if reading threw, or null if the body was empty.
		return new CompanionUtilWebApiException(response, responseCode, header);
	}

	/**
	 * Get body of response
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
					// Same loop as the account client: stops on 0 or -1 and decodes UTF-8 only
					// after all chunks are collected.
					while(0 < (size = in.read(buf))) {
						out.write(buf, 0, size);
					}
					if(0 < out.size()){
						return new String(out.toByteArray(), "UTF-8");
					}

				} finally {
					try {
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

	/**
	 * Get custom header from the response.
	 * @param responseCode [IN] Response code
	 * @param con [IN] HttpURLConnection instance
	 * @return custom header
	 */
	private String getHeader(int responseCode, HttpURLConnection con)
	{
		String header = null;
		// Only 429 carries a retry header. Every other code, or a 429 without that header, gives
		// null.
		switch (responseCode) {
		// Too Many Requests
		case 429 :
			header = con.getHeaderField("X-RateLimit-Next-Available");
			break;
		}
		return header;
	}
}
