package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/**
 * The console's answer to a client status. Body: int32 status bits (STATUS_OSK_OPENED: the
 * console's keyboard is open, STATUS_COMMENT_VIEWER_ON_AIR: a broadcast with comments is on).
 */
final class CompanionUtilPacketServerStatus extends CompanionUtilPacket {

    static final int ID = 18;
    static final int STATUS_OSK_OPENED = 0x01;
    static final int STATUS_COMMENT_VIEWER_ON_AIR = 0x02;

    private final int status;

    CompanionUtilPacketServerStatus(ByteBuffer buf) throws CompanionUtilPacketCreateException {
        super(buf);
        status = readInt();
    }

    int getStatus()                { return status; }
    boolean isOskOpened()          { return (status & STATUS_OSK_OPENED) != 0; }
    boolean isCommentViewerOnAir() { return (status & STATUS_COMMENT_VIEWER_ON_AIR) != 0; }

    @Override
    public String toString() {
        return "[" + status + "]";
    }
}
