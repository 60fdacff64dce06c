/*
 * An ImageView that rescales its own layout parameters and padding to a shared screen ratio, once
 * when attached and again before every draw. Attributes are captured once in the constructor by a
 * CompanionUtilAdjustUtil helper bound to this view. Each resize hands that helper the current
 * ratio from the CompanionUtilAdjustRatio singleton and then has it recompute layout parameters
 * and padding. Both steps are skipped in the layout editor preview, or when the singleton is
 * unavailable.
 */
package com.ralverio.companionutil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class CompanionUtilAdjustImageView extends ImageView {

    private static final String TAG =
            CompanionUtilAdjustImageView.class.getSimpleName();

    // ビュー調整ユーティリティクラス
    private CompanionUtilAdjustUtil mAdjustUtil =
            new CompanionUtilAdjustUtil(this);

    /**
     * コンストラクタ.
     *
     * @param context インスタンスを生成するコンテキスト。
     * @param attrs   AttributeSet
     */
    public CompanionUtilAdjustImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // 属性情報を初期化する
        initAttribute(context, attrs);
    }

    /**
     * ビューがウィンドウルートにアタッチされたときの挙動。
     * 自身を画面解像度の比率に合わせて変形する。
     */
    @Override
    protected void onAttachedToWindow() {
        CompanionUtilLogUtil.d(TAG, "### onAttachedToWindow ###");
        // Resizing on attach means the first layout pass already sees the adjusted size.
        super.onAttachedToWindow();

        // 自身をリサイズする
        resize();
    }

    /**
     * ビューに内容をキャンバス上に描画するときの挙動。
     * 自身を画面解像度の比率に合わせて変形する。
     *
     * @param canvas Canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        CompanionUtilLogUtil.d(TAG, "### onDraw ###");

        // 自身をリサイズする
        resize();
        // The ratio is re-read on every draw, so a later change to the shared ratio takes effect
        // the next time the view draws.
        super.onDraw(canvas);
    }

    /**
     * 自身を画面解像度の比率に合わせて変形する。
     */
    private void resize() {
        // プレビュー時は何もしない
        if (isInEditMode()) {
            // isInEditMode is true in the IDE layout preview, where the singleton is not set up.
            return;
        }

        // 準備が出来ていない場合、何もしない
        if (!isReady()) {
            return;
        }

        // 比率を更新する
        mAdjustUtil.setRatio(
                CompanionUtilAdjustRatio.getInstance().getRatio());

        // レイアウトパラメータを変更する
        mAdjustUtil.setLayoutParams();

        // パディングを変更する
        mAdjustUtil.setPadding();
    }

    /**
     * 属性情報を初期化する
     *
     * @param context Context
     * @param attrs   AttributeSet
     */
    private void initAttribute(Context context, AttributeSet attrs) {
        // プレビュー時は何もしない
        if (isInEditMode()) {
            return;
        }

        // 準備が出来ていない場合、何もしない
        if (!isReady()) {
            return;
        }

        // 属性値を保持する
        mAdjustUtil.initAttribute(attrs);
    }

    /**
     * ビュー調整ユーティリティと
     * 比率計算ユーティリティの両方を
     * 保持している場合にtrueを返す。
     *
     * @return true:ready false:not ready
     */
    private boolean isReady() {
        // mAdjustUtil is always set by its initializer, so in practice only the singleton lookup
        // decides readiness.
        if (mAdjustUtil != null
                && CompanionUtilAdjustRatio.getInstance() != null) {
            return true;
        } else {
            return false;
        }
    }
}
