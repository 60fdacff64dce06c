package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/**
 * The whole text of the open keyboard, sent by either side when it changes. Body: string text.
 */
final class CompanionUtilPacketOSKChangeStrings extends CompanionUtilPacket {

    static final int ID = 14;

    private final String text;

    CompanionUtilPacketOSKChangeStrings(String text) {
        super(ID);
        this.text = (text == null) ? "" : text;
    }

    CompanionUtilPacketOSKChangeStrings(ByteBuffer buf) throws CompanionUtilPacketCreateException {
        super(buf);
        text = readString();
    }

    String getString() { return text; }

    @Override
    void putBody(Body body) {
        body.putString(text);
    }

    @Override
    public String toString() {
        return "[" + text + "]";
    }
}
