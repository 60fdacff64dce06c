/*
 * Sends a standby request to the server and waits for its result under an optional timeout.
 * Command 600 sends the request, marks the processor active and starts a one-shot Timer. The
 * result packet, a socket close, a reset (601) or the timer firing each cancel the timer and
 * return an active wait to 0. They report the server's result, 2051 or 2050 respectively, except
 * reset, which reports nothing. onCommand, onPacket and the timer task all lock this instance, so
 * these endings cannot interleave.
 */
package com.ralverio.companionutil;

import java.util.Timer;
import java.util.TimerTask;

public final class StandbyProcessor extends CommandProcessor {

	/*****************************************************************
	 *	Define
	 ******************************************************************/
	
	private static int	STATE_ACTIVE = 1;
	
	/**
	 * A new Timer, and with it a new thread, is made for each request; cancelStandbyTimer cancels
	 * it and clears the field.
	 */
	private Timer		timer;
	/**
	 * Names the latest scheduled task; a task that fires after being replaced compares itself to
	 * this and returns without acting.
	 */
	private TimerTask	timerTask;
	
	public StandbyProcessor()
    {
        super();

        // Gives timerTask an initial value that is never scheduled; a fresh task replaces it
        // before any schedule.
        timerTask = createStandbyTimerTask();
    }

    // a TimerTask can only be scheduled once, so every schedule needs a fresh one
    private TimerTask createStandbyTimerTask()
    {
        return new TimerTask() {
            @Override
            public final void run()
            {
                // Runs on the Timer's own thread, not the thread calling onCommand or onPacket, so
                // it takes the same lock as they do.
                synchronized (StandbyProcessor.this) {
                    CompanionUtilLogger.warn("packetStandbyResult standbyTimer is up.[" + StandbyProcessor.this.state + "]");
                    // A task replaced by a later request leaves that request's timer alone.
                    if (timerTask != this) {
                        return;
                    }
                    // Cancelling from inside the task is allowed and ends this Timer's thread once
                    // run returns; timeout 2050 is reported only if the request is still pending.
                    cancelStandbyTimer();
                    if (StandbyProcessor.this.state == STATE_ACTIVE) {
                        StandbyProcessor.this.state = 0;
                        clientCallbacks.standbyResultCallback(new CompanionUtilPacketStandbyResult(2050));
                    }
                }
            }
        };
    }

    /**
     * Same sequence as the timer setup in command 600: any timer is cancelled first, and a fresh
     * task is scheduled only for a positive delay, so 0 or a negative value leaves no timer
     * running.
     */
    private void startStandbyTimer(final long milliSecond)
    {
        try {
            cancelStandbyTimer();
            if (milliSecond > 0)
            {
                timer = new Timer();
                timerTask = createStandbyTimerTask();
                timer.schedule(timerTask, milliSecond);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    private void cancelStandbyTimer()
    {
        try {
            // Exceptions from cancel are swallowed and the field is cleared anyway, so a second
            // call finds null and does nothing.
            if (timer != null) {
                timer.cancel();
            }
        } catch (Exception e) {
            // ignore
        }
        timer = null;
    }
	
	/*****************************************************************
	 *	Process
	 ******************************************************************/

	@Override
	final synchronized void onCommand(int command, Object arg) {
		switch (command) {
		// enabled command from login processor
		case 0: {
			if (state == -1) {
				state = 0;
				CompanionUtilLogger.info("ProcStandby STATE_COMMAND_ENABLE");
			}
			break;
		}
		// disabled command from login processor
		case -1: {
			// Disable drops any pending timer, so a wait cut off this way never reports a timeout
			// later; no result is reported here either.
			cancelStandbyTimer();
			state = -1;
			CompanionUtilLogger.info("ProcStandby STATE_COMMAND_DISABLE");
			break;
		}
        // standby request
        case 600: {
            CompanionUtilPacketStandbyRequest packetStandbyRequest = new CompanionUtilPacketStandbyRequest();
            int r = socketManager.send(packetStandbyRequest.getByte());
            if (r > 0)
            {
                CompanionUtilLogger.info("ProcStandby packetStandbyRequest send");

                state = STATE_ACTIVE;

                // arg must be a Long of milliseconds. For example, 5000L reports timeout 2050 five
                // seconds later unless a result, close or reset comes first. null or another type
                // throws here, after the state is already active.
                final long standbyTimeOut = (Long) arg;
                try {
                    cancelStandbyTimer();
                    if (standbyTimeOut > 0)
                    {
                        timer = new Timer();
                        timerTask = createStandbyTimerTask();
                        timer.schedule(timerTask, standbyTimeOut);
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
            else
            {
                // A failed send is reported at once as 2051, and no timer is started.
                CompanionUtilLogger.warn("ProcStandby packetStandbyRequest send fail");
                clientCallbacks.standbyResultCallback(new CompanionUtilPacketStandbyResult(2051));
                state = 0;
            }
        }
        break;
        // socket close
        case -2: {
            CompanionUtilLogger.info("ProcStandby COMMAND_SOCKET_CLOSE(" + state + ")");
            cancelStandbyTimer();
            if (state == STATE_ACTIVE) {
                clientCallbacks.standbyResultCallback(new CompanionUtilPacketStandbyResult(2051));
                state = 0;
            }
        }
        break;
        // standby reset
        case 601: {
            CompanionUtilLogger.info("ProcStandby COMMAND_STANDBY_RESET(" + state + ")");
            cancelStandbyTimer();
            // Reset ends the wait silently, with no callback.
            if (state == STATE_ACTIVE) {
                state = 0;
            }
        }
        break;
        default:
        	break;
		}
	}

	@Override
	final synchronized void onPacket(CompanionUtilPacket packet) {
        switch(packet.getID()) {

            // standby result
            case CompanionUtilPacketStandbyResult.ID:
            {
                // The timer is cancelled before the state check; a result in any other state is
                // only logged.
                cancelStandbyTimer();
                if (state == STATE_ACTIVE)
                {
                    CompanionUtilPacketStandbyResult packetStandbyResult = (CompanionUtilPacketStandbyResult)packet;
                    CompanionUtilLogger.info("packetStandbyResult recv[" + packetStandbyResult.getResult() + "]");
                    clientCallbacks.standbyResultCallback(packetStandbyResult);
                    state = 0;
                }
                else
                {
                    CompanionUtilLogger.warn("packetStandbyResult recv, but state illegal[" + state + "]");
                }
            }
            break;

            default:
                    break;
        }
	}
}
