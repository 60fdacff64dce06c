package com.ralverio.companionutil;

/**
 * Login of the signed-in user: application info bits, user id, application name, OS version,
 * device model, pass code and PIN (empty when not entered). Body: int32 info, then six strings
 * in that order.
 */
final class CompanionUtilPacketLoginRequest extends CompanionUtilPacket {

    static final int ID = 6;

    private final int info;
    private final String[] values;

    CompanionUtilPacketLoginRequest(int info, String userId, String appName, String osVersion,
            String modelName, String passCode, String pinCode) throws CompanionUtilPacketCreateException {
        super(ID);
        this.info = info;
        this.values = new String[] {userId, appName, osVersion, modelName, passCode, pinCode};
        for (String v : values) {
            checkString(v);
        }
    }

    @Override
    void putBody(Body body) {
        body.putInt(info);
        for (String v : values) {
            body.putString(v);
        }
    }
}
