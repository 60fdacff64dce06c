/*
 * Lets one console session pass each received packet to its owner, with one method for each kind
 * of result or event packet. socketCloseCallback reports that the link has ended, and
 * loadDebugSettings asks the owner for settings. Since the calls arrive on worker threads, an
 * implementation that updates views must move that work to the UI thread itself.
 */
package com.ralverio.companionutil;

/**
 * Results of one console session, called from the session's worker threads.
 */
interface ICompanionUtilSessionCallback {
    /**
     * This is the only method that returns a value: the session reads debug settings from its
     * owner instead of holding its own.
     */
    CompanionUtilDebugSetting loadDebugSettings();
    void loginResultCallback(CompanionUtilPacketLoginResult packet);
    void logoutResultCallback(CompanionUtilPacketLogoutResult packet);
    void bootResultCallback(CompanionUtilPacketBootResult packet);
    void bootResult2Callback(CompanionUtilPacketBootResult2 packet);
    void oskStartResultCallback(CompanionUtilPacketOSKStartResult packet);
    void oskChangeStringsCallback(CompanionUtilPacketOSKChangeStrings packet);
    void oskControlCallback(CompanionUtilPacketOSKControl packet);
    void standbyResultCallback(CompanionUtilPacketStandbyResult packet);
    void httpdStatusCallback(CompanionUtilPacketHttpdStatus packet);
    void screenStatusCallback(CompanionUtilPacketScreenStatus packet);
    void serverStatusCallback(CompanionUtilPacketServerStatus packet);
    /**
     * Carries no packet, since it only signals that the socket has closed.
     */
    void socketCloseCallback();
    void commentViewerStartResultCallback(CompanionUtilPacketCommentViewerStartResult packet);
    void commentViewerNewCommentCallback(CompanionUtilPacketCommentViewerNewComment packet);
    void commentViewerNewCommentHalfCallback(CompanionUtilPacketCommentViewerNewCommentHalf packet);
    void commentViewerEventCallback(CompanionUtilPacketCommentViewerEvent packet);
}
