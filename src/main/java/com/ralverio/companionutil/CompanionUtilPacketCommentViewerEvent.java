package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/**
 * A comment viewer event: the console reports its broadcast's events (EVENT_STOP: comments end),
 * the client sends its own (EVENT_STOP: stop sending comments). Body: int32 event.
 */
final class CompanionUtilPacketCommentViewerEvent extends CompanionUtilPacket {

    static final int ID = 48;
    static final int EVENT_STOP = 0;

    private final int event;

    CompanionUtilPacketCommentViewerEvent(int event) {
        super(ID);
        this.event = event;
    }

    CompanionUtilPacketCommentViewerEvent(ByteBuffer buf) throws CompanionUtilPacketCreateException {
        super(buf);
        event = readInt();
    }


    @Override
    void putBody(Body body) {
        body.putInt(event);
    }

    @Override
    public String toString() {
        return "[" + event + "]";
    }
}
