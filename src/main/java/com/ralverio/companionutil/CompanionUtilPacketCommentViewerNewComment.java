package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/**
 * One comment of the console's broadcast: the console sends viewers' comments, the client sends
 * its own (user name left empty, the console fills in the signed-in user). Body: strings user
 * name, comment.
 */
final class CompanionUtilPacketCommentViewerNewComment extends CompanionUtilPacket {

    static final int ID = 44;

    private final String userName;
    private final String comment;

    CompanionUtilPacketCommentViewerNewComment(String comment) throws CompanionUtilPacketCreateException {
        super(ID);
        checkString(comment);
        this.userName = "";
        this.comment = comment;
    }

    CompanionUtilPacketCommentViewerNewComment(ByteBuffer buf) throws CompanionUtilPacketCreateException {
        super(buf);
        userName = readString();
        comment = readString();
    }


    @Override
    void putBody(Body body) {
        body.putString(userName).putString(comment);
    }

    @Override
    public String toString() {
        return "[" + userName + "][" + comment + "]";
    }
}
