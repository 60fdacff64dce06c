package com.ralverio.companionutil;

public class CompanionUtilResult {
	/**
	 * Same values as Activity.RESULT_OK (-1) and Activity.RESULT_CANCELED (0).
	 */
	public static final int RESULT_OK = -1;
	public static final int RESULT_CANCELED = 0;

	public static final int ERROR_UNKNOWN = 100;				/* absorb unexpected event. */
	public static final int ERROR_BIND_FAILED = 2;			/* bind failed. */
	public static final int ERROR_SESSION_FAILED = 3;			/* create session failed. */
	public static final int ERROR_NOT_BIND = 4;				/* not bound to base service. */
	public static final int ERROR_INVALID_PARAM = 5;			/* invalid parameter. */
	public static final int ERROR_PERMISSION_NOT_GRANTED = 6;	/* Permission is not granted. */
	public static final int ERROR_ACCOUNT_INFO_INPUT_NEEDED = 7;

	static final int RETRY_DISCOVERY = 101;	/* retry service discovery. */

	/**
	 * Error Detail Codes.
	 */
	static final int ERROR_DETAIL_NONE = 0;

	static final int ERROR_DETAIL_MASK = -2131230720; // 0x80F8 0000

	/**
	 * Each decimal literal is the signed int value of the hex in its comment. For example,
	 * 0x80F80001 is 2163736577, and 2163736577 − 2^32 = −2131230719.
	 */
	static final int ERROR_DETAIL_BUSY = -2131230719; // 0x80F8 0001
	static final int ERROR_DETAIL_CLIENT_MUST_UPDATE = -2131230718; // 0x80F8 0002
	static final int ERROR_DETAIL_SERVER_OBSOLETE = -2131230717; // 0x80F8 0003
	static final int ERROR_DETAIL_MAX_USER = -2131230713; // 0x80F8 0007
	static final int ERROR_DETAIL_ALREADY_CONNECTED_SYSCOMP = -2131230712; // 0x80F8 0008
	static final int ERROR_DETAIL_PROHIBITED = -2131230711; // 0x80F8 0009
	static final int ERROR_DETAIL_NOT_AUTHENTICATED = -2131230709; // 0x80F8 000B
	static final int ERROR_DETAIL_NO_SUCH_GAME = -2131230708; // 0x80F8 000C
	static final int ERROR_DETAIL_ALREADY_CONNECTED_GAMECOMP = -2131230703; // 0x80F8 0011
	static final int ERROR_DETAIL_NO_CLIENT = -2131230705; // 0x80F8 000F
	static final int ERROR_DETAIL_BOOTING = -2131230704; // 0x80F8 0010
	static final int ERROR_DETAIL_ANOTHER_USER_IS_ACTIVE = -2131230702; // 0x80F8 0012
	static final int ERROR_DETAIL_DOWNLOADING = -2131230707; // 0x80F8 000D
	static final int ERROR_DETAIL_INVALID_PARAMETER = -2131230706; // 0x80F8 000E
	static final int ERROR_DETAIL_LOGIN_MGR_BUSY = -2131230690; // 0x80F8 001E
	static final int ERROR_DETAIL_OSK_USED_BY_ANOTHER_USER = -2131230701; // 0x80F8 0013
	static final int ERROR_DETAIL_NO_LOCAL_ACCOUNT = -2131230699; // 0x80F8 0015
	static final int ERROR_DETAIL_PIN_IS_NEEDED = -2131230700; // 0x80F8 0014
	static final int ERROR_DETAIL_PASSCODE_IS_NEEDED = -2131230698; // 0x80F8 0016
	static final int ERROR_DETAIL_PIN_IS_UNMATCHED = -2131230697; // 0x80F8 0017
	static final int ERROR_DETAIL_PASSCODE_IS_UNMATCHED = -2131230696; // 0x80F8 0018
	static final int ERROR_DETAIL_TOO_MANY_REGISTERED_DEVICES = -2131230694; // 0x80F8 001A
	static final int ERROR_DETAIL_ALREADY_LOGGED_OUT = -2131230693; // 0x80F8 001B
	static final int ERROR_DETAIL_RESTRICTED_BY_PBTC = -2131230687; // 0x80F8 0021
	static final int ERROR_DETAIL_NO_MEMORY = -2131230715; // 0x80F8 0005
	static final int ERROR_DETAIL_NO_RESPONSE = -2131228670; // 0x80F8 0802
	static final int ERROR_DETAIL_AUTH_FAILURE = -2131230714; // 0x80F8 0006
	static final int ERROR_DETAIL_NO_NETWORK = -2131228671; // 0x80F8 0801
	static final int ERROR_DETAIL_NETWORK_DISCONNECTED = -2131228669; // 0x80F8 0803

	static final int ERROR_DETAIL_SIGNIN_LOGIN_GENERIC = -2131227903; // 0x80F8 0B01
	static final int ERROR_DETAIL_SIGNIN_OAUTH_GENERIC = -2131228159; // 0x80F8 0A01
	static final int ERROR_DETAIL_AUTHORIZE_GENERIC = -2131227647; // 0x80F8 0C01
	static final int ERROR_DETAIL_INTERNAL_ERROR = -2131228415; // 0x80F8 0901

	/**
	 * Converts a protocol error code to a CompanionUtil error code.<br>
	 * Codes whose top four bits are all zero get the 0x80F80000 prefix; other codes are returned as they are.
	 *
	 * @param error protocol error code.
	 * @return CompanionUtil error code.
	 */
	static int convertErrorCode(int error) {
		// Example: 0x00000801 becomes 0x80F80801, which is ERROR_DETAIL_NO_NETWORK. Negative
		// codes, including the ERROR_DETAIL constants, have the top bit set and pass through
		// unchanged. Inputs of 0x10000 or more OR into the prefix: 0x00010001 becomes 0x80F90001.
		return ((error & 0xF0000000) != 0) ? error : (0x80F80000 | (error & 0x0FFFFFFF));
	}
}
