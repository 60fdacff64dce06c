package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Answer to an OSK start: 0 when the console's keyboard is handed over, else its error (e.g. no
 * keyboard open). Carries the keyboard's maximum length and its current text.
 * Body: int32 result, int32 max length, string text.
 */
final class CompanionUtilPacketOSKStartResult extends CompanionUtilPacket {

    static final int ID = 13;

    private final int result;
    private final int maxLength;
    private final String text;

    CompanionUtilPacketOSKStartResult(ByteBuffer buf) throws CompanionUtilPacketCreateException {
        super(buf);
        result = readInt();
        maxLength = readInt();
        text = readString();
    }

    int getResult()    { return result; }
    int getMaxLength() { return maxLength; }
    String getString() { return text; }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "[%d][%d][%s]", result, maxLength, text);
    }
}
