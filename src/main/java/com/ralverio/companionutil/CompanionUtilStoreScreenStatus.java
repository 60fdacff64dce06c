/*
 * Stores an int status and a comment-viewer on-air flag in one static holder, reached through a
 * single instance created on first use; the defaults are 0 and false.
 */
package com.ralverio.companionutil;

public class CompanionUtilStoreScreenStatus {

    /**
     * Replaces the holder instead of clearing each field, so both values return to 0 and false
     * together.
     */
    protected void clear() {resetHolder(true);}

    protected int getStatus()                    { return holder.status; }
    protected boolean isCommentViewerOnAir()     { return holder.commentViewerOnAir; }

    protected void setCommentViewerOnAir (boolean param) { holder.commentViewerOnAir = param; }
    protected void setStatus (int param)                 { holder.status = param; }

    
    private static CompanionUtilStoreScreenStatus instance = null;
    private static ScreenStatusHolder holder = null;
    
    /**
     * With forceFlag true the holder is always replaced; with false it is only created when
     * missing, which lets getInstance keep existing values.
     */
    private static void resetHolder(boolean forceFlag) {
    	if (forceFlag || (holder == null)) {
    		holder = new ScreenStatusHolder();
    	}
    }
    
    private static final class ScreenStatusHolder {
        public int status = 0;
        public boolean commentViewerOnAir = false;
    }
    
    private CompanionUtilStoreScreenStatus() {}

    /**
     * Returns an instance of CompanionUtilStoreScreenStatus.
     *
     * @return CompanionUtilStoreScreenStatus instance
     */
    public static CompanionUtilStoreScreenStatus getInstance() {
        if (instance == null) {
            instance = new CompanionUtilStoreScreenStatus();
            resetHolder(false);
        }
        return instance;
    }
}
