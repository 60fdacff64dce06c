/*
 * Keeps a set of status values in one static holder: eight ints, such as port, status and the
 * format codes, and three boolean flags. The holder is reached through a single instance created
 * on first use. Getters and setters read and write the holder fields directly with no range
 * checks, so any int is accepted. clear replaces the holder, which returns every int to 0 and
 * every flag to false.
 */
package com.ralverio.companionutil;

public class CompanionUtilStoreHttpdStatus {

    protected void clear() {
        resetHolder(true);
    }

    protected int getDateFormat()              { return holder.dateFormat; }
    protected int getLanguage()                { return holder.language; }
    protected int getOrientation()             { return holder.orientation; }
    protected int getPort()                    { return holder.port; }
    protected int getStatus()                  { return holder.status; }
    protected int getSummertime()              { return holder.summertime; }
    protected int getTimeFormat()              { return holder.timeFormat; }
    protected int getTimeZone()                { return holder.timeZone; }
    protected boolean isActive()               { return holder.active; }
    protected boolean isSupportHostInformation() { return holder.supportHostInformation; }
    protected boolean isSupportZoom()          { return holder.supportZoom; }

    protected void setActive (boolean param)               { holder.active = param; }
    protected void setDateFormat (int param)               { holder.dateFormat = param; }
    protected void setLanguage (int param)                 { holder.language = param; }
    protected void setOrientation (int param)              { holder.orientation = param; }
    protected void setPort (int param)                     { holder.port = param; }
    protected void setStatus (int param)                   { holder.status = param; }
    protected void setSummertime (int param)               { holder.summertime = param; }
    protected void setSupportHostInformation (boolean param)  { holder.supportHostInformation = param; }
    protected void setSupportZoom (boolean param)          { holder.supportZoom = param; }
    protected void setTimeFormat (int param)               { holder.timeFormat = param; }
    protected void setTimeZone (int param)                 { holder.timeZone = param; }

    private static CompanionUtilStoreHttpdStatus instance = null;
    /**
     * Static, so the values belong to the class rather than to an instance; getInstance creates
     * the holder before the first instance exists, so accessors never see null.
     */
    private static HttpdStatusHolder holder = null;

    /**
     * clear calls this with true to drop all values; getInstance calls it with false so that an
     * existing holder is not overwritten.
     */
    private static void resetHolder(boolean forceFlag) {
    	if (forceFlag || (holder == null)) {
    		holder = new HttpdStatusHolder();
    	}
    }
    
    /**
     * The defaults are 0 and false, so a reader cannot tell an unset value from one set to 0 or
     * false on purpose.
     */
    private static final class HttpdStatusHolder{
        public int dateFormat = 0;
        public int language = 0;
        public int orientation = 0;
        public int port = 0;
        public int status = 0;
        public int summertime = 0;
        public int timeFormat = 0;
        public int timeZone = 0;
        public boolean active = false;
        public boolean supportHostInformation = false;
        public boolean supportZoom = false;
    }
    
    private CompanionUtilStoreHttpdStatus() {}

    /**
     * Returns instance hosted this class.
     *
     * @return CompanionUtilStoreHttpdStatus instance
     */
    public static CompanionUtilStoreHttpdStatus getInstance() {
        // Only the first call builds the instance and the holder; later calls return the same
        // object and leave stored values alone.
        if (instance == null) {
            instance = new CompanionUtilStoreHttpdStatus();
        	resetHolder(false);
        }
        return instance;
    }
}
