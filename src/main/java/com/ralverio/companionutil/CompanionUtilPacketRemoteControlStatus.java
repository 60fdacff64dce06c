package com.ralverio.companionutil;

/**
 * The client's remote control state. Body: int32 status.
 */
final class CompanionUtilPacketRemoteControlStatus extends CompanionUtilPacket {

    static final int ID = 28;

    private final int status;

    CompanionUtilPacketRemoteControlStatus(int status) {
        super(ID);
        this.status = status;
    }

    @Override
    void putBody(Body body) {
        body.putInt(status);
    }
}
