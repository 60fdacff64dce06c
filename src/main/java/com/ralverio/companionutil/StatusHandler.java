package com.ralverio.companionutil;

import java.util.List;

/**
 * Game boot. Command 200 sends a boot request for the title id list, 201 the boot request with
 * the confirm step (arg: CompanionUtilPacketBootRequest2), 203 forgets a pending request, 204
 * declines the confirm step (arg: CompanionUtilPacketBootDialogCancel2). Packets 11 and 37
 * answer 200 and 201. Like the other processors, requests are sent in any state; -1 is disabled
 * (not logged in), 0 idle, STATE_WAIT_BOOT and STATE_WAIT_BOOT2 wait for the answer.
 */
public final class StatusHandler extends CommandProcessor {

    private static final int STATE_WAIT_BOOT = 1;
    private static final int STATE_WAIT_BOOT2 = 2;

    @Override
    final void onCommand(int command, Object arg) {
        switch (command) {
        // enable
        case 0:
            if (state == -1) {
                state = 0;
                CompanionUtilLogger.info("ProcStatusHandler STATE_COMMAND_ENABLE");
            }
            break;
        // disable
        case -1:
            state = -1;
            CompanionUtilLogger.info("ProcStatusHandler STATE_COMMAND_DISABLE");
            break;
        // game boot
        case 200: {
            // The wait state is set before sending, so an answer arriving at once finds it.
            int previous = state;
            state = STATE_WAIT_BOOT;
            int r = -1;
            try {
                @SuppressWarnings("unchecked")
                List<String> titleIds = (List<String>) arg;
                r = socketManager.send(new CompanionUtilPacketBootRequest(titleIds).getByte());
            } catch (CompanionUtilPacketCreateException e) {
                CompanionUtilLogger.warn(e.getClass() + ":" + e.getMessage());
            }
            if (r > 0) {
                CompanionUtilLogger.info("packetBootRequest send");
            } else {
                state = previous;
                clientCallbacks.bootResultCallback(new CompanionUtilPacketBootResult(2051));
            }
            break;
        }
        // game boot 2
        case 201: {
            int previous = state;
            state = STATE_WAIT_BOOT2;
            if (socketManager.send(((CompanionUtilPacketBootRequest2) arg).getByte()) > 0) {
                CompanionUtilLogger.info("packetBootRequest2 send");
            } else {
                state = previous;
                clientCallbacks.bootResult2Callback(new CompanionUtilPacketBootResult2(2051));
            }
            break;
        }
        // game boot reset: a late answer is dropped
        case 203:
            if (state != -1) {
                state = 0;
            }
            break;
        // boot dialog cancel 2
        case 204:
            socketManager.send(((CompanionUtilPacketBootDialogCancel2) arg).getByte());
            CompanionUtilLogger.info("packetBootDialogCancel2 send");
            break;
        // socket close
        case -2:
            if (state == STATE_WAIT_BOOT) {
                clientCallbacks.bootResultCallback(new CompanionUtilPacketBootResult(2051));
            } else if (state == STATE_WAIT_BOOT2) {
                clientCallbacks.bootResult2Callback(new CompanionUtilPacketBootResult2(2051));
            }
            if (state != -1) {
                state = 0;
            }
            break;
        default:
            break;
        }
    }

    @Override
    final void onPacket(CompanionUtilPacket packet) {
        switch (packet.getID()) {
        // boot result
        case CompanionUtilPacketBootResult.ID:
            if (state == STATE_WAIT_BOOT) {
                state = 0;
                clientCallbacks.bootResultCallback((CompanionUtilPacketBootResult) packet);
            } else {
                CompanionUtilLogger.warn("packetBootResult recv, but state illegal[" + state + "]");
            }
            break;
        // boot result 2
        case CompanionUtilPacketBootResult2.ID:
            if (state == STATE_WAIT_BOOT2) {
                state = 0;
                clientCallbacks.bootResult2Callback((CompanionUtilPacketBootResult2) packet);
            } else {
                CompanionUtilLogger.warn("packetBootResult2 recv, but state illegal[" + state + "]");
            }
            break;
        default:
            break;
        }
    }
}
