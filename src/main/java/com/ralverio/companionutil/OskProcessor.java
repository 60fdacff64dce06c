/*
 * Tracks an on-screen keyboard session with the server. Command 400 requests it and the start
 * result opens it. While it is open, string changes and control messages pass in both directions,
 * and an outgoing control message ends the session. States are -1 disabled, 0 closed, 1 waiting
 * for the start result and 2 open.
 */
package com.ralverio.companionutil;

public final class OskProcessor extends CommandProcessor {

	
	/*****************************************************************
	 *	Define
	 ******************************************************************/
	
	private static int	STATE_OSKSTART = 1;
	
	/**
	 * The only state in which string changes and control messages are sent or delivered.
	 */
	private static int	STATE_OSKOPENED = 2;
	
	/*****************************************************************
	 *	Process
	 ******************************************************************/
	
	@Override
	final void onCommand(int command, Object arg) {
	
		switch(command) {
        // enable
        case 0:
			// Enable only lifts the disabled state; it does not reset a pending or open keyboard.
			if (state == -1) {
				state = 0;
				CompanionUtilLogger.info("ProcOsk STATE_COMMAND_ENABLE");
			}
			break;
        // disable
        case -1:
			state = -1;
			CompanionUtilLogger.info("ProcOsk STATE_COMMAND_DISABLE");
			break;

        // osk start
        case 400: {
            // The start request is sent without checking state or the send result, so it also runs
            // while disabled, and the state then moves to waiting.
            CompanionUtilPacketOSKStartRequest packetOSKStartRequest = new CompanionUtilPacketOSKStartRequest();
            socketManager.send(packetOSKStartRequest.getByte());
            
            CompanionUtilLogger.info("ProcOsk packetOSKStartRequest send");
            state = STATE_OSKSTART;
        }
        break;
        // osk change string
        case 401: {
            if (state == STATE_OSKOPENED) {
                // arg must be a CompanionUtilPacketOSKChangeStrings built by the caller; another
                // type throws ClassCastException.
                CompanionUtilPacketOSKChangeStrings packetOSKChangeStrings = (CompanionUtilPacketOSKChangeStrings) arg;
                CompanionUtilLogger.info("COMMAND_CHANGE_STRING " + packetOSKChangeStrings);
                socketManager.send(packetOSKChangeStrings.getByte());
            }
        }
        break;
        // osk control
        case 402: {
            if (state == STATE_OSKOPENED) {
				CompanionUtilPacketOSKControl packetOSKControl = (CompanionUtilPacketOSKControl) arg;
                socketManager.send(packetOSKControl.getByte());
                
                CompanionUtilLogger.info("ProcOsk packetOSKControl send");
                // Sending a control message returns the state to 0, so further strings or controls
                // are dropped until a new start request and result.
                state = 0;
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
	
		// osk start result
		case CompanionUtilPacketOSKStartResult.ID:
			// A start result arriving in any other state, such as a second one after the keyboard
			// opened, is only logged.
			if (state == STATE_OSKSTART) {
				CompanionUtilPacketOSKStartResult packetOSKStartResult = (CompanionUtilPacketOSKStartResult)packet;
				CompanionUtilLogger.info("packetOSKStartResult" + packetOSKStartResult);
				state = STATE_OSKOPENED;
				clientCallbacks.oskStartResultCallback(packetOSKStartResult);
			} else {
				CompanionUtilLogger.warn("packetOSKStartResult recv, but state illegal[" + state + "]");
			}
			break;
		// osk change strings
		case CompanionUtilPacketOSKChangeStrings.ID:
			if (state == STATE_OSKOPENED) {
				CompanionUtilPacketOSKChangeStrings packetOSKChangeStrings = (CompanionUtilPacketOSKChangeStrings)packet;
				CompanionUtilLogger.info("packetOSKChangeStrings" + packetOSKChangeStrings);
				clientCallbacks.oskChangeStringsCallback(packetOSKChangeStrings);
			} else {
				CompanionUtilLogger.warn("packetOSKChangeStrings recv, but state illegal[" + state + "]");
			}
			break;
		// osk control
		case CompanionUtilPacketOSKControl.ID:
			if (state == STATE_OSKOPENED) {
				CompanionUtilPacketOSKControl packetOSKControl = (CompanionUtilPacketOSKControl)packet;
				CompanionUtilLogger.info("packetOSKControl recv option [" + packetOSKControl.getOption() + "]");
				clientCallbacks.oskControlCallback(packetOSKControl);
			} else {
				CompanionUtilLogger.warn("packetOSKControl recv, but state illegal[" + state + "]");
			}
			break;
		default:
			break;
		}
	}
}
