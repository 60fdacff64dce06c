package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/**
 * Client hello: the client version and a 16-byte seed (zeros on the first hello). Body: int32
 * version, seed[16].
 */
final class CompanionUtilPacketCHello extends CompanionUtilPacket {

    static final int ID = 1868784496;

    private final int version;
    private final ByteBuffer seed;

    CompanionUtilPacketCHello(int version, ByteBuffer seed) throws CompanionUtilPacketCreateException {
        super(ID);
        if (seed == null || seed.remaining() != 16) {
            throw new CompanionUtilPacketCreateException("seed must be 16 bytes");
        }
        this.version = version;
        this.seed = seed.duplicate();
    }

    @Override
    void putBody(Body body) {
        body.putInt(version).put(seed);
    }
}
