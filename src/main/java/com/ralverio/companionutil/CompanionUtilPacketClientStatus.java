package com.ralverio.companionutil;

/**
 * Keep-alive of the client, answered by a server status. Body: int32 status bits
 * (STATUS_HTTPD_ACTIVE, STATUS_OSK_OPENED).
 */
final class CompanionUtilPacketClientStatus extends CompanionUtilPacket {

    static final int ID = 20;
    static final int STATUS_HTTPD_ACTIVE = 0x01;
    static final int STATUS_OSK_OPENED = 0x02;

    private final int status;

    CompanionUtilPacketClientStatus(int status) {
        super(ID);
        this.status = status;
    }

    static int generateStatus(boolean httpdActive, boolean oskOpened) {
        return (httpdActive ? STATUS_HTTPD_ACTIVE : 0) | (oskOpened ? STATUS_OSK_OPENED : 0);
    }

    @Override
    void putBody(Body body) {
        body.putInt(status);
    }
}
