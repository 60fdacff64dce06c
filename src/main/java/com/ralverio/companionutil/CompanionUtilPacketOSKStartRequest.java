package com.ralverio.companionutil;

/**
 * Asks to take over the console's on-screen keyboard; header only.
 */
final class CompanionUtilPacketOSKStartRequest extends CompanionUtilPacket {

    static final int ID = 12;

    CompanionUtilPacketOSKStartRequest() {
        super(ID);
    }
}
