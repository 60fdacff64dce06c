package com.ralverio.companionutil;

/**
 * Receives the results and events of CompanionUtilSessionService.
 */
interface ICompanionUtilSessionServiceCallback {

	/**
	 * Called on the thread that produced the result.
	 *
	 * @param type    CALLBACK_RESULT_XXXX of CompanionUtilSessionService
	 * @param result  packet or data of the result
	 */
	void onResultReady(int type, Object result);
}
