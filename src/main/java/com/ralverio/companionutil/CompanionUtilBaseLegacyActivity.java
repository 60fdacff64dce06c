/*
 * Base activity for the legacy Activity path. On creation it switches three specific companion
 * activities to a translucent, no-action-bar theme. It also offers run-time resource lookups and
 * status bar helpers, all handed on to CompanionUtilResource and CompanionUtilBaseActivity.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Window;

public abstract class CompanionUtilBaseLegacyActivity extends Activity {

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        Class<?> clazz = getClass();
        // The check uses exact class equality, so subclasses of these three activities keep their
        // own theme. The theme is applied after super.onCreate, so it only affects views that a
        // subclass inflates afterwards.
        if( clazz.equals(CompanionUtilDummyActivity.class) ||
            clazz.equals(CompanionUtilAuthorizeTransparentActivity.class) ||
            clazz.equals(CompanionUtilSigninTransparentActivity.class) ) {
            setTheme(R.style.CompanionUtil_Legacy_Theme_NoActionBar_Translucent);
        }
    }

    /**
     * Each R_* helper resolves an id from a resource type and a name at run time, not from a
     * compiled R constant. What an unknown name returns is decided by CompanionUtilResource.
     */
    public int R_anim(String stringId) {
        return CompanionUtilResource.getResourceId(this, "anim", stringId);
    }

    public int R_attr(String stringId) {
        return CompanionUtilResource.getResourceId(this, "attr", stringId);
    }

    public int R_drawable(String stringId) {
        return CompanionUtilResource.getResourceId(this, "drawable", stringId);
    }

    public int R_id(String stringId) {
        return CompanionUtilResource.getResourceId(this, "id", stringId);
    }

    public int R_layout(String stringId) {
        return CompanionUtilResource.getResourceId(this, "layout", stringId);
    }

    public int R_string(String stringId) {
        return CompanionUtilResource.getResourceId(this, "string", stringId);
    }

    protected void setStatusBarColor()
    {
        CompanionUtilBaseActivity.setStatusBarColor(this, getWindow());
    }

    protected void setStatusBarTransparentColor()
    {
        // Same helper as setStatusBarColor, but with an explicit color: the platform's transparent
        // color, read through ContextCompat.
        CompanionUtilBaseActivity.setStatusBarColor(this, getWindow(), ContextCompat.getColor(this, android.R.color.transparent));
    }

    public static boolean hasStatusBarColor(Window window)
    {
        return CompanionUtilBaseActivity.hasStatusBarColor(window);
    }

}
