/*
 * Passes httpd-status packets from the server to the client callbacks and handles only the enable
 * and disable commands, which set the inherited state without affecting that delivery.
 */
package com.ralverio.companionutil;

public final class SecondScreenProcessor extends CommandProcessor {

	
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
				CompanionUtilLogger.info("ProcSecondScreen STATE_COMMAND_ENABLE");
			}
			break;
        // disable
        case -1:
			state = -1;
			CompanionUtilLogger.info("ProcSecondScreen STATE_COMMAND_DISABLE");
			break;
        default:
        	break;
		}
		
	}
	
	@Override
	final void onPacket(CompanionUtilPacket packet) {

		switch(packet.getID()) {
		
		// httpd status
		case CompanionUtilPacketHttpdStatus.ID:
		{
			// No state check here, so the status is delivered even while disabled.
			CompanionUtilPacketHttpdStatus packetHttpdStatus = (CompanionUtilPacketHttpdStatus)packet;
			CompanionUtilLogger.info("packetHttpdStatus recv[" + packetHttpdStatus + "]");
			clientCallbacks.httpdStatusCallback(packetHttpdStatus);
		}
			break;
			
		default:
			break;
		}
		
	}
}
