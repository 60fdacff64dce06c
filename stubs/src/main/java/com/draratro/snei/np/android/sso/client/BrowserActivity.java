/*
 * Stand-in for the sign-in client library (com.draratro.snei.np.android.sso.client), not the
 * library itself: the browser screen of a sign-in. No page and no form: when it first resumes it
 * signs SsoStandIn's account in and answers the waiting request; leaving it otherwise cancels it.
 */
package com.draratro.snei.np.android.sso.client;

import android.app.Activity;

public class BrowserActivity extends Activity {
    private boolean mResumed;

    @Override
    protected void onResume() {
        super.onResume();
        if (!mResumed) {
            mResumed = true;
            SsoClientManager.completePending();
            finish();
        } else if (isCancelTaskOnSecondResume()) {
            SsoClientManager.cancelPending();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        SsoClientManager.cancelPending();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // closed by its own cancel button: the waiting request is cancelled (no-op once answered)
        if (isFinishing()) {
            SsoClientManager.cancelPending();
        }
        super.onDestroy();
    }

    /** @return true to cancel the request when the screen resumes a second time */
    protected boolean isCancelTaskOnSecondResume() {
        return true;
    }
}
