package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/**
 * Closes the open keyboard: OPTION_RETURN commits the text, OPTION_CLOSE drops it. Sent by the
 * client, or by the console when its keyboard closes there. Body: int32 option.
 */
final class CompanionUtilPacketOSKControl extends CompanionUtilPacket {

    static final int ID = 16;
    static final int OPTION_RETURN = 0;
    static final int OPTION_CLOSE = 1;

    private final int option;

    CompanionUtilPacketOSKControl(int option) {
        super(ID);
        this.option = option;
    }

    CompanionUtilPacketOSKControl(ByteBuffer buf) throws CompanionUtilPacketCreateException {
        super(buf);
        option = readInt();
    }

    int getOption() { return option; }

    @Override
    void putBody(Body body) {
        body.putInt(option);
    }
}
