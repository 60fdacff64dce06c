package com.ralverio.companionutil;

import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Scales one view's layout width, height and padding by a ratio. The sizes given in the layout
 * (initAttribute) are the base; each set call applies ratio x base, so repeated calls do not
 * compound. Sizes that are not fixed (match_parent, wrap_content) stay as they are.
 */
final class CompanionUtilAdjustUtil {

    private final View mView;
    private float mRatio = 1.0f;
    private boolean mHasAttribute = false;
    private int mBaseWidth = 0;
    private int mBaseHeight = 0;
    private int mBasePaddingLeft = 0;
    private int mBasePaddingTop = 0;
    private int mBasePaddingRight = 0;
    private int mBasePaddingBottom = 0;

    CompanionUtilAdjustUtil(View view) {
        mView = view;
    }

    void setRatio(float ratio) {
        mRatio = ratio;
    }

    /**
     * Keeps the layout's width, height and padding (in px) as the base sizes.
     *
     * @param attrs the view's attributes
     */
    void initAttribute(AttributeSet attrs) {
        TypedArray a = mView.getContext().obtainStyledAttributes(attrs,
                new int[] {android.R.attr.layout_width, android.R.attr.layout_height});
        mBaseWidth = a.getLayoutDimension(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        mBaseHeight = a.getLayoutDimension(1, ViewGroup.LayoutParams.WRAP_CONTENT);
        a.recycle();
        mBasePaddingLeft = mView.getPaddingLeft();
        mBasePaddingTop = mView.getPaddingTop();
        mBasePaddingRight = mView.getPaddingRight();
        mBasePaddingBottom = mView.getPaddingBottom();
        mHasAttribute = true;
    }

    /**
     * Sets the fixed width and height to ratio x base. The layout is requested again only when a
     * value changes.
     */
    void setLayoutParams() {
        ViewGroup.LayoutParams params = mView.getLayoutParams();
        if (!mHasAttribute || params == null) {
            return;
        }
        boolean changed = false;
        if (mBaseWidth > 0 && params.width != scale(mBaseWidth)) {
            params.width = scale(mBaseWidth);
            changed = true;
        }
        if (mBaseHeight > 0 && params.height != scale(mBaseHeight)) {
            params.height = scale(mBaseHeight);
            changed = true;
        }
        if (changed) {
            mView.setLayoutParams(params);
        }
    }

    /**
     * Sets the padding to ratio x base.
     */
    void setPadding() {
        if (!mHasAttribute) {
            return;
        }
        int left = scale(mBasePaddingLeft);
        int top = scale(mBasePaddingTop);
        int right = scale(mBasePaddingRight);
        int bottom = scale(mBasePaddingBottom);
        if (left != mView.getPaddingLeft() || top != mView.getPaddingTop()
                || right != mView.getPaddingRight() || bottom != mView.getPaddingBottom()) {
            mView.setPadding(left, top, right, bottom);
        }
    }

    private int scale(int size) {
        return Math.round(size * mRatio);
    }
}
