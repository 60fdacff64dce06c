package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/**
 * Logout result: 0 on success, 2051 made locally when not logged in or the link closed. Body:
 * int32 result.
 */
final class CompanionUtilPacketLogoutResult extends CompanionUtilPacket {

    static final int ID = 35;

    private final int result;

    CompanionUtilPacketLogoutResult(int result) {
        super(ID);
        this.result = result;
    }

    CompanionUtilPacketLogoutResult(ByteBuffer buf) throws CompanionUtilPacketCreateException {
        super(buf);
        result = readInt();
    }

    int getResult() { return result; }

    @Override
    public String toString() {
        return "[" + result + "]";
    }
}
