/*
 * Stores application details (app version, model name, name, OS version, package name and an int
 * info value) in one static holder, reached through a single instance that is created on first
 * use. Every getter and setter goes to that holder. getInstance creates the holder before it hands
 * out the first instance, so no accessor sees a null holder. clear swaps in a new holder with
 * empty strings and a zero info value. The wakeup request reads the low four bits of the info
 * value to choose its app-type.
 */
package com.ralverio.companionutil;

public class CompanionUtilStoreApplicationInfo {

    protected void clear() {
        resetHolder(true);
    }

    protected String getAppVersion()   { return holder.appVersion; }
    protected int getInfo()            { return holder.info; }
    protected String getModelName()    { return holder.modelName; }
    protected String getName()         { return holder.name; }
    protected String getOsVersion()    { return holder.osVersion; }
    protected String getPackageName()  { return holder.packageName; }

    protected void setAppVersion (String param)  { holder.appVersion = param; }
    protected void setInfo (int param)           { holder.info = param; }
    protected void setModelName (String param)   { holder.modelName = param; }
    protected void setName (String param)        { holder.name = param; }
    protected void setOsVersion (String param)   { holder.osVersion = param; }
    protected void setPackageName (String param) { holder.packageName = param; }
    
    private static CompanionUtilStoreApplicationInfo instance = null;
    private static AppInfoHolder holder = null;

    /**
     * With forceFlag false an existing holder is kept; with true it is always replaced, which
     * discards every stored value.
     */
    private static void resetHolder(boolean forceFlag) {
    	if (forceFlag || (holder == null)) {
    		holder = new AppInfoHolder();
    	}
    }
    
    private static final class AppInfoHolder {
        public String appVersion = "";
        public int info = 0;
        public String modelName = "";
        public String name = "";
        public String osVersion = "";
        public String packageName = "";
    }
    
    private CompanionUtilStoreApplicationInfo() {}

    /**
     * Store of Applicatino Infos.
     *
     * @return CompanionUtilStoreApplicationInfo instance
     */
    public static CompanionUtilStoreApplicationInfo getInstance() {
        if (instance == null) {
            instance = new CompanionUtilStoreApplicationInfo();
        	resetHolder(false);
        }
        return instance;
    }
}
