package com.ralverio.companionutil;

/**
 * Error Code for SceServerError class.<br>
 * This class maps server JSON error codes and HTTP status codes to CompanionUtil error codes.
 */
public class CompanionUtilSceServerError {
	public static final int SCE_SERVER_ERROR_CODE_INVALID = -1;

	/*
	 * 0x82FF FFFF
	 */
	protected static final int SCE_SERVER_ERROR_UNEXPECTED = 0x82FFFFFF;

	/* Base Codes */
	private static final int jsonPrefixBase = 0x82000000;
	/**
	 * The JSON range tops out at 0x82000000 | 0xBFFFFF = 0x82BFFFFF, so server JSON results never
	 * collide with these auth or HTTP bases.
	 */
	private static final int authJsonPrefixBase = 0x82E00000;
	private static final int authHttpStatusBase = 0x82E10000;
	private static final int serverHttpStatusBase = 0x82F00000;

	/**
	 * Get Service Side Error Code for PSN Response Server JSON Error.<br>
	 * HTTP Status 410 and 503 are mapped as HTTP Status Error.<br>
	 * Validity of jsonErrorCode: 0 <= jsonErrorCode <= 0xBFFFFF<br>
	 * Validity of httpStatus: 100 <= httpStatus <= 599<br>
	 * 
	 * @param jsonErrorCode Error Code of PSN Server JSON
	 * @param httpStatus HTTP Status(HTTP Result)
	 * @return 0x82<br>
	 *         Error Code for CompanionUtil
	 */
	public static int SCE_SERVER_ERROR_SERVER_JSON_CODE(int jsonErrorCode, int httpStatus) {
		// 410 and 503 take priority over any JSON code. For example, (5, 503) gives 0x82F00000 |
		// 0x1F7 = 0x82F001F7.
		if ((httpStatus == 410) || (httpStatus == 503)) {
			return (SCE_SERVER_ERROR_HTTP_STATUS_CODE(httpStatus));
		} else if (jsonErrorCode == -1) {
			/* judge by http status code */
			return (applyHttpStatusBase(httpStatus, serverHttpStatusBase, SCE_SERVER_ERROR_UNEXPECTED));
		} else if (isInServerCodeRange24(jsonErrorCode)) {
			// Example: (0x1234, 400) gives 0x82001234, and the HTTP status is ignored.
			return (toServerJsonCode(jsonErrorCode, httpStatus));
		}
		// Negative codes other than -1, and codes above 0xBFFFFF, end here.
		return (SCE_SERVER_ERROR_UNEXPECTED);
	}

	/**
	 * Get Service Side Error Code for PSN Response Auth-Server JSON Error.<br>
	 * HTTP Status 410 and 503 are mapped as HTTP Status Error.<br>
	 * Validity of jsonErrorCode: 0 <= jsonErrorCode <= 0xFFFF<br>
	 * Validity of httpStatus: 100 <= httpStatus <= 599<br>
	 * 
	 * @param jsonErrorCode Error Code of PSN Auth-Server JSON
	 * @param httpStatus HTTP Status
	 * @return 0x82<br>
	 *         Error Code for CompanionUtil
	 */
	public static int SCE_AUTH_SERVER_ERROR_SERVER_JSON_CODE(int jsonErrorCode, int httpStatus) {
		if ((httpStatus == 410) || (httpStatus == 503)) {
			// Example: (5, 410) gives 0x82E10000 | 0x19A = 0x82E1019A.
			return (SCE_AUTH_SERVER_ERROR_HTTP_STATUS_CODE(httpStatus));
		} else if (jsonErrorCode == -1) {
			/* judge by http status code */
			return (applyHttpStatusBase(httpStatus, authHttpStatusBase, SCE_SERVER_ERROR_UNEXPECTED));
		} else if ((jsonErrorCode == (jsonErrorCode & 0x0000FFFF))) {
			// Example: 0x0005 gives 0x82E00005. Negative codes other than -1 fail the 16-bit test
			// above and fall through to UNEXPECTED.
			return (toAuthJsonCodeShort(jsonErrorCode, httpStatus, authJsonPrefixBase,
					SCE_SERVER_ERROR_UNEXPECTED, CompanionUtilSceServerError.SCE_SERVER_ERROR_CODE_INVALID,
					SCE_SERVER_ERROR_UNEXPECTED));
		}
		return (SCE_SERVER_ERROR_UNEXPECTED);
	}

	/**
	 * Get Service Side Error Code for PSN Response Server HTTP Status Code.<br>
	 * Validity of httpStatus: 100 <= httpStatus <= 599<br>
	 * 
	 * @param httpStatusCode HTTP Status Code
	 * @return 0x82<br>
	 *         Error Code for CompanionUtil
	 */
	public static int SCE_SERVER_ERROR_HTTP_STATUS_CODE(int httpStatusCode) {
		return (applyHttpStatusBase(httpStatusCode, serverHttpStatusBase, SCE_SERVER_ERROR_UNEXPECTED));
	}

	/**
	 * Get Service Side Error Code for PSN Response Auth-Server HTTP Status Code.<br>
	 * Validity of httpStatus: 100 <= httpStatus <= 599<br>
	 * 
	 * @param httpStatusCode HTTP Status Code
	 * @return 0x82<br>
	 *         Error Code for CompanionUtil
	 */
	public static int SCE_AUTH_SERVER_ERROR_HTTP_STATUS_CODE(int httpStatusCode) {
		return (applyHttpStatusBase(httpStatusCode, authHttpStatusBase, SCE_SERVER_ERROR_UNEXPECTED));
	}

	/** for Server JSON Error */
	private static boolean isInServerCodeRange(int jsonCode) {
		return ((0 <= jsonCode) && (jsonCode <= 0x00BFFFFF));
	}

	private static boolean isValidHttp(int httpStatus) {
		return ((100 <= httpStatus) && (httpStatus <= 599));
	}

	/** Server JSON error code (24 bit) or HTTP status to error code */
	private static int toServerJsonCode(int jsonCode, int httpStatus) {
		int ret = SCE_SERVER_ERROR_UNEXPECTED;
		if (jsonCode == -1) {
			ret = applyHttpStatusBase(httpStatus, serverHttpStatusBase, ret);
		} else {
			if (isInServerCodeRange24(jsonCode)) {
				ret = (jsonPrefixBase | jsonCode);
			}
		}
		return (ret);
	}

	/** Auth-Server JSON error code (16 bit) or HTTP status to error code */
	private static int toAuthJsonCodeShort(int jsonCode, int httpStatus,
			int codeBase, int unexpected, int invalid,
			int error) {
		int ret = SCE_SERVER_ERROR_UNEXPECTED;
		if (jsonCode == -1) {
			ret = applyHttpStatusBase(httpStatus, authHttpStatusBase, ret);
		} else {
			if (fitsInUnsignedShort(jsonCode)) {
				ret = (authJsonPrefixBase | jsonCode);
			}
		}
		return (ret);
	}

	private static int toServerJsonCodeWide(int jsonCode, int httpStatus,
			int codeBase, int unexpected, int invalid,
			int error) {
		/* Server JSON error code to 24bit Error Code */
		int ret = SCE_SERVER_ERROR_UNEXPECTED;
		if (jsonCode == -1) {
			ret = applyHttpStatusBase(httpStatus, serverHttpStatusBase, ret);
		} else {
			if (isInServerCodeRange24(jsonCode)) {
				ret = (jsonPrefixBase | jsonCode);
			}
		}
		return (ret);
	}

	private static int applyHttpStatusBase(int httpStatus, int codeBase, int unexpected) {
		// OR is exact because a valid status (at most 599 = 0x257) fits in the low 16 bits, and
		// every base has those bits clear. For example, 404 with the server base gives 0x82F00194.
		// Out-of-range statuses give the fallback, 0x82FFFFFF.
		return (isValidHttp(httpStatus)) ? (codeBase | httpStatus) : unexpected;
	}

	private static boolean fitsInUnsignedShort(int jsonCode) {
		return ((jsonCode == (jsonCode & 0x0000FFFF)));
	}

	/** 24 bit internal error code */
	private static boolean isInServerCodeRange24(int jsonCode) {
		// Codes from 0xC00000 to 0xFFFFFF pass the 24-bit mask but are excluded by the upper
		// bound.
		return (((jsonCode & 0x00FFFFFF) == jsonCode) && ((0 <= jsonCode) && (jsonCode <= 0x00BFFFFF)));
	}
}
