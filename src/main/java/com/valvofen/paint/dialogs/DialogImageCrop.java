/*
 * Shows a picture in a dialog so the user can pick a crop region and rotate the picture in quarter
 * turns. setImagePath sizes the content area from the image's dimensions, then waits for the next
 * layout pass of the crop view's parent. The layout listener starts a background resize to fit
 * that parent, and its callback puts the bitmap into the crop view and re-enables the rotate
 * buttons. Each rotate click frees the shown bitmap, shows the progress bar and runs the same
 * sizing and resize path with the new angle. Because the constructor passes initParts false,
 * setParts must supply the header and buttons before getContent and the setIcon and button-text
 * calls in it can run.
 */
package com.valvofen.paint.dialogs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valvofen.paint.tasks.BitmapAsyncResizer;
import com.valvofen.paint.utils.BitmapUtils;
import com.valvofen.paint.utils.CommonUtils;
import com.valvofen.paint.utils.Utils;
import com.valvofen.paint.views.ImageCropView;
import com.ralrevex.fingerpaintfree.R;

import java.io.FileNotFoundException;

public class DialogImageCrop extends DialogTemplate {

    /**
     * mAngle is always 0, 90, 180 or 270. The output size stays 0 by 0 until setOutputSize is
     * called, and it is pushed into the crop view on every sizing and resize pass.
     */
    private int mOutputWidth = 0, mOutputHeight = 0, mAngle = 0;

    /**
     * Reused by every getContentParams call and reset first, so no earlier mapping carries over.
     */
    private Matrix mMatrix = new Matrix();

    private FrameLayout mProgressBarParent;
    private Uri mPath;
    private ImageCropView mImageCropView;
    private FrameLayout mImageCropViewParent;
    private FrameLayout mRotateLeft, mRotateRight;
    private LinearLayout mLayout;
    private LinearLayout.LayoutParams mContentParams;

    /**
     * Resize task in flight, or null once its result has arrived; kept so a later layout pass can
     * cancel it.
     */
    private BitmapAsyncResizer mResizer;

    /**
     * Creates crop dialog
     */
    public DialogImageCrop(Activity activity) {
        super(activity, false);
    }

    /**
     * Crop output image width
     */
    public int getOutputWidth() {
        return mOutputWidth;
    }

    /**
     * Crop output image height
     */
    public int getOutputHeight() {
        return mOutputHeight;
    }

    /**
     * Source image {@link Uri}
     */
    public Uri getImagePath() {
        return mPath;
    }

    public int getAngle() {
        return mAngle;
    }

    /**
     * Returns scaled side of image
     */
    public int getScaledSide() {
        return mImageCropView.getScaledSide();
    }

    /**
     * Returns crop region rectangle on image
     */
    public RectF getCropRegion() {
        return mImageCropView.getCropRegion();
    }

    /**
     * Sets crop output image size
     */
    public void setOutputSize(int width, int height) {
        // Takes effect on the next sizing or resize pass, which is when the values reach the crop
        // view.
        mOutputWidth = width;
        mOutputHeight = height;
    }

    public void recycle() {
        // The drawable is read before the view drops it, and handed to BitmapUtils only after the
        // view no longer shows it.
        final Drawable d = mImageCropView.getDrawable();

        mImageCropView.setImageBitmap(null);

        BitmapUtils.recyclePotentialBitmapDrawable(d);
    }

    @Override
    protected View getContent(LinearLayout parent, LayoutInflater inflater) {
        // These calls use the header and buttons that setParts provides. This method runs only
        // through createLayout, after this class's field initializers, so mOnClickListener is
        // already assigned when it is attached below.
        setIcon(R.drawable.ic_dialog_crop_image);
        setTitle(R.string.crop_picture);
        setPositiveButtonText(R.string.ok);
        setNegativeButtonText(R.string.cancel);

        mLayout = (LinearLayout) inflater.inflate(R.layout.dialog_content_image_crop, parent, false);
        mRotateLeft = (FrameLayout) mLayout.findViewById(R.id.rotate_left);
        mRotateRight = (FrameLayout) mLayout.findViewById(R.id.rotate_right);
        mProgressBarParent = (FrameLayout) mLayout.findViewById(R.id.progressbar_parent);
        mImageCropView = (ImageCropView) mLayout.findViewById(R.id.image_crop_view);
        // The parent's size, not the crop view's, bounds the resized bitmap in onGlobalLayout.
        mImageCropViewParent = (FrameLayout) mImageCropView.getParent();

        Utils.setBackground(mRotateLeft, Utils.createTabBackgroundDrawable(getContext(), false));
        Utils.setBackground(mRotateRight, Utils.createTabBackgroundDrawable(getContext(), false));

        mRotateLeft.setOnClickListener(mOnClickListener);
        mRotateRight.setOnClickListener(mOnClickListener);

        return mLayout;
    }

    @Override
    protected boolean hasButtons() {
        return true;
    }

    /**
     * Sets the image to crop and prepares the dialog layout for it
     *
     * @return true if successful, false otherwise
     */
    public boolean setImagePath(Uri path) {
        mPath = path;

        // On failure refreshContentParams has already shown the error and dismissed the dialog.
        if (refreshContentParams()) {
            // The listener is added before the new layout params are set, because changing them
            // triggers the layout pass that delivers the parent's final size.
            mImageCropViewParent.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);

            mLayout.setLayoutParams(mContentParams);

            return true;
        }

        return false;
    }

    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Removed at once so each registration yields exactly one resize, even though later
            // layout passes still happen.
            CommonUtils.removeOGLListener(mImageCropViewParent, this);

            final int maxHeight = mImageCropViewParent.getHeight();
            final int maxWidth = mImageCropViewParent.getWidth();
            // The same 20dp margin that getContentParams leaves around the image box.
            final int margin = Utils.dpToPixels(20, getContext());

            mImageCropView.setOutputSize(mOutputWidth, mOutputHeight);

            // A resize still running from an earlier pass is cancelled before a new one starts.
            if (mResizer != null) {
                mResizer.cancel(true);
            }

            mResizer = new BitmapAsyncResizer(getContext());
            mResizer.setMaxSize(maxWidth - margin, maxHeight - margin);
            mResizer.setAngle(mAngle);
            mResizer.setOnImageResizedListener(new BitmapAsyncResizer.OnImageResizedListener() {
                @Override
                public void onImageResized(Bitmap resizedBitmap) {
                    // Cleared first, so a later pass finds no task to cancel.
                    mResizer = null;

                    // A result that arrives after the dialog has closed is ignored and the views
                    // are left alone.
                    if (isShowing()) {
                        // A null bitmap means the resize failed, so the user sees the error and
                        // the dialog closes.
                        if (resizedBitmap == null) {
                            showErrorToast();

                            dismiss();
                        } else {
                            // Content params are recomputed for the current angle before the
                            // bitmap is shown. If that fails, the dialog has already been
                            // dismissed.
                            if (refreshContentParams()) {
                                mLayout.setLayoutParams(mContentParams);

                                mImageCropView.setImageBitmap(resizedBitmap);
                                mImageCropView.setVisibility(View.VISIBLE);

                                // 100 ms fade-in from fully transparent.
                                AlphaAnimation anim = new AlphaAnimation(0, 1);
                                anim.setDuration(100);
                                mImageCropView.startAnimation(anim);

                                mProgressBarParent.setVisibility(View.GONE);

                                // Rotation is allowed again only once a bitmap is shown, so clicks
                                // cannot stack resizes while one is pending.
                                setButtonsClickable(true);
                            }
                        }
                    }
                }
            });
            mResizer.execute(mPath);
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Any view other than rotate_left counts as a right turn.
            if (v.getId() == R.id.rotate_left) {
                mAngle -= 90;
            } else {
                mAngle += 90;
            }

            // Wraps the angle: 0 turned left gives -90, which becomes 270; 270 turned right gives
            // 360, which becomes 0.
            if (mAngle < 0) {
                mAngle = 270;
            }

            if (mAngle > 270) {
                mAngle = 0;
            }

            // The old bitmap is freed before the new one is made, so the view is empty while the
            // progress bar shows.
            recycle();

            mProgressBarParent.setVisibility(View.VISIBLE);

            // Only the rotate buttons are disabled; OK and Cancel stay usable during the resize.
            setButtonsClickable(false);

            if (refreshContentParams()) {
                mImageCropViewParent.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
                // An explicit layout request makes sure the listener just added gets a layout
                // pass.
                mImageCropViewParent.requestLayout();
                mLayout.setLayoutParams(mContentParams);
            }
        }
    };

    /**
     * Derives the content height from the dialog width and the image's aspect ratio, then fits the
     * image into the resulting box. At density 2 with a 700 px dialog, margin is 40 and w is 660.
     * A 1200 by 800 image gives ar 1.5, h 440 and contentHeight 440 + 40 + 96 = 576. The box is
     * then 660 by 536, CENTER scaling picks min(0.55, 0.67) = 0.55, and the crop view is updated
     * with 660 by 440.
     */
    private LinearLayout.LayoutParams getContentParams(int angle, Uri path) throws FileNotFoundException {
        final int maxContentHeight = getMaxContentHeight();
        final int margin = Utils.dpToPixels(20, getContext());
        final int dialogWidth = getWidth();
        final int w = dialogWidth - margin;
        final Point sz = BitmapUtils.getBitmapSize(angle, path, getContext());
        final float ar = (float) sz.x / sz.y;
        // Adding 0.5f rounds to the nearest pixel instead of truncating.
        final int h = (int) (w / ar + 0.5f);
        int contentHeight = h + margin + Utils.dpToPixels(48, getContext());

        // Capped so the header, buttons and margins still fit. A tall image then gets a shorter
        // box and is scaled down by height instead.
        if (contentHeight > maxContentHeight) {
            contentHeight = maxContentHeight;
        }

        RectF start = new RectF(0, 0, sz.x, sz.y);
        RectF end = new RectF(0, 0, dialogWidth - margin, contentHeight - margin);

        mMatrix.reset();
        mMatrix.setRectToRect(start, end, Matrix.ScaleToFit.CENTER);
        // mapRect overwrites start with the scaled, centred rectangle, whose size is what the crop
        // view receives.
        mMatrix.mapRect(start);

        mImageCropView.setOutputSize(mOutputWidth, mOutputHeight);
        mImageCropView.update((int) start.width(), (int) start.height());

        // Always full width; only the height is derived.
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, contentHeight);
    }

    private boolean refreshContentParams() {
        // A FileNotFoundException from sizing becomes a toast, a dismiss if the dialog is showing,
        // and a false result, so callers only check the boolean.
        try {
            mContentParams = getContentParams(mAngle, mPath);

            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();

            showErrorToast();

            if (isShowing()) {
                dismiss();
            }

            return false;
        }
    }

    private void setButtonsClickable(boolean clickable) {
        mRotateLeft.setClickable(clickable);
        mRotateRight.setClickable(clickable);
    }

    private void showErrorToast() {
        Toast.makeText(getContext(), "Error occured while loading picture", Toast.LENGTH_LONG).show();
    }
}
