package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Login result: 0 on success, else the console's error (20 PIN needed, 22 pass code needed, 23
 * wrong PIN, 24 wrong pass code, ...), or 2050/2051 made locally for a timeout or a failed link.
 * The standby option is 0 when the console can be put in standby from here. Body: int32 result,
 * int32 standby option.
 */
final class CompanionUtilPacketLoginResult extends CompanionUtilPacket {

    static final int ID = 7;

    private final int result;
    private final int standbyOption;

    CompanionUtilPacketLoginResult(int result, int standbyOption) {
        super(ID);
        this.result = result;
        this.standbyOption = standbyOption;
    }

    CompanionUtilPacketLoginResult(ByteBuffer buf) throws CompanionUtilPacketCreateException {
        super(buf);
        result = readInt();
        standbyOption = readInt();
    }

    int getResult()        { return result; }
    int getStandbyOption() { return standbyOption; }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "[%d][%d]", result, standbyOption);
    }
}
