/*
 * An ImageView that, when inflated from XML, records the resource ID given in its src attribute,
 * so the initial image can be put back later with setInitialImageResource. Only the two
 * constructors that receive an AttributeSet scan it; a view built from code keeps the ID at 0.
 */
package com.ralverio.companionutil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * リソースidを保持するImageView.
 */
@SuppressLint("AppCompatCustomView")
public class CompanionUtilProgressImageView extends ImageView {

    /** 画像リソースID */
    private int mInitialResourceId = 0;

    /** コンストラクタ.
    * @param context コンテキスト
    */
    public CompanionUtilProgressImageView(final Context context) {
        super(context);
    }

    /** コンストラクタ.
     * @param context コンテキスト
     * @param attrs アトリビュートセット
     */
    public CompanionUtilProgressImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        constructorInternal(attrs);
    }

    /** コンストラクタ.
     * @param context コンテキスト
     * @param attrs アトリビュートセット
     * @param defStyle スタイル設定
     */
    public CompanionUtilProgressImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        constructorInternal(attrs);
    }

    /** src属性から初期画像のリソースIDを取得. */
    private void constructorInternal(final AttributeSet attrs) {
        // Attributes are matched by name alone; if several are named src the last one wins, and a
        // src that is not a resource reference yields 0.
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if (attrs.getAttributeName(i).equals("src")) {
                mInitialResourceId = attrs.getAttributeResourceValue(i, 0);
            }
        }
    }

    /** 初期リソースIDの画像を設定. */
    public void setInitialImageResource() {
        setImageResource(mInitialResourceId);
    }

    /** リソースIDの取得.
    * @return リソースID
    */
    public int getInitialImageResourceId() {
        return mInitialResourceId;
    }
}
