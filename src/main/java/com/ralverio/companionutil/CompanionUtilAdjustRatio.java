package com.ralverio.companionutil;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Holds the ratio of the screen to the width the library's views are drawn for: the short side
 * of the screen in dp against BASE_SCREEN_WIDTH_DP. Views such as CompanionUtilAdjustImageView
 * scale their sizes by it. Null from getInstance until initialize has run.
 */
final class CompanionUtilAdjustRatio {

    /** Short side of the screen, in dp, that the layouts are designed for. */
    private static final float BASE_SCREEN_WIDTH_DP = 360.0f;

    private static CompanionUtilAdjustRatio instance = null;

    private final float mRatio;

    private CompanionUtilAdjustRatio(float ratio) {
        mRatio = ratio;
    }

    /**
     * Computes the ratio from the context's display. Each call measures again and replaces the
     * instance, so a later call sees a changed screen.
     *
     * @param context Context (the application context)
     */
    static synchronized void initialize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float shortSidePx = Math.min(metrics.widthPixels, metrics.heightPixels);
        float ratio = 1.0f;
        if (shortSidePx > 0 && metrics.density > 0) {
            ratio = shortSidePx / metrics.density / BASE_SCREEN_WIDTH_DP;
        }
        instance = new CompanionUtilAdjustRatio(ratio);
    }

    static synchronized CompanionUtilAdjustRatio getInstance() {
        return instance;
    }

    /**
     * @return screen short side / design width (1.0 for a 360 dp wide screen)
     */
    float getRatio() {
        return mRatio;
    }
}
