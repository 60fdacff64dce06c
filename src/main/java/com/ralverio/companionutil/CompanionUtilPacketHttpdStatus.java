/*
 * Holds the console's web server status parsed from a received packet. The base constructor checks
 * the header, then nine little-endian int32 values are read in fixed body order into final fields.
 * Getters expose them, with the options word split into two feature flags.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * State of the console's second-screen web server and its display settings, sent after login.
 * Body: int32 httpd status, port, options (OPTION_* bits), orientation, language, date format,
 * time format, time zone offset (minutes), summertime setting.
 */
final class CompanionUtilPacketHttpdStatus extends CompanionUtilPacket {

    static final int ID = 22;
    static final int OPTION_HOST_INFORMATION = 0x01;
    static final int OPTION_ZOOM = 0x02;

    private final int statusHttpd;
    private final int port;
    private final int options;
    private final int orientation;
    private final int language;
    private final int dateFormat;
    private final int timeFormat;
    private final int timeZoneOffset;
    private final int summertime;

    CompanionUtilPacketHttpdStatus(ByteBuffer buf) throws CompanionUtilPacketCreateException {
        super(buf);
        // These reads must keep the body order. A body shorter than 36 bytes makes readInt throw
        // CompanionUtilPacketCreateException, so no half-filled packet is returned.
        statusHttpd = readInt();
        port = readInt();
        options = readInt();
        orientation = readInt();
        language = readInt();
        dateFormat = readInt();
        timeFormat = readInt();
        timeZoneOffset = readInt();
        summertime = readInt();
    }

    int getStatusHttpd()                { return statusHttpd; }
    int getPort()                       { return port; }
    /**
     * Masks one bit. With options 3 this and isSupportZoom both give true; with options 2 only
     * isSupportZoom does.
     */
    boolean isSupportHostInformation()  { return (options & OPTION_HOST_INFORMATION) != 0; }
    boolean isSupportZoom()             { return (options & OPTION_ZOOM) != 0; }
    int getOptionOrientation()          { return orientation; }
    int getOptionLanguage()             { return language; }
    int getOptionDateFormat()           { return dateFormat; }
    int getOptionTimeFormat()           { return timeFormat; }
    int getOptionTimeZoneOffset()       { return timeZoneOffset; }
    int getOptionSummertimeSetting()    { return summertime; }

    @Override
    public String toString() {
        // Only the first three fields are shown.
        return String.format(Locale.ENGLISH, "[%d][%d][%d]", statusHttpd, port, options);
    }
}
