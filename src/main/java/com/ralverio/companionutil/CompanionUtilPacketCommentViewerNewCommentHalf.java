package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/**
 * A comment the console cut to fit (its first part only). Body: strings user name, comment.
 */
final class CompanionUtilPacketCommentViewerNewCommentHalf extends CompanionUtilPacket {

    static final int ID = 46;

    private final String userName;
    private final String comment;

    CompanionUtilPacketCommentViewerNewCommentHalf(ByteBuffer buf) throws CompanionUtilPacketCreateException {
        super(buf);
        userName = readString();
        comment = readString();
    }


    @Override
    public String toString() {
        return "[" + userName + "][" + comment + "]";
    }
}
