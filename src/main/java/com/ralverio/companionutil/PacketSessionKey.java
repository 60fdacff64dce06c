package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/**
 * The client's local key, RSA-OAEP encrypted with the console's public key, and the seed of the
 * server hello echoed back. Sent in clear, as the last packet before the link is encrypted.
 * Body: int32 key length, key bytes, seed[16].
 */
final class PacketSessionKey extends CompanionUtilPacket {

    static final int ID = 32;

    private final ByteBuffer key;
    private final ByteBuffer seed;

    PacketSessionKey(ByteBuffer key, ByteBuffer seed) throws CompanionUtilPacketCreateException {
        super(ID);
        if (key == null || !key.hasRemaining() || seed == null || seed.remaining() != 16) {
            throw new CompanionUtilPacketCreateException("bad session key");
        }
        this.key = key.duplicate();
        this.seed = seed.duplicate();
    }

    @Override
    void putBody(Body body) {
        body.putInt(key.remaining()).put(key).put(seed);
    }
}
