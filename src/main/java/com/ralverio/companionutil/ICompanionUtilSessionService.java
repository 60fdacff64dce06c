package com.ralverio.companionutil;

/**
 * Interface of CompanionUtilSessionService that bound clients (the manager and the screens) get
 * from its binder.
 */
interface ICompanionUtilSessionService {

	/**
	 * Adds a callback that receives every CALLBACK_RESULT_XXXX broadcast of the service.
	 */
	void registerCallback(ICompanionUtilSessionServiceCallback callback);

	void unregisterCallback(ICompanionUtilSessionServiceCallback callback);

	/**
	 * @return a copy of the server data set by command 1, or null
	 */
	CompanionUtilServerData getServerData();

	/**
	 * Runs a SERVICE_COMMAND_XXXX.
	 *
	 * @param command SERVICE_COMMAND_XXXX
	 * @param obj     argument of the command (null can be set)
	 * @return result strings of the command
	 */
	String[] serviceCommand(int command, Object obj);
}
