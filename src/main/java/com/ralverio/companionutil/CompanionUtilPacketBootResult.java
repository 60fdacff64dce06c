package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/**
 * Boot result: 0 started, 10 already running, else the console's error; 2051 made locally when
 * not sent or the link closed. Body: int32 result.
 */
final class CompanionUtilPacketBootResult extends CompanionUtilPacket {

    static final int ID = 11;

    private final int result;

    CompanionUtilPacketBootResult(int result) {
        super(ID);
        this.result = result;
    }

    CompanionUtilPacketBootResult(ByteBuffer buf) throws CompanionUtilPacketCreateException {
        super(buf);
        result = readInt();
    }

    int getResult() { return result; }

    @Override
    public String toString() {
        return "[" + result + "]";
    }
}
