package com.ralverio.companionutil;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * One packet of the console link. All values are little-endian: int32 total size at bytes 0-3,
 * int32 id at bytes 4-7, then the body. A body holds int32 values, strings (int32 byte count,
 * then UTF-8 bytes) and fixed byte blocks. Received packets parse the buffer the dispatcher
 * gives them (exactly one packet); sent ones build their bytes with getByte().
 */
class CompanionUtilPacket {

    /** Largest string a packet carries, in UTF-8 bytes. */
    static final int MAX_STRING_BYTES = 1024;

    private final int id;
    /** Reads the body of a received packet; null for a packet built to be sent. */
    private final ByteBuffer in;

    CompanionUtilPacket(int id) {
        this.id = id;
        this.in = null;
    }

    CompanionUtilPacket(ByteBuffer buf) throws CompanionUtilPacketCreateException {
        if (buf.capacity() < 8) {
            throw new CompanionUtilPacketCreateException("short packet");
        }
        ByteBuffer b = buf.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        if (b.getInt(0) != b.capacity()) {
            throw new CompanionUtilPacketCreateException("size " + b.getInt(0) + " != " + b.capacity());
        }
        this.id = b.getInt(4);
        b.position(8);
        this.in = b;
    }

    final int getID() {
        return id;
    }

    /**
     * The whole packet, header included.
     */
    final byte[] getByte() {
        Body body = new Body();
        putBody(body);
        byte[] b = body.out.toByteArray();
        ByteBuffer out = ByteBuffer.allocate(8 + b.length).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(8 + b.length).putInt(id).put(b);
        return out.array();
    }

    /**
     * Writes the body of a packet to be sent; header-only packets write nothing.
     */
    void putBody(Body body) {
    }

    final int readInt() throws CompanionUtilPacketCreateException {
        try {
            return in.getInt();
        } catch (BufferUnderflowException e) {
            throw new CompanionUtilPacketCreateException("packet " + id + " too short");
        }
    }

    final ByteBuffer readBytes(int count) throws CompanionUtilPacketCreateException {
        if (count < 0 || in.remaining() < count) {
            throw new CompanionUtilPacketCreateException("packet " + id + " too short");
        }
        ByteBuffer b = ByteBuffer.allocate(count);
        for (int i = 0; i < count; i++) {
            b.put(in.get());
        }
        b.clear();
        return b;
    }

    final String readString() throws CompanionUtilPacketCreateException {
        int length = readInt();
        if (length > MAX_STRING_BYTES) {
            throw new CompanionUtilPacketCreateException("packet " + id + " string too long");
        }
        return new String(readBytes(length).array(), StandardCharsets.UTF_8);
    }

    static void checkString(String value) throws CompanionUtilPacketCreateException {
        if (value != null && value.getBytes(StandardCharsets.UTF_8).length > MAX_STRING_BYTES) {
            throw new CompanionUtilPacketCreateException("string too long");
        }
    }

    /**
     * Little-endian body writer.
     */
    static final class Body {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Body putInt(int value) {
            out.write(value);
            out.write(value >> 8);
            out.write(value >> 16);
            out.write(value >> 24);
            return this;
        }

        /** Writes the remaining bytes of the buffer without moving its position. */
        Body put(ByteBuffer value) {
            ByteBuffer b = value.duplicate();
            while (b.hasRemaining()) {
                out.write(b.get());
            }
            return this;
        }

        /** Null is written as the empty string. */
        Body putString(String value) {
            byte[] b = (value == null) ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
            putInt(b.length);
            out.write(b, 0, b.length);
            return this;
        }
    }
}
