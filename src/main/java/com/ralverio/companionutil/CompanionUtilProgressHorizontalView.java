/*
 * Gives CompanionUtilProgressView a set of images and a horizontal layout: getImageIdList returns
 * four drawable resource IDs, getExclusionPattern returns a 4x4 table, and layoutInflate inflates
 * companionutil_layout_progress_horizontal_view into this view. The three constructors pass
 * straight to the parent, which decides how the images and the table are used.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

/**
 * 進捗表示部.
 */
public class CompanionUtilProgressHorizontalView extends CompanionUtilProgressView {
    /** 表示する画像のリソースID */
    private final int[] IMAGE_ID_LIST = {
            // 三角
            R_drawable("companionutil_drawable_progress_triangle_s"),
            // 丸
            R_drawable("companionutil_drawable_progress_circle_s"),
            // ×
            R_drawable("companionutil_drawable_progress_cross_s"),
            // 四角
            R_drawable("companionutil_drawable_progress_square_s")
            };
    /** 表示する画像をコンテナに格納する際の除外パターン */
    private final int[][] EXCLUSION_PATTERN = {
            {EXCLUSION_PATTERN_WILDCARD, R_drawable("companionutil_drawable_progress_cross_s"), R_drawable("companionutil_drawable_progress_cross_s"),
                    R_drawable("companionutil_drawable_progress_cross_s")},
            {R_drawable("companionutil_drawable_progress_cross_s"), EXCLUSION_PATTERN_WILDCARD, R_drawable("companionutil_drawable_progress_cross_s"),
                    R_drawable("companionutil_drawable_progress_cross_s")},
            {R_drawable("companionutil_drawable_progress_cross_s"), R_drawable("companionutil_drawable_progress_cross_s"),
                    EXCLUSION_PATTERN_WILDCARD, R_drawable("companionutil_drawable_progress_cross_s")},
            {R_drawable("companionutil_drawable_progress_cross_s"), R_drawable("companionutil_drawable_progress_cross_s"),
                    R_drawable("companionutil_drawable_progress_cross_s"), EXCLUSION_PATTERN_WILDCARD}
            };

    /** 画像リストを取得する
     * @return 画像のリソースIDリスト */
    @Override
    protected final int[] getImageIdList() {
        // The same array instance is returned on every call.
        return IMAGE_ID_LIST;
    }

    /** 除外リストを取得する
     * @return 除外リスト */
    @Override
    protected int[][] getExclusionPattern() {
        // Row i holds EXCLUSION_PATTERN_WILDCARD at column i and the cross drawable ID in the
        // other three columns; for example, row 2 is {cross, cross, wildcard, cross}.
        return EXCLUSION_PATTERN;
    }

    /** コンストラクタ
     * @param context コンテキスト */
    public CompanionUtilProgressHorizontalView(final Context context) {
        super(context);
    }

    /** コンストラクタ
     * @param context コンテキスト
     * @param attrs アトリビュートセット */
    public CompanionUtilProgressHorizontalView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /** コンストラクタ
     * @param context コンテキスト
     * @param attrs アトリビュートセット
     * @param defStyle スタイル設定 */
    public CompanionUtilProgressHorizontalView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Passing this as root attaches the inflated layout to this view, and inflate then returns
     * this view rather than the layout's own top view.
     */
    @Override
    protected View layoutInflate(final Context context) {
        // レイアウト生成
        return LayoutInflater.from(context).inflate(
                R_layout("companionutil_layout_progress_horizontal_view"), this);
    }
}
