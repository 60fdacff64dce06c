package com.ralverio.companionutil;

/**
 * Tells the console the session ends; header only.
 */
final class CompanionUtilPacketBye extends CompanionUtilPacket {

    static final int ID = 4;

    CompanionUtilPacketBye() {
        super(ID);
    }
}
