/*
 * Pairs a delay value with a CompanionUtilCallbackDeliver that wraps the given listener; deliver
 * passes a request code straight to that deliverer.
 */
package com.ralverio.companionutil;

class CompanionUtilServiceCommandStandby {
	private final CompanionUtilCallbackDeliver callbackDeliver;
	private final long delay;

	CompanionUtilServiceCommandStandby(ICompanionUtilManagerOnCallbackListener callbackListener, long delay) {
		this.callbackDeliver = new CompanionUtilCallbackDeliver(callbackListener);
		this.delay = delay;
	}

	void deliver(int requestCode) {
		this.callbackDeliver.deliver(requestCode);
	}

	long getDelay() {
		return (this.delay);
	}
}
