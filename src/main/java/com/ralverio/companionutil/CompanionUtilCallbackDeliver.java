package com.ralverio.companionutil;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands a result code to an ICompanionUtilManagerOnCallbackListener on the main thread: at once
 * when called there, posted otherwise (results of the session threads). A null listener is
 * skipped.
 */
class CompanionUtilCallbackDeliver {
	private final ICompanionUtilManagerOnCallbackListener listener;

	CompanionUtilCallbackDeliver(ICompanionUtilManagerOnCallbackListener listener) {
		this.listener = listener;
	}

	void deliver(final int result) {
		if (listener == null) {
			return;
		}
		if (Looper.myLooper() == Looper.getMainLooper()) {
			listener.resultCallback(result);
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.resultCallback(result);
				}
			});
		}
	}
}
