package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/**
 * Answer to a comment viewer start: 0 when the console's broadcast comments will follow, else its
 * error (e.g. not on air). Body: int32 result.
 */
final class CompanionUtilPacketCommentViewerStartResult extends CompanionUtilPacket {

    static final int ID = 43;
    /** The start request answered by this packet: header only. */
    static final int REQUEST_ID = 42;

    private final int result;

    CompanionUtilPacketCommentViewerStartResult(ByteBuffer buf) throws CompanionUtilPacketCreateException {
        super(buf);
        result = readInt();
    }


    @Override
    public String toString() {
        return "[" + result + "]";
    }
}
