/*
 * Loads an image from a content Uri on a background thread, scales it to fit inside a maximum box
 * while keeping its aspect ratio, and rotates it by a set angle. Callers set the size, angle and
 * listeners before execute, because doInBackground reads those fields. The image is decoded first
 * for bounds only, then decoded with subsampling when it is at least twice the target size, then
 * drawn at the exact target size and rotated. Any failure ends in a null result, which
 * onPostExecute reports through the error listener; a bitmap goes to the resize listener.
 */
package com.ralrevex.draw.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;

import com.valvofen.dialogs.ImageCropDialog;

import java.io.IOException;
import java.io.InputStream;

public class ImageResizer extends AsyncTask<Uri, Void, Bitmap> {

    private Context mContext;

    /**
     * Both stay 1 unless setMaxSize is called before execute.
     */
    private int mMaxImageWidth = 1;
    private int mMaxImageHeight = 1;
    private int mAngle = 0;

    private OnImageResizedListener mOnImageResizedListener;
    private ImageCropDialog.OnErrorListener mOnErrorListener;

    public ImageResizer(Context context) {
        mContext = context;
    }

    public void setOnImageResizedListener(OnImageResizedListener onImageResizedListener) {
        mOnImageResizedListener = onImageResizedListener;
    }

    public void setMaxSize(int maxWidth, int maxHeight) {
        mMaxImageWidth = maxWidth;
        mMaxImageHeight = maxHeight;
    }
    
    public void setAngle(int angle) {
        mAngle = angle;
    }

    public void setOnErrorListener(ImageCropDialog.OnErrorListener onErrorListener) {
        mOnErrorListener = onErrorListener;
    }

    @Override
    protected Bitmap doInBackground(Uri... params) {
        /* --------------- Get image dimensions ----------------- */
        int originalImageWidth, originalImageHeight;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the dimensions are read here; no pixel data is allocated.
        options.inJustDecodeBounds = true;
        try {
            getImage(params[0], options, null);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        originalImageWidth = options.outWidth;
        originalImageHeight = options.outHeight;

        /* ---------- Resize image with the same aspect ratio ---------- */
        int scaledWidth, scaledHeight;

        // The image is fitted to whichever side limits it. For example, 4000x3000 into 1000x1000
        // gives a ratio of 1.33 against 1, so the width is limited: the target is 1000x750 and
        // scaleFactor is 4.
        float originalImageRatio = (float) originalImageWidth / originalImageHeight;
        float maxImageRatio = (float) mMaxImageWidth / mMaxImageHeight;
        float scaleFactor;

        if (originalImageRatio > maxImageRatio) {
            scaledWidth = mMaxImageWidth;
            scaledHeight = (int) (scaledWidth / originalImageRatio);
            scaleFactor = (float) originalImageWidth / mMaxImageWidth;
        } else {
            scaledHeight = mMaxImageHeight;
            scaledWidth = (int) (scaledHeight * originalImageRatio);
            scaleFactor = (float) originalImageHeight / mMaxImageHeight;
        }

        Bitmap originalImageBitmap = null;
        // Subsampling is used only when the source is at least twice the target; for example,
        // 1200x800 into 1000x1000 gives a scaleFactor of 1.2 and is decoded at full size.
        if (scaleFactor >= 2) {
            options = new BitmapFactory.Options();
            options.inSampleSize = (int) scaleFactor;

            try {
                originalImageBitmap = getImage(params[0], null, options);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            try {
                originalImageBitmap = getImage(params[0], null, null);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /* ------------------ Create scale Bitmap ------------------ */
        Bitmap scaleBitmap = null;
        // The decoded image is drawn at the exact target size first, then rotated; an exception
        // here also turns into a null result.
        try {
            scaleBitmap = getScaledBitmap(originalImageBitmap, scaledWidth, scaledHeight);
            Matrix rotateMatrix = new Matrix();
            rotateMatrix.postRotate(mAngle);
            scaleBitmap = Bitmap.createBitmap(scaleBitmap, 0, 0, scaleBitmap.getWidth(),
                    scaleBitmap.getHeight(), rotateMatrix, true);
        } catch (Exception e) {
            e.printStackTrace();
            scaleBitmap = null;
        }
        return scaleBitmap;
    }

    /**
     * Exactly one decode mode runs: bounds only (always returns null and fills boundsOptions),
     * decode with sizeOptions, or a plain decode. The stream is closed in finally even when
     * decoding throws.
     */
    private Bitmap getImage(Uri imageUri, BitmapFactory.Options boundsOptions,
            BitmapFactory.Options sizeOptions) throws IOException, Exception {
        Bitmap bitmap = null;
        InputStream inputStream = mContext.getContentResolver().openInputStream(imageUri);
        try {
            if (boundsOptions != null) {
                BitmapFactory.decodeStream(inputStream, null, boundsOptions);
            } else if (sizeOptions != null) {
                bitmap = BitmapFactory.decodeStream(inputStream, null, sizeOptions);
            } else {
                bitmap = BitmapFactory.decodeStream(inputStream);
            }
        } finally {
            inputStream.close();
        }
        return bitmap;
    }

    /**
     * The source is drawn centred on the target's middle, and the matrix scales about that middle
     * point. For example, with a 2000x1500 source and a 1000x750 target, it is drawn at (-500,
     * -375) with a scale of 0.5 about (500, 375), which maps it exactly onto (0, 0) to (1000,
     * 750).
     */
    private Bitmap getScaledBitmap(Bitmap originalBitmap, int width, int height) {
        Bitmap scaledBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        float ratioX = (float) width / originalBitmap.getWidth();
        float ratioY = (float) height / originalBitmap.getHeight();
        
        float middleX = width / 2.0f;
        float middleY = height / 2.0f;
        
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(originalBitmap, middleX - originalBitmap.getWidth() / 2,
                middleY - originalBitmap.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

        return scaledBitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        if (result == null) {
            if (mOnErrorListener != null) {
                mOnErrorListener.onError();
            }
        } else if (mOnImageResizedListener != null) {
            mOnImageResizedListener.onImageResized(result);
        }
    }

    public interface OnImageResizedListener {
        public abstract void onImageResized(Bitmap image);
    }
}
