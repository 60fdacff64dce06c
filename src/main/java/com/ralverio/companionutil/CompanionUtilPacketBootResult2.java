package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Boot result with the confirm step: 0 started, 10 already running, 31 another title runs (its
 * names, the obstruction type and the dialog id to confirm with are given), else the console's
 * error; 2050/2051 are made locally. Body: int32 result, int32 obstruction type, int32 dialog
 * id, strings obstruction title name, obstruction title name 2, boot title id, boot title name.
 */
final class CompanionUtilPacketBootResult2 extends CompanionUtilPacket {

    static final int ID = 37;

    private final int result;
    private final int obstructionType;
    private final int obstructionDialogId;
    private final String obstructionTitleName;
    private final String obstructionTitleName2;
    private final String bootTitleId;
    private final String bootTitleName;

    CompanionUtilPacketBootResult2(int result) {
        super(ID);
        this.result = result;
        this.obstructionType = 0;
        this.obstructionDialogId = 0;
        this.obstructionTitleName = null;
        this.obstructionTitleName2 = null;
        this.bootTitleId = null;
        this.bootTitleName = null;
    }

    CompanionUtilPacketBootResult2(ByteBuffer buf) throws CompanionUtilPacketCreateException {
        super(buf);
        result = readInt();
        obstructionType = readInt();
        obstructionDialogId = readInt();
        obstructionTitleName = readString();
        obstructionTitleName2 = readString();
        bootTitleId = readString();
        bootTitleName = readString();
    }

    int getResult()                  { return result; }
    int getObstructionType()         { return obstructionType; }
    int getObstructionDialogId()     { return obstructionDialogId; }
    String getObstructionTitleName() { return obstructionTitleName; }
    String getObstructionTitleName2() { return obstructionTitleName2; }
    String getBootTitleId()          { return bootTitleId; }
    String getBootTitleName()        { return bootTitleName; }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "[%d][%d][%d][%s][%s]", result, obstructionType,
                obstructionDialogId, obstructionTitleName, bootTitleId);
    }
}
