/*
 * Forwards remote-control status from the app to the server and screen-status packets from the
 * server to the client callbacks. Enable and disable only change the inherited state, and neither
 * the send path nor the callback path checks it.
 */
package com.ralverio.companionutil;

public final class RemoteControlProcessor extends CommandProcessor {

	
	/*****************************************************************
	 *	Process
	 ******************************************************************/

	@Override
	final void onCommand(int command, Object arg) {
		
		switch(command) {
        // enable
        case 0:
			if (state == -1) {
				state = 0;
				CompanionUtilLogger.info("ProcRemoteControl STATE_COMMAND_ENABLE");
			}
			break;
        // disable
        case -1:
			state = -1;
			CompanionUtilLogger.info("ProcRemoteControl STATE_COMMAND_DISABLE");
			break;

        // remote control status
        case 500: {
            // arg must be a CompanionUtilPacketRemoteControlStatus; the send result is not checked
            // and nothing is reported back.
            CompanionUtilPacketRemoteControlStatus packetRemoteControlStatus = (CompanionUtilPacketRemoteControlStatus) arg;
            socketManager.send(packetRemoteControlStatus.getByte());
            CompanionUtilLogger.info("ProcRemoteControl packetRemoteControlStatus send");
        }
        break;
        default: break;
		}
		
	}

    @Override
    final void onPacket(CompanionUtilPacket packet) {

            switch(packet.getID()) {

            // screen status
            case CompanionUtilPacketScreenStatus.ID:
            {
                    // Delivered in every state, even after disable.
                    CompanionUtilPacketScreenStatus packetScreenStatus = (CompanionUtilPacketScreenStatus)packet;
                    CompanionUtilLogger.info("packetScreenStatus recv[" + packetScreenStatus + "]");
                    clientCallbacks.screenStatusCallback(packetScreenStatus);
            }
            break;

            default:
                    break;
            }

    }
}
