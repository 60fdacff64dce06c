package com.ralverio.companionutil;

/**
 * Comments of the console's broadcast. Command 100 asks the console to start sending them, 101
 * sends an event (arg: CompanionUtilPacketCommentViewerEvent), 102 a comment of this user (arg:
 * CompanionUtilPacketCommentViewerNewComment). Packets 43 (start result), 44 and 46 (comments)
 * and 48 (events) go to the session callbacks. Like the other processors, commands are sent in
 * any state; -1 is disabled (not logged in), 0 enabled, STATE_WAIT_START waits for the start
 * result.
 */
public final class CommentViewerHandler extends CommandProcessor {

    private static final int STATE_WAIT_START = 1;

    @Override
    final void onCommand(int command, Object arg) {
        switch (command) {
        // enable
        case 0:
            if (state == -1) {
                state = 0;
                CompanionUtilLogger.info("ProcCommentViewer STATE_COMMAND_ENABLE");
            }
            break;
        // disable
        case -1:
            state = -1;
            CompanionUtilLogger.info("ProcCommentViewer STATE_COMMAND_DISABLE");
            break;
        // start request
        case 100:
            state = STATE_WAIT_START;
            socketManager.send(new CompanionUtilPacket(CompanionUtilPacketCommentViewerStartResult.REQUEST_ID).getByte());
            CompanionUtilLogger.info("packetCommentViewerStartRequest send");
            break;
        // event
        case 101:
            socketManager.send(((CompanionUtilPacketCommentViewerEvent) arg).getByte());
            break;
        // send comment
        case 102:
            socketManager.send(((CompanionUtilPacketCommentViewerNewComment) arg).getByte());
            break;
        default:
            break;
        }
    }

    @Override
    final void onPacket(CompanionUtilPacket packet) {
        switch (packet.getID()) {
        case CompanionUtilPacketCommentViewerStartResult.ID:
            if (state == STATE_WAIT_START) {
                state = 0;
                clientCallbacks.commentViewerStartResultCallback((CompanionUtilPacketCommentViewerStartResult) packet);
            }
            break;
        case CompanionUtilPacketCommentViewerNewComment.ID:
            clientCallbacks.commentViewerNewCommentCallback((CompanionUtilPacketCommentViewerNewComment) packet);
            break;
        case CompanionUtilPacketCommentViewerNewCommentHalf.ID:
            clientCallbacks.commentViewerNewCommentHalfCallback((CompanionUtilPacketCommentViewerNewCommentHalf) packet);
            break;
        case CompanionUtilPacketCommentViewerEvent.ID:
            clientCallbacks.commentViewerEventCallback((CompanionUtilPacketCommentViewerEvent) packet);
            break;
        default:
            break;
        }
    }
}
