/*
 * Shows a picked image in a popup where the user can turn it in quarter steps and mark a crop
 * region, then cuts that region from the full-size image and returns it scaled to the drawing
 * surface. The host calls setMaxDialogBounds and setDrawingViewBounds, then setImageUri, which
 * sizes the popup, and then show. Once the crop view's parent has been laid out, onGlobalLayout
 * loads a downsized preview through ImageResizer, and each rotation loads it again. The shared
 * mAngle and the crop view's fractional region drive both the preview and the ImageCropper task
 * that OK starts. That task's result or failure goes to the registered listeners.
 */
package com.valvofen.dialogs;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.valvofen.views.ImageCropView;
import com.valvofen.views.StrokeWidthView;
import com.ralrevex.draw.tools.ImageResizer;
import com.ralrevex.fingerpaintfree.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Serves as the click listener for OK and Cancel, and as the one-shot layout listener that starts
 * the first preview load.
 */
public class ImageCropDialog implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {
    private static final int DIALOG_MARGIN_DP = 10;
    private static final int DIALOG_WIDTH_TABLET_DP = 360;
    /**
     * Margin around the preview. It is subtracted once from each maximum preview side, and twice
     * from the popup width when the height is derived.
     */
    private static final int IMAGE_CROP_DIALOG_MARGIN_DP = 20;

    /**
     * Its measured size limits the first preview, and its view tree observer triggers that load.
     */
    private FrameLayout mImageCropViewParent;
    private FrameLayout mDialogLayout;
    private ImageCropView mImageCropView;
    private RelativeLayout mProgressBarParent;
    
    /**
     * Largest area the popup may take. Every popup size calculation reads it, so it must be set
     * before setImageUri.
     */
    private Rect mMaxPopupWindowBounds;
    /**
     * The cropped result is scaled to exactly this width and height, and the side the crop view
     * reports as scaled also sets the downsampling factor.
     */
    private Rect mDrawingViewBounds;

    private Button mOkButton;
    private Button mCancelButton;
    private RelativeLayout mRotateLeft;
    private RelativeLayout mRotateRight;

    private Context mContext;

    private PopupWindow mPopupWindow;

    private Uri mImageUri;

    /**
     * Popup size, computed by setImageUri for angle 0 and recomputed after each finished rotation.
     * show reads it.
     */
    private ViewGroup.LayoutParams mPopupViewParams;
    private DialogInterface.OnDismissListener mOnDismissListener;
    private OnImageCroppedListener mOnImageCroppedListener;
    private OnErrorListener mOnErrorListener;
    /**
     * Clockwise rotation in degrees. The rotate listener keeps it at 0, 90, 180 or 270, and every
     * branch on the angle tests only these values.
     */
    private int mAngle = 0;

    /**
     * ImageResizer also uses this type for its error callback, so a failed preview load reaches
     * the same listener as a failed crop.
     */
    public interface OnErrorListener {
        void onError();
    }

    /**
     * The bitmap has exactly the drawing view bounds' width and height, in ARGB_8888.
     */
    public interface OnImageCroppedListener {
        void onImageCropped(Bitmap newImage);
    }

    /**
     * Crops off the UI thread behind a blocking spinner. A null result marks failure.
     */
    private class ImageCropper extends AsyncTask<Void, Void, Bitmap> {
        private int mDesiredWidth;
        private int mDesiredHeight;
        private ProgressDialog mProgressDialog;

        /**
         * Target size of the final bitmap. The aspect ratio is not kept.
         */
        public ImageCropper(int desiredWidth, int desiredHeight) {
            mDesiredWidth = desiredWidth;
            mDesiredHeight = desiredHeight;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setMessage(mContext.getText(R.string.please_wait));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so the user cannot act while the crop runs. Only onPostExecute
            // dismisses it.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap croppedBitmap;
            try {
                // An IOException from opening the stream or from region decoding ends as a null
                // result, which leads to onError.
                Bitmap drawingBitmap = getBitmapRegion();
                croppedBitmap = getScaledBitmap(drawingBitmap, mDesiredWidth, mDesiredHeight);
            } catch (IOException e) {
                e.printStackTrace();
                croppedBitmap = null;
            }

            return croppedBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap croppedBitmap) {
            super.onPostExecute(croppedBitmap);

            // The spinner is removed before either callback runs, on success and on failure alike.
            mProgressDialog.dismiss();
            
            if (croppedBitmap == null) {
                if (mOnErrorListener != null) {
                    mOnErrorListener.onError();
                }
            } else if (mOnImageCroppedListener != null) {
                mOnImageCroppedListener.onImageCropped(croppedBitmap);
            }
        }

        @SuppressLint("NewApi")
        public Bitmap getBitmapRegion() throws IOException {
            InputStream in = mContext
                    .getContentResolver().openInputStream(mImageUri);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(in, null, options);
            // The bounds pass consumes the stream, so a fresh stream is opened for the real
            // decode.
            in.close();
            
            int height = options.outHeight;
            int width = options.outWidth;

            in = mContext.getContentResolver().openInputStream(mImageUri);

            Rect rotatedRect = rotateRect(width, height);
            
            BitmapFactory.Options bitmapLoadingOptions;
            float imageScale;

            // imageScale is source pixels per drawing-surface pixel along the side the crop view
            // reports as scaled. At 90 or 270 the source's other side lies along it: HEIGHT side,
            // angle 90, source width 3000 and drawing height 1000 give 3.0.
            if (mImageCropView.getScaledSide() == ImageCropView.Side.HEIGHT) {
                if (mAngle == 0 || mAngle == 180) {
                    imageScale = (float) height / mDrawingViewBounds.height();
                } else {
                    imageScale = (float) width / mDrawingViewBounds.height();
                }
            } else {
                if (mAngle == 0 || mAngle == 180) {
                    imageScale = (float) width / mDrawingViewBounds.width();
                } else {
                    imageScale = (float) height / mDrawingViewBounds.width();
                }
            }
            bitmapLoadingOptions = null;
            // Below 2 the image is decoded at full size. The factor is truncated to an int, and
            // the decoder rounds it down to a power of two, so 3.9 becomes 3 and decodes at half
            // size.
            if (imageScale >= 2) {
                bitmapLoadingOptions = new BitmapFactory.Options();
                bitmapLoadingOptions.inSampleSize = (int) imageScale;
            }
            Bitmap bitmapRegion;
            try {
                // The region decoder reads only the rectangle. The older path decodes the whole,
                // possibly sampled, image and cuts from that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    BitmapRegionDecoder decoder = BitmapRegionDecoder
                            .newInstance(in, false);
                    try {
                        bitmapRegion = decoder.decodeRegion(rotatedRect,
                                bitmapLoadingOptions);
                    } finally {
                        // Frees the native decoder even when decodeRegion throws.
                        decoder.recycle();
                    }
                } else {
                    Bitmap sourceBitmap = BitmapFactory.decodeStream(in, null, bitmapLoadingOptions);
                    // A sampled decode is smaller than the source, so the rectangle is scaled to it.
                    float sampleScale = (float) sourceBitmap.getWidth() / width;
                    bitmapRegion = Bitmap.createBitmap(sourceBitmap, (int) (rotatedRect.left * sampleScale), (int) (rotatedRect.top * sampleScale), (int) (rotatedRect.width() * sampleScale), (int) (rotatedRect.height() * sampleScale));
                    // createBitmap may hand back the source itself when the cut covers all of it,
                    // so the source is recycled only when a new bitmap was made.
                    if (sourceBitmap != bitmapRegion) {
                        sourceBitmap.recycle();
                    }
                }
            } finally {
                in.close();
            }

            // Rotation comes after cropping because rotateRect expressed the region in unrotated
            // source coordinates.
            if (mAngle != 0) {
                Matrix matrix = new Matrix();
                // In Android's y-down coordinates, positive degrees turn clockwise. This is the
                // turn that rotateRect undoes.
                matrix.postRotate(mAngle);

                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmapRegion, 0, 0,
                        bitmapRegion.getWidth(), bitmapRegion.getHeight(),
                        matrix, true);
                
                if (bitmapRegion != rotatedBitmap) {
                    bitmapRegion.recycle();
                }

                bitmapRegion = rotatedBitmap;
            }

            return bitmapRegion;
        }

        /**
         * Stretches the whole source to the exact target size and recycles the source, so callers
         * must not use it afterwards.
         */
        private Bitmap getScaledBitmap(Bitmap sourceBitmap, int desiredWidth,
                int desiredHeight) {

            Bitmap scaledBitmap = Bitmap.createBitmap(desiredWidth,
                    desiredHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(scaledBitmap);

            RectF targetRect = new RectF(0, 0, desiredWidth, desiredHeight);

            // A null source rect draws the whole bitmap. The filter flag smooths the result when
            // scaling.
            canvas.drawBitmap(sourceBitmap, null, targetRect,
                    new Paint(Paint.FILTER_BITMAP_FLAG));
            if (sourceBitmap != scaledBitmap) {
                sourceBitmap.recycle();
            }

            return scaledBitmap;
        }

        /**
         * Maps the crop fractions, which refer to the rotated preview, back to a rectangle in the
         * unrotated source for the region decoder. Each fraction is multiplied directly by a
         * source side, so the fractions are expected in 0..1.
         */
        private Rect rotateRect(int width, int height) {
            Rect rotatedRect = new Rect();
            if (mAngle == 0) {
                rotatedRect.left = (int) (width * mImageCropView.getCropRegionLeft());
                rotatedRect.top = (int) (height * mImageCropView.getCropRegionTop());
                rotatedRect.right = (int) (width * mImageCropView.getCropRegionRight());
                rotatedRect.bottom = (int) (height * mImageCropView.getCropRegionBottom());
            } else if (mAngle == 90) {
                rotatedRect.left = (int) (width * mImageCropView.getCropRegionTop());
                rotatedRect.top = height - (int) (height * mImageCropView.getCropRegionRight());
                rotatedRect.right = (int) (width * mImageCropView.getCropRegionBottom());
                rotatedRect.bottom = height - (int) (height * mImageCropView.getCropRegionLeft());
            } else if (mAngle == 180) {
                // At 180 the fractions of both sides are mirrored: width 1000, left 0.1, right 0.6
                // gives left 400, right 900.
                rotatedRect.left = width - (int) (width * mImageCropView.getCropRegionRight());
                rotatedRect.top = height - (int) (height * mImageCropView.getCropRegionBottom());
                rotatedRect.right = width - (int) (width * mImageCropView.getCropRegionLeft());
                rotatedRect.bottom = height - (int) (height * mImageCropView.getCropRegionTop());
            } else if (mAngle == 270) {
                rotatedRect.left = width - (int) (width * mImageCropView.getCropRegionBottom());
                rotatedRect.top = (int) (height * mImageCropView.getCropRegionLeft());
                rotatedRect.right = width - (int) (width * mImageCropView.getCropRegionTop());
                rotatedRect.bottom = (int) (height * mImageCropView.getCropRegionRight());
            }

            return rotatedRect;
        }
    }

    /**
     * Shared by both rotate tabs. Any view other than rotateLeft counts as a clockwise turn.
     */
    private View.OnClickListener mRotateTabsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rotateLeft) {
                mAngle -= 90;
            } else {
                mAngle += 90;
            }

            // Wraps the angle into range: a left turn from 0 gives -90 and becomes 270, and a
            // right turn from 270 gives 360 and becomes 0.
            if (mAngle < 0) {
                mAngle = 270;
            }
            if (mAngle > 270) {
                mAngle = 0;
            }

            // Clears the preview and disables both tabs until the resize reports back. This keeps
            // a second tap from starting an overlapping load or changing mAngle mid-load.
            mImageCropView.setImageBitmap(null);
            mProgressBarParent.setVisibility(View.VISIBLE);
            mRotateLeft.setClickable(false);
            mRotateRight.setClickable(false);

            ViewGroup.LayoutParams layoutParams = getImageCropPopupViewParams(
                    mAngle, mImageUri);
            
            int dialogShadowSize = StrokeWidthView.Converter.dpToPixels(
                    DIALOG_MARGIN_DP, mContext);
            // Reserves a fixed 145 dp for the lower part of the layout when computing the
            // preview's height limit.
            int dialogLowerLayoutSize = StrokeWidthView.Converter.dpToPixels(145, mContext);
            int imageCourpViewMaxWidth;
            int imageCourpViewMaxHeight = layoutParams.height - dialogShadowSize - dialogLowerLayoutSize;
            if(mAngle == 0 || mAngle == 180) {
                imageCourpViewMaxWidth = mImageCropViewParent.getWidth();
                imageCourpViewMaxHeight = layoutParams.height - dialogShadowSize - dialogLowerLayoutSize;
            } else {
                // Rotated by 90/270: the image's width and height swap roles
                imageCourpViewMaxHeight = mImageCropViewParent.getWidth();
                imageCourpViewMaxWidth = layoutParams.height - dialogShadowSize - dialogLowerLayoutSize;
            }
            
            int pictureMargin = StrokeWidthView.Converter.dpToPixels(
                    IMAGE_CROP_DIALOG_MARGIN_DP, mContext);
            
            // The preview bounds come from the newly computed popup height rather than the
            // parent's measured height, because the popup is only resized once the new bitmap
            // arrives.
            ImageResizer imageResizer = new ImageResizer(mContext);
            imageResizer.setMaxSize(imageCourpViewMaxWidth - pictureMargin, imageCourpViewMaxHeight - pictureMargin); 
            imageResizer.setAngle(mAngle);
            imageResizer.setOnErrorListener(new OnErrorListener() {
                @Override
                public void onError() {
                    if(mOnErrorListener != null) {
                        mOnErrorListener.onError();
                    }
                    // A failed reload ends the whole dialog, not just the preview.
                    mPopupWindow.dismiss();
                }
            });
            imageResizer.setOnImageResizedListener(new ImageResizer.OnImageResizedListener() {
                @Override
                public void onImageResized(Bitmap newBitmap) {
                    // The popup is resized to fit the new aspect ratio only while it is still on
                    // screen.
                    if(mPopupWindow.isShowing()) {
                        mPopupViewParams = getImageCropPopupViewParams(mAngle, mImageUri); 
                        mPopupWindow.update(mPopupViewParams.width, mPopupViewParams.height);
                    }
                    mImageCropView.setImageBitmap(newBitmap);
                    mImageCropView.setVisibility(View.VISIBLE);
                    mProgressBarParent.setVisibility(View.GONE);
                    mRotateLeft.setClickable(true);
                    mRotateRight.setClickable(true);
                }
            });
            imageResizer.execute(mImageUri);
        }
    };

    /**
     * Builds the view tree once. The PopupWindow itself is created in show.
     */
    public ImageCropDialog(Context context) {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mDialogLayout = (FrameLayout) inflater.inflate(
                R.layout.dialog_image_crop, null);
        
        mRotateLeft = (RelativeLayout) mDialogLayout
                .findViewById(R.id.rotateLeft);
        mRotateRight = (RelativeLayout) mDialogLayout
                .findViewById(R.id.rotateRight);

        mOkButton = (Button)mDialogLayout
                .findViewById(R.id.positiveButton);
        mCancelButton = (Button)mDialogLayout
                .findViewById(R.id.negativeButton);
        
        mProgressBarParent = (RelativeLayout) mDialogLayout
                .findViewById(R.id.progressBarParent);
        
        mImageCropView = (ImageCropView) mDialogLayout
                .findViewById(R.id.imageView);
        // The cast needs the crop view's direct parent in dialog_image_crop to be a FrameLayout.
        mImageCropViewParent = (FrameLayout)mImageCropView
                .getParent();
        mOkButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);

        mRotateLeft.setOnClickListener(mRotateTabsOnClickListener);
        mRotateRight.setOnClickListener(mRotateTabsOnClickListener);
        
        // Defers the preview load until layout has given the parent a real size. Before that,
        // getWidth and getHeight return 0.
        mImageCropViewParent.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void setImageUri(Uri imageUri) {
        mImageUri = imageUri;
        // setMaxDialogBounds must have run first, because this sizing reads mMaxPopupWindowBounds.
        // The size is computed for angle 0 whatever mAngle holds.
        mPopupViewParams = getImageCropPopupViewParams(0, mImageUri);
    }

    /**
     * Chooses the width by device type. On non-SMALL devices, the height follows the image's
     * aspect ratio, capped at the maximum bounds.
     */
    private ViewGroup.LayoutParams getImageCropPopupViewParams(int angle,
            Uri imageUri) {

        int dialogShadowSize = StrokeWidthView.Converter.dpToPixels(
                DIALOG_MARGIN_DP, mContext);
        int dialogMargin = StrokeWidthView.Converter.dpToPixels(
                DIALOG_MARGIN_DP, mContext);
        int pictureMargin = StrokeWidthView.Converter.dpToPixels(
                IMAGE_CROP_DIALOG_MARGIN_DP, mContext);
        int layoutWidth;
        int layoutHeight;
        
        int deviceType = mContext.getResources().getInteger(R.integer.device_size_type);
        // With SMALL the popup fills the maximum bounds. Other types fit the width and
        // derive the height from the image's aspect ratio.
        if(deviceType == DeviceSizeType.SMALL) {
            layoutWidth = mMaxPopupWindowBounds.width();
            layoutHeight = mMaxPopupWindowBounds.height();
        } else {
            if(deviceType == DeviceSizeType.LARGE) {
                layoutWidth = mMaxPopupWindowBounds.width() - 2 * dialogMargin;
            } else {
                layoutWidth = StrokeWidthView.Converter.dpToPixels(DIALOG_WIDTH_TABLET_DP, mContext) + dialogShadowSize;
            }
            
            int imageCourpViewMaxWidth = layoutWidth - dialogShadowSize - 2 * pictureMargin;
            
            float pickedPictureRatio = getPickedPictureRatio(angle, imageUri);
            
            int desiredImageCropViewHeight = (int) (imageCourpViewMaxWidth / pickedPictureRatio);
            int dialogLowerLayoutSize = StrokeWidthView.Converter.dpToPixels(145, mContext);
            // With layoutWidth 1000, shadow 30 and picture margin 60, the crop width is 850. At
            // ratio 1.7 that gives 500, plus a 435 lower part, 120 and 30, for 1085 in total. A
            // maximum height of 1200 minus 60 leaves that 1085 unchanged.
            int desiredPopupHeight = desiredImageCropViewHeight + dialogLowerLayoutSize + 2 * pictureMargin + dialogShadowSize;
            int maxHeight = mMaxPopupWindowBounds.height() - 2 * dialogMargin;
            layoutHeight = desiredPopupHeight > maxHeight ? maxHeight : desiredPopupHeight;

        }

        return new ViewGroup.LayoutParams(layoutWidth, layoutHeight);
    }

    /**
     * Width over height as seen after rotation, inverted for quarter turns. Returns 1 when the URI
     * cannot be opened.
     */
    private float getPickedPictureRatio(int angle, Uri imageUri) {
        InputStream inputStream = null;
        try {
            inputStream = mContext
                    .getContentResolver().openInputStream(imageUri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return 1;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);
        
        float ratio;
        if(angle == 0 || angle == 180) {
            ratio = (float) options.outWidth / options.outHeight;
        } else {
            ratio = (float) options.outHeight / options.outWidth;
        }
        return ratio;
    }
    
    public void setMaxDialogBounds(Rect r) {
        mMaxPopupWindowBounds = r;
    }

    public void setDrawingViewBounds(Rect r) {
        mDrawingViewBounds = r;
    }
    
    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }
    
    public void setOnImageCroppedListener(
            OnImageCroppedListener newImageListener) {
        mOnImageCroppedListener = newImageListener;
    }

    public void setOnDismissListener(android.content.DialogInterface.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    /**
     * setImageUri must have run, since the size comes from mPopupViewParams. The true flag makes
     * the popup focusable, so it takes input away from the window below.
     */
    public void show(View aboveView) {
        mPopupWindow = new PopupWindow(mDialogLayout, mPopupViewParams.width,
                mPopupViewParams.height, true);
        mPopupWindow.setAnimationStyle(R.style.popupWindowAnimation);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if(mOnDismissListener != null) {
                    // There is no DialogInterface here, so the listener receives null.
                    mOnDismissListener.onDismiss(null);
                }
            }
        });
        int deviceType = mContext.getResources().getInteger(R.integer.device_size_type);
        // SMALL devices get the full bounds with a transparent background. Others get the shadow
        // drawable, whose thickness the sizing accounts for through dialogShadowSize.
        if(deviceType == DeviceSizeType.SMALL) {
            mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } else {
            mPopupWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.popup_view_shadow));
        }
        mPopupWindow.showAtLocation(aboveView, Gravity.CENTER, 0,0);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.positiveButton) {  
            // OK crops to the drawing surface size. Both buttons then dismiss at once, and the
            // running task still reads mAngle and the crop view's region after the popup is gone.
            ImageCropper task = new ImageCropper(mDrawingViewBounds.width(),
                    mDrawingViewBounds.height());
            task.execute();
        } 
        mPopupWindow.dismiss();
    }

    @Override
    @SuppressLint("NewApi")
    public void onGlobalLayout() {
        // Unregisters first so the load runs only once, since every later layout pass would
        // otherwise start a new resize. The removal method's name changed at API 16.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mImageCropViewParent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
            @SuppressWarnings("deprecation")
            ViewTreeObserver observer = mImageCropViewParent.getViewTreeObserver();;
            observer.removeGlobalOnLayoutListener(this);
        }
        InputStream in = null;
        try {
            in = mContext.getContentResolver().openInputStream(mImageUri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, options);
        
        // The preview must fit the measured parent, minus one picture margin per side.
        int imageCourpViewMaxHeight = mImageCropViewParent.getHeight();
        int imageCourpViewMaxWidth = mImageCropViewParent.getWidth();
        int pictureMargin = StrokeWidthView.Converter.dpToPixels(
                IMAGE_CROP_DIALOG_MARGIN_DP, mContext);

        // Passes the drawing surface size to the crop view before the preview arrives.
        mImageCropView.setDrawingSurfaceSize(mDrawingViewBounds.width(), mDrawingViewBounds.height());
        
        ImageResizer imageResizer = new ImageResizer(mContext);
        imageResizer.setMaxSize(imageCourpViewMaxWidth - pictureMargin, imageCourpViewMaxHeight - pictureMargin); 
        imageResizer.setAngle(mAngle);
        imageResizer.setOnErrorListener(new OnErrorListener() {
            @Override
            public void onError() {
                if(mOnErrorListener != null) {
                    mOnErrorListener.onError();
                }
                mPopupWindow.dismiss();
            }
        });
        // Unlike the rotation path, this path does not resize the popup, because setImageUri
        // already sized it for angle 0.
        imageResizer.setOnImageResizedListener(new ImageResizer.OnImageResizedListener() {
            @Override
            public void onImageResized(Bitmap newBitmap) {
                mImageCropView.setImageBitmap(newBitmap);
                mImageCropView.setVisibility(View.VISIBLE);
                mProgressBarParent.setVisibility(View.GONE);
                mRotateLeft.setClickable(true);
                mRotateRight.setClickable(true);
            }
        });
        imageResizer.execute(mImageUri);
    }
}
