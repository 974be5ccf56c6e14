/*
 * Demo screen where tapping a thumbnail expands the same bitmap into a full-screen
 * ScaleUpBitmapView, and back collapses it. The thumbnail's position, expressed relative to the
 * expanded view, is the start rect of the scale-up animation. A headless retained fragment keeps
 * the view's StateBundle across activity recreation, and after the first layout pass the expanded
 * view is restored from it when an animation had started.
 */
package com.valvofen.scaleupimageview.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valvofen.scaleupimageview.R;

@SuppressLint("NewApi")
public class MainActivity extends Activity {

    private ScaleUpBitmapView mExpandedView;

    private ImageView mThumbnail;
    private Bitmap mSmallBitmap;
    private Bitmap mBigBitmap;
    private RetainFragment mRetainFragment;

    @SuppressLint({"NewApi", "RtlHardcoded"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(0xff292e32));
        FrameLayout frameLayout = new FrameLayout(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        frameLayout.setLayoutParams(layoutParams);

        // Fixed 504 px square, bottom-centered and raised 350 px from the bottom.
        FrameLayout.LayoutParams thumbnailParams = new FrameLayout.LayoutParams(
                504, 504);
        thumbnailParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        thumbnailParams.bottomMargin = 350;
        mSmallBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.small);
        mBigBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.big);

        mThumbnail = new ImageView(this);
        mThumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The thumbnail shows the big bitmap center-cropped, the same bitmap the expanded view
        // later animates.
        mThumbnail.setImageBitmap(mBigBitmap);
        mThumbnail.setVisibility(View.VISIBLE);
        frameLayout.addView(mThumbnail, thumbnailParams);

        // Added after the thumbnail so it draws above it, and kept invisible until a restore or
        // scale-up shows it.
        mExpandedView = new ScaleUpBitmapView(this);
        mExpandedView.setVisibility(View.INVISIBLE);
        frameLayout.addView(mExpandedView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(frameLayout);
        mExpandedView.setScaleAnimationDuration(300L);
        mExpandedView.setScaleUpAnimationInterpolator(ScaleUpBitmapView.DECELERATE_INTERPOLATOR);
        mExpandedView.setScaleDownAnimationInterpolator(ScaleUpBitmapView.DECELERATE_INTERPOLATOR);
        mThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Rect startRect = new Rect();
                // The thumbnail's visible rect is shifted by the expanded view's on-screen
                // location before being passed as the start rect.
                mThumbnail.getGlobalVisibleRect(startRect);
                int[] loc = new int[2];
                mExpandedView.getLocationOnScreen(loc);
                startRect.offset(-loc[0], -loc[1]);
                mExpandedView.startScaleUp(mBigBitmap, new RectF(startRect), null);
            }
        });

        RectF test = new RectF(10, 10, 50, 50);
        Matrix matrix = new Matrix();
        matrix.postScale(0.5f, 0.5f, 10, 10);
        matrix.mapRect(test);

        Log.e("rect.left", String.valueOf(test.left));
        Log.e("rect.top", String.valueOf(test.top));
        Log.e("rect.right", String.valueOf(test.right));
        Log.e("rect.bottom", String.valueOf(test.bottom));

        FragmentManager fm = getFragmentManager();
        // With setRetainInstance the fragment survives recreation, so the lookup by tag finds the
        // old instance and its bundle. It is created only on first launch.
        mRetainFragment = (RetainFragment)fm.findFragmentByTag("data");
        if(mRetainFragment == null) {
            mRetainFragment = new RetainFragment();
            fm.beginTransaction().add(mRetainFragment, "data").commit();
        }

        // Restoring waits for layout so the thumbnail rect and the view size are known.
        mExpandedView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Restores only when a bundle was saved and its state shows that a scale-up had
                // begun.
                if(mRetainFragment.stateBundle != null && mRetainFragment.stateBundle.state != ScaleUpBitmapView.STATE_NOT_STARTED) {
                    Rect startRect = new Rect();
                    mThumbnail.getGlobalVisibleRect(startRect);
                    int[] loc = new int[2];
                    mExpandedView.getLocationOnScreen(loc);
                    startRect.offset(-loc[0], -loc[1]);

                    // The start rect is measured again because the new layout may place the
                    // thumbnail differently.
                    mRetainFragment.stateBundle.startRect.set(startRect);
                    mExpandedView.setVisibility(View.VISIBLE);
                    mExpandedView.restoreFromStateBundle(mRetainFragment.stateBundle);
                }
                // Removed after the first call, so the restore check runs once per creation.
                mExpandedView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back finishes the activity only while nothing is expanded. While a scale-down runs, back
        // presses are ignored.
        switch (mExpandedView.getState()) {
            case ScaleUpBitmapView.STATE_NOT_STARTED:
                super.onBackPressed();
                break;
            case ScaleUpBitmapView.STATE_SCALE_UP_ANIM_RUNNING:
            case ScaleUpBitmapView.STATE_VIEW_MODE:
                mExpandedView.startScaleDown();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stored after super.onDestroy, and the bundle holds the current state and bitmap
        // reference for the next instance.
        mRetainFragment.stateBundle = mExpandedView.getStateBundle();
    }

    /**
     * Has no UI, and exists only to carry the StateBundle across recreation.
     */
    public static class RetainFragment extends Fragment {
        public BaseBitmapView.StateBundle stateBundle;

        public RetainFragment() {}

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }
}
