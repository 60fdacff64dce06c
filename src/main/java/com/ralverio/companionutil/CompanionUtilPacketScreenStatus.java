package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/**
 * What the console's screen shows, sent when it changes or in answer to a remote control status.
 * Body: int32 status.
 */
final class CompanionUtilPacketScreenStatus extends CompanionUtilPacket {

    static final int ID = 24;

    private final int status;

    CompanionUtilPacketScreenStatus(ByteBuffer buf) throws CompanionUtilPacketCreateException {
        super(buf);
        status = readInt();
    }

    int getStatus() { return status; }

    @Override
    public String toString() {
        return "[" + status + "]";
    }
}
