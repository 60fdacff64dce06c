package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/**
 * Standby result: 0 when the console goes to standby, else its error; 2050 (no answer in time)
 * and 2051 (not sent, or link closed) are made locally. Body: int32 result.
 */
final class CompanionUtilPacketStandbyResult extends CompanionUtilPacket {

    static final int ID = 27;

    private final int result;

    CompanionUtilPacketStandbyResult(int result) {
        super(ID);
        this.result = result;
    }

    CompanionUtilPacketStandbyResult(ByteBuffer buf) throws CompanionUtilPacketCreateException {
        super(buf);
        result = readInt();
    }

    int getResult() { return result; }

    @Override
    public String toString() {
        return "[" + result + "]";
    }
}
