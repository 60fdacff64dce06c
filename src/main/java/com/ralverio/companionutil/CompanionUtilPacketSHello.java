package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/**
 * Server hello: the console's version, its answer to the client hello (0 accepts) and the
 * 16-byte seed of this session. Body: int32 version, int32 result, seed[16].
 */
final class CompanionUtilPacketSHello extends CompanionUtilPacket {

    private final int result;
    private final ByteBuffer seed;

    CompanionUtilPacketSHello(ByteBuffer buf) throws CompanionUtilPacketCreateException {
        super(buf);
        readInt(); // the console's protocol version
        result = readInt();
        seed = readBytes(16);
    }

    int getResult()  { return result; }

    /** A fresh view of the 16 seed bytes, positioned at 0. */
    ByteBuffer getSeed() { return seed.duplicate(); }
}
