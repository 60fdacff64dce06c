/*
 * Tracks two open/closed flags, one for the client OSK and one for the server OSK, in one static
 * holder behind a single instance created on first use; clear resets both flags to false.
 */
package com.ralverio.companionutil;

public class CompanionUtilStoreOskStatus {

	protected void clear() { resetHolder(true);}

    public boolean isClientOskOpened() {return holder.clientOskOpened;}
    public boolean isServerOskOpened() {return holder.serverOskOpened;}
    /**
     * The setter names do not mirror the getters: setClientStatus pairs with isClientOskOpened,
     * and setServerOpened pairs with isServerOskOpened.
     */
    public void setClientStatus(boolean isOpen) {holder.clientOskOpened = isOpen;}
    public void setServerOpened(boolean isOpen) {holder.serverOskOpened = isOpen;}

    private static CompanionUtilStoreOskStatus instance = null;
    private static OskStatusHolder holder = null;
    
    private static void resetHolder(boolean forceFlag) {
    	if (forceFlag || (holder == null)) {
    		holder = new OskStatusHolder();
    	}
    }
    
    private static final class OskStatusHolder {
    	public boolean clientOskOpened = false;
    	public boolean serverOskOpened = false;
    }
    
    private CompanionUtilStoreOskStatus() {}

    /**
     * Return an instance of CompanionUtilStoreOskStatus.
     *
     * @return CompanionUtilStoreOskStatus instance
     */
    public static CompanionUtilStoreOskStatus getInstance() {
        // The first call creates the holder if there is none; later calls leave the flags as they
        // are.
        if (instance == null) {
            instance = new CompanionUtilStoreOskStatus();
            resetHolder(false);
        }
        return instance;
    }
}
