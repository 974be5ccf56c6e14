package com.valvofen.paint.tasks;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;

import com.valvofen.paint.utils.BitmapUtils;
import com.valvofen.paint.utils.BitmapWrapper;
import com.valvofen.paint.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the chosen crop region of an image, rotates it by the chosen angle and scales it to the
 * output size while the progress dialog is shown. The listener gets null if reading the image
 * fails.
 */
public class BackgroundBitmapCropper extends ProgressDialogTask<Void, Void, BitmapWrapper> {

	private int mAngle = 0;
	private RectF mCropRectF = new RectF();
	private int mOutputWidth;
	private int mOutputHeight;
	private Uri mPath;
	private int mScaledSide;
	private OnBackgroundCroppedListener mListener;
	private Context mContext;

	/**
	 * Creates new instance of {@link BackgroundBitmapCropper}
	 * 
	 * @param activity
	 *            activity used for showing progress dialog
	 */
	public BackgroundBitmapCropper(Activity activity) {
		super(activity);
		mContext = activity;
	}

	/**
	 * Sets output size for background image.
	 * 
	 * @param width
	 *            output width
	 * @param height
	 *            output height
	 */
	public void setOutputSize(int width, int height) {
		mOutputWidth = width;
		mOutputHeight = height;
	}

	/**
	 * Sets listener that will be invoked when cropper will finish it's work
	 * 
	 * @param listener
	 *            listener that will be notified with result
	 */
	public void setOnBackgroundCroppedListener(OnBackgroundCroppedListener listener) {
		mListener = listener;
	}

	/**
	 * Sets local path to source image
	 * 
	 * @param path
	 *            path to image
	 */
	public void setImagePath(Uri path) {
		mPath = path;
	}

	/**
	 * Sets rotation angle selected by user
	 * 
	 * @param angle
	 *            rotation angle
	 */
	public void setAngle(int angle) {
		mAngle = angle;
	}

	/**
	 * Sets region to crop
	 * 
	 * @param region
	 */
	public void setCropRegion(RectF region) {
		// The values are copied, so later changes to the caller's RectF do not reach the task. The
		// region holds fractions of the rotated image's sides, because rotateRect multiplies them
		// by pixel sizes.
		mCropRectF.set(region);
	}

	public void setScaledSide(int side) {
		mScaledSide = side;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected BitmapWrapper doInBackground(Void... params) {
		BitmapWrapper wrapper = null;
		try {
			Bitmap bitmap = getBitmapRegion();
			// Subsampling only gets close to the output size, so the region is scaled here to the
			// exact output width and height.
			bitmap = BitmapUtils.scaleBitmap(bitmap, mOutputWidth, mOutputHeight, true);
			wrapper = new BitmapWrapper(bitmap);
			wrapper.setHasAlpha(BitmapUtils.hasTransparentPixels(bitmap));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return wrapper;
	}

	@Override
	protected void onPostExecute(BitmapWrapper bitmapWrapper) {
		super.onPostExecute(bitmapWrapper);
		if (mListener != null) {
			mListener.onBackgroundCropped(bitmapWrapper);
		}
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	public Bitmap getBitmapRegion() throws IOException {
		Bitmap bitmap, region;
		InputStream stream = mContext.getContentResolver().openInputStream(mPath);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This bounds-only pass reads the image size without allocating pixels. It consumes the
		// stream, so the stream is opened again below.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(stream, null, options);
		stream.close();
		int originalHeight = options.outHeight;
		int originalWidth = options.outWidth;
		stream = mContext.getContentResolver().openInputStream(mPath);
		Rect regionToDecode = rotateRect(originalWidth, originalHeight);
		float scaleFactor = 0;
		// A scaled side of 0 takes the factor from the output height; any other value takes it
		// from the output width.
		if (mScaledSide == 0) {
			if (mAngle == 0 || mAngle == 180) {
				scaleFactor = (float) originalHeight / mOutputHeight;
			} else {
				// At 90 or 270 degrees the source width becomes the shown height. For example, a
				// 4000x3000 source at 90 degrees with an output height of 1000 gives a factor of
				// 4.
				scaleFactor = (float) originalWidth / mOutputHeight;
			}
		} else {
			if (mAngle == 0 || mAngle == 180) {
				scaleFactor = (float) originalWidth / mOutputWidth;
			} else {
				scaleFactor = (float) originalHeight / mOutputWidth;
			}
		}
		// Below 2 the image is decoded at full size. Above that, the factor is truncated, so 3.7
		// becomes a sample size of 3, and the decoder rounds it down to a power of two.
		if (scaleFactor < 2) {
			options = null;
		} else {
			options = new BitmapFactory.Options();
			options.inSampleSize = (int) scaleFactor;
		}
		// BitmapRegionDecoder needs API 10. Older platforms decode the whole image and then cut
		// the region out of it.
		try {
			if (Utils.hasGingerbreadMR1()) {
				BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(stream, false);
				try {
					region = decoder.decodeRegion(regionToDecode, options);
				} finally {
					decoder.recycle();
				}
			} else {
				Bitmap original = BitmapFactory.decodeStream(stream, null, options);
				// A sampled decode is smaller than the source, so the region is scaled to it.
				float sampleScale = (float) original.getWidth() / originalWidth;
				region = Bitmap.createBitmap(original, (int) (regionToDecode.left * sampleScale), (int) (regionToDecode.top * sampleScale), (int) (regionToDecode.width() * sampleScale), (int) (regionToDecode.height() * sampleScale));
				if (original != region) {
					original.recycle();
				}
			}
		} finally {
			stream.close();
		}
		if (mAngle == 0) {
			bitmap = region;
		} else {
			Matrix matrix = new Matrix();
			matrix.postRotate(mAngle);
			// createBitmap may return its source unchanged, so the region is recycled only when a
			// new bitmap came back.
			bitmap = Bitmap.createBitmap(region, 0, 0, region.getWidth(), region.getHeight(), matrix, true);
			if (region != bitmap) {
				region.recycle();
			}
		}
		return bitmap;
	}

	/**
	 * Calculates croprect to decode using {@link BitmapRegionDecoder} based on rotation angle
	 * 
	 * @param bitmapWidth
	 *            original width of image
	 * @param bitmapHeight
	 *            original height of image
	 * @return rect for {@link BitmapRegionDecoder}
	 */
	private Rect rotateRect(int bitmapWidth, int bitmapHeight) {
		// Maps the crop, given in rotated view fractions, back onto the unrotated source. For a
		// 400x300 source at 90 degrees with crop (0.1, 0.2, 0.5, 0.6) the result is left 80, top
		// 150, right 240, bottom 270. Any other angle gives an empty rect.
		Rect rect = new Rect();
		switch (mAngle) {
		case 0:
			rect.left = (int) (bitmapWidth * mCropRectF.left);
			rect.top = (int) (bitmapHeight * mCropRectF.top);
			rect.right = (int) (bitmapWidth * mCropRectF.right);
			rect.bottom = (int) (bitmapHeight * mCropRectF.bottom);
			break;
		case 90:
			rect.left = (int) (bitmapWidth * mCropRectF.top);
			rect.top = bitmapHeight - (int) (bitmapHeight * mCropRectF.right);
			rect.right = (int) (bitmapWidth * mCropRectF.bottom);
			rect.bottom = bitmapHeight - (int) (bitmapHeight * mCropRectF.left);
			break;
		case 180:
			rect.left = bitmapWidth - (int) (bitmapWidth * mCropRectF.right);
			rect.top = bitmapHeight - (int) (bitmapHeight * mCropRectF.bottom);
			rect.right = bitmapWidth - (int) (bitmapWidth * mCropRectF.left);
			rect.bottom = bitmapHeight - (int) (bitmapHeight * mCropRectF.top);
			break;
		case 270:
			rect.left = bitmapWidth - (int) (bitmapWidth * mCropRectF.bottom);
			rect.top = (int) (bitmapHeight * mCropRectF.left);
			rect.right = bitmapWidth - (int) (bitmapWidth * mCropRectF.top);
			rect.bottom = (int) (bitmapHeight * mCropRectF.right);
			break;
		}
		return rect;
	}

	/**
	 * Interface that will be notified when the cropping task is finished
	 * 
	 */
	public interface OnBackgroundCroppedListener {
		/**
		 * Invoked when task is finished
		 * 
		 * @param bitmapWrapper
		 *            result
		 */
		public void onBackgroundCropped(BitmapWrapper bitmapWrapper);
	}
}
