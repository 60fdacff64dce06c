/*
 * Sign-in browser screen built on the SSO client's BrowserActivity. It shows a translucent layout
 * with a spinning loading image and closes without a transition animation. onStart arms a 40 ms
 * handler tick, and each tick rotates the image by 12 degrees and arms the next one. onStop
 * cancels the pending tick, so the animation only runs while the activity is started. MyHandler
 * holds the activity through a weak reference and drops ticks once the activity is gone or
 * finishing.
 */
package com.ralverio.companionutil;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.draratro.snei.np.android.sso.client.BrowserActivity;

import java.lang.ref.WeakReference;

public class CompanionUtilBrowserActivity extends BrowserActivity {
    private final MyHandler mHandler = new MyHandler(this);
    private static final int MSG_PROGRESS_TIMER = 1;
    private static final int PROGRESS_TIMER = 40;
    private static final int PROGRESS_ROTATE_DEGREE = 12;
    /**
     * Never reset or wrapped. At 12 degrees per 40 ms tick it grows by about 300 degrees per
     * second.
     */
    private float mDegree = 0.0f;

    /**
     * Decoded on the first tick that finds the image view, then reused for every later frame.
     */
    private Bitmap mLoadingBitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTheme(R.style.CompanionUtil_Legacy_Theme_NoActionBar_Translucent);
        CompanionUtilBaseActivity.setStatusBarColor(this, getWindow());
        updateView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Removing first keeps at most one tick pending, even if onStart runs again before onStop
        // has cancelled.
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
        mHandler.sendMessageDelayed( mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER );
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This finish call goes through the override below, so leaving by back press also skips
        // the exit animation.
        finish();
    }

    @Override
    protected boolean isCancelTaskOnSecondResume() {
        return false;
    }

    private void updateView()
    {
        setContentView(R_layout("companionutil_layout_activity_signin_browser"));
    }

    @SuppressWarnings("UnusedParameters")
    public void onButtonCancelClick( View view ) {
        finish();
    }

    private void rotateProgressImage() {
        // If the layout has no view with this id, drawing is skipped, but the timer below is still
        // re-armed.
        ImageView imageView = (ImageView) findViewById(R_id("com_ralverio_companionutil_id_phone_loading_image_view"));
        if (imageView != null) {
            if (mLoadingBitmap == null) {
                mLoadingBitmap = BitmapFactory.decodeResource(getResources(),
                        R_drawable("companionutil_drawable_podracer_loading_blue"));
            }

            int width = mLoadingBitmap.getWidth();
            int height = mLoadingBitmap.getHeight();

            float fThumbWidth = imageView.getWidth();
            float fThumbHeight = imageView.getHeight();

            Matrix matrix = new Matrix();
            // Rotates about the bitmap's own center, then scales bitmap pixels to the view size.
            // For example, a 100x100 bitmap in a 200x150 view scales by 2.0 and 1.5, so it fills
            // the view.
            matrix.postRotate(mDegree, width / 2f, height / 2f);
            matrix.postScale(fThumbWidth / width, fThumbHeight / height);
            mDegree += PROGRESS_ROTATE_DEGREE;

            imageView.setScaleType(ImageView.ScaleType.MATRIX);
            imageView.setImageMatrix(matrix);

        }
        // Each tick schedules the next one; the chain ends only when onStop removes the message or
        // the handler drops a tick.
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
        mHandler.sendMessageDelayed( mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER );
    }

    private static class MyHandler extends Handler {
        private final WeakReference<CompanionUtilBrowserActivity> mActivity;

        private MyHandler(CompanionUtilBrowserActivity activity) {
            mActivity = new WeakReference<>(activity);
        }


        @Override
        public void handleMessage(Message msg) {
            CompanionUtilBrowserActivity activity = mActivity.get();
            // A tick that arrives after the activity was collected or began finishing does
            // nothing, which also stops the re-arm chain.
            if (activity != null && !activity.isFinishing()) {
                switch (msg.what) {
                    case MSG_PROGRESS_TIMER:
                        activity.rotateProgressImage();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private int R_drawable( String stringId ) {
        return CompanionUtilResource.getResourceId(this, "drawable", stringId);
    }

    private int R_id( String stringId ) {
        return CompanionUtilResource.getResourceId(this, "id", stringId);
    }

    private int R_layout( String stringId ) {
        return CompanionUtilResource.getResourceId(this, "layout", stringId);
    }

    @Override
    public void finish() {
        super.finish();
        // Zero enter and exit animations make the close instant. The cancel button and back press
        // both go through this override.
        overridePendingTransition(0,0);
    }
}
