package com.ralverio.companionutil;

/**
 * Asks the console to go to standby; header only.
 */
final class CompanionUtilPacketStandbyRequest extends CompanionUtilPacket {

    static final int ID = 26;

    CompanionUtilPacketStandbyRequest() {
        super(ID);
    }
}
