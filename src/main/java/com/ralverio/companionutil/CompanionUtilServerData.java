/*
 * Holds one console's identity (guid, name, address and port, fixed at construction) and its
 * changing state: status, running app, title id, system version, standby support and the error
 * pair of a connect request. Public getters expose the state to the application, while
 * package-private setters let only library code change it. isValid decides whether the data can be
 * used to connect, and clone gives a separate holder whose status and errors can be changed
 * without touching the original.
 */
package com.ralverio.companionutil;

import java.io.Serializable;
import java.util.Locale;

/**
 * One console as discovery found it (or as the application gives it for a manual connection),
 * and the result of a connect request through error and detail error. Travels in Intents as a
 * Serializable extra.
 */
public class CompanionUtilServerData implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private final String guid;
    private final String name;
    private final String ipAddress;
    private final int port;
    /** 0 unknown, 1 running, 2 standby (CompanionUtilDiscovery.STATUS_*). */
    private int status;
    private String runningAppName = null;
    private String connectableGameNpTitleId = null;
    private String systemVersion = null;
    private boolean supportStandbyMode = false;
    private int error = 0;
    private int detailError = 0;

    public CompanionUtilServerData(String guid, String name, String ipAddress, int port) {
        // Without a status argument, the console starts with status 0, which means unknown.
        this(guid, name, ipAddress, port, 0);
    }

    public CompanionUtilServerData(String guid, String name, String ipAddress, int port, int status) {
        this.guid = guid;
        this.name = name;
        this.ipAddress = ipAddress;
        this.port = port;
        this.status = status;
    }

    public String getGuid()                      { return guid; }
    public String getName()                      { return name; }
    public String getIpAddress()                 { return ipAddress; }
    public int getPort()                         { return port; }
    public int getStatus()                       { return status; }
    public String getRunningAppName()            { return runningAppName; }
    public String getConnectableGameNpTitleId()  { return connectableGameNpTitleId; }
    public boolean getSupportStandbyMode()       { return supportStandbyMode; }
    public int getError()                        { return error; }
    public int getDetailError()                  { return detailError; }

    void setStatus(int status)                   { this.status = status; }
    void setRunningAppName(String name)          { this.runningAppName = name; }
    void setConnectableGameNpTitleId(String id)  { this.connectableGameNpTitleId = id; }
    /**
     * No getter reads systemVersion, so the value only shows up in toString.
     */
    void setSystemVersion(String version)        { this.systemVersion = version; }
    void setSupportStandbyMode(boolean support)  { this.supportStandbyMode = support; }
    void setError(int error)                     { this.error = error; }
    void setDetailError(int detailError)         { this.detailError = detailError; }

    /**
     * A connection needs a host id, an address and a port.
     */
    public boolean isValid() {
        // The name is not checked. An empty guid or address fails, and so does a port outside
        // 1-65535: port 0 or 70000 gives false, while 9295 passes if the guid and address are set.
        return guid != null && !guid.isEmpty() && ipAddress != null && !ipAddress.isEmpty()
                && port > 0 && port <= 65535;
    }

    @Override
    public CompanionUtilServerData clone() {
        try {
            // The class implements Cloneable, so Object.clone returns a field-by-field copy. The
            // catch is there only to satisfy the checked exception.
            return (CompanionUtilServerData) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        // Locale.ENGLISH keeps the %d numbers in ASCII digits on any device locale, and unset
        // fields print as "null".
        return String.format(Locale.ENGLISH, "[%s][%s][%s:%d] status=%d app=%s title=%s version=%s",
                guid, name, ipAddress, port, status, runningAppName, connectableGameNpTitleId, systemVersion);
    }
}
