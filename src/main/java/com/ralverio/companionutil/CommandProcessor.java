package com.ralverio.companionutil;

import java.util.ArrayList;

/**
 * One handler of a session. Every handler sees every command and every received packet. State
 * -1 is disabled and 0 enabled (LoginProcessor uses its own states, 0 being idle).
 */
abstract class CommandProcessor {

    int state = 0;
    /** The session's handlers, this one included. */
    ArrayList<CommandProcessor> processors;
    /** The same list, as the connection's listeners. */
    ArrayList<CommandProcessor> listeners;
    SocketManager socketManager;
    ICompanionUtilSessionCallback clientCallbacks;

    abstract void onCommand(int command, Object arg);

    abstract void onPacket(CompanionUtilPacket packet);

    /**
     * A result of the connection (-2: socket closed), handled like the command of the same number.
     */
    void onResult(int result, Object arg) {
        onCommand(result, arg);
    }
}
