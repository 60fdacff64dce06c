package com.ralverio.companionutil;

/**
 * The client application's package name and version, sent after a successful login. Body: two
 * strings.
 */
final class PacketAppInfo extends CompanionUtilPacket {

    static final int ID = 40;

    private final String packageName;
    private final String appVersion;

    PacketAppInfo(String packageName, String appVersion) throws CompanionUtilPacketCreateException {
        super(ID);
        checkString(packageName);
        checkString(appVersion);
        this.packageName = packageName;
        this.appVersion = appVersion;
    }

    @Override
    void putBody(Body body) {
        body.putString(packageName).putString(appVersion);
    }
}
