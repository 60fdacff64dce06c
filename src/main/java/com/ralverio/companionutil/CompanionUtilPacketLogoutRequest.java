package com.ralverio.companionutil;

/**
 * Logout of the logged-in user; header only.
 */
final class CompanionUtilPacketLogoutRequest extends CompanionUtilPacket {

    static final int ID = 34;

    CompanionUtilPacketLogoutRequest() {
        super(ID);
    }
}
