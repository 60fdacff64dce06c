/*
 * Keeps the connection alive by sending client status on command 10 and watching for server status
 * replies. Each command 10 while enabled (state 0) sends the current httpd and keyboard flags. It
 * then closes the session if more than statusTimeoutMillis has passed since the last server
 * status. Any server status packet resets that time and is passed to the client callbacks.
 */
package com.ralverio.companionutil;

public final class StatusProcessor extends CommandProcessor {

	
	/*****************************************************************
	 *	Define
	 ******************************************************************/
	
	private static int	statusTimeoutMillis = 60 * 1000;	// msec

	/**
	 * 0 means no reference time yet, so the first command 10 after enable sets it instead of
	 * checking it.
	 */
	private long	lastStatusTime = 0;
	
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
				// A fresh start: the time of a status before the disable does not count.
				lastStatusTime = 0;
				CompanionUtilLogger.info("ProcStatus STATE_COMMAND_ENABLE");
			}
			break;
        // disable
        case -1:
			state = -1;
			CompanionUtilLogger.info("ProcStatus STATE_COMMAND_DISABLE");
			break;
        // client status
        case 10: {
            if (state == 0) {
				CompanionUtilLogger.info("ProcStatus PacketClientStatus send");
                CompanionUtilStoreHttpdStatus httpdStatus = CompanionUtilStoreHttpdStatus.getInstance();
                CompanionUtilStoreOskStatus oskStatus = CompanionUtilStoreOskStatus.getInstance();

                int status = CompanionUtilPacketClientStatus.generateStatus(httpdStatus.isActive(), oskStatus.isClientOskOpened());
                CompanionUtilPacketClientStatus packetClientStatus =
                        new CompanionUtilPacketClientStatus(status);
                socketManager.send(packetClientStatus.getByte());
				
				// check last status
				if (lastStatusTime == 0) {
					lastStatusTime = System.currentTimeMillis();
				} else {
					long curTime = System.currentTimeMillis();
					// Strictly greater: with lastStatusTime at 1,000,000, a command at 1,060,000
					// (60,000 ms later) keeps the session and one at 1,060,001 closes it.
					if ((curTime - lastStatusTime) > statusTimeoutMillis) {
						// disconnect
						CompanionUtilLogger.info("Server Status Timeout");
						socketManager.closeSession(Thread.currentThread());
					}
				}
            }
        }
        break;
        default:
        	break;
		}

	}
	
	@Override
	final void onPacket(CompanionUtilPacket packet) {

		switch(packet.getID()) {

			// server status
			case CompanionUtilPacketServerStatus.ID:
			{
				// Accepted in any state, even disabled, so the reference time keeps moving while
				// no client status is sent.
				CompanionUtilPacketServerStatus packetServerStatus = (CompanionUtilPacketServerStatus)packet;
				
				// set timer recv server status
				lastStatusTime = System.currentTimeMillis();
				
				CompanionUtilLogger.info("procCommand recv, ID_SERVER_STATUS:" + packetServerStatus.getStatus() + ":" + lastStatusTime);
				clientCallbacks.serverStatusCallback(packetServerStatus);
			}
				break;
			default:
				break;
		}
		
	}
}
