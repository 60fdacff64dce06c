/*
 * A base activity that picks the theme by concrete class, looks up resource ids by name, and
 * colors the status bar. onCreate applies the translucent no-action-bar theme to the three
 * transparent activities and the opaque one to every other subclass. The R_ helpers resolve an id
 * at run time from a resource type and name through CompanionUtilResource. Every status-bar setter
 * ends in the three-argument static setStatusBarColor, and hasStatusBarColor tests the window
 * flags that method leaves.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

public abstract class CompanionUtilBaseActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Class clazz = getClass();
        // The match is on the exact class, so a subclass of one of these three gets the opaque
        // theme.
        if (clazz.equals(CompanionUtilDummyActivity.class)
                || clazz.equals(CompanionUtilAuthorizeTransparentActivity.class)
                || clazz.equals(CompanionUtilSigninTransparentActivity.class)) {
            setTheme(R.style.CompanionUtil_Theme_NoActionBar_Translucent);
        } else {
            setTheme(R.style.CompanionUtil_Theme_NoActionBar);
        }
    }

    /**
     * Each helper returns whatever CompanionUtilResource.getResourceId gives for the type and
     * name.
     */
    public int R_anim(String targetName) {
        return CompanionUtilResource.getResourceId(
                this, "anim", targetName);
    }
    public int R_attr(String targetName) {
        return CompanionUtilResource.getResourceId(
                this, "attr", targetName);
    }
    public int R_drawable(String targetName) {
        return CompanionUtilResource.getResourceId(
                this, "drawable", targetName);
    }
    public int R_id(String targetName) {
        return CompanionUtilResource.getResourceId(
                this, "id", targetName);
    }
    public int R_layout(String targetName) {
        return CompanionUtilResource.getResourceId(
                this, "layout", targetName);
    }
    public int R_string(String targetName) {
        return CompanionUtilResource.getResourceId(
                this, "string", targetName);
    }

    protected void setStatusBarColor() {
        setStatusBarColor(this, getWindow());
    }

    public static void setStatusBarColor(Context context, Window window) {
        setStatusBarColor(context, window,
                ContextCompat.getColor(context, R.color.companionutil_status_bar_background));
    }

    protected void setStatusBarFullScreenDialogColor() {
        setStatusBarColor(this, getWindow(),
                ContextCompat.getColor(this, R.color.companionutil_status_bar_background_fullscreen_dialog));
    }

    protected void setStatusBarTransparentColor() {
        setStatusBarColor(this, getWindow(),
                ContextCompat.getColor(this, android.R.color.transparent));
    }

    /**
     * Does nothing below Lollipop or without a window. Translucent status is cleared and
     * system-bar backgrounds are enabled because the window's status-bar color takes effect only
     * in that state.
     */
    public static void setStatusBarColor(Context context, Window window, int color) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                && (null != window)) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    /**
     * True only when the flags match what setStatusBarColor sets; the color itself is not checked.
     */
    public static boolean hasStatusBarColor(Window window) {
        boolean ret = false;
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                && (null != window)) {
            WindowManager.LayoutParams attrs = window.getAttributes();
            if ((attrs.flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) == 0
                    && ((attrs.flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0)) {
                ret = true;
            }
        }
        return ret;
    }
}
