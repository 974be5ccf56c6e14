/*
 * Decodes an image from a content Uri off the UI thread, downsamples and scales it to fit a
 * maximum size while keeping its aspect ratio, rotates it by the set angle, and passes it to a
 * listener. loadBitmap checks isCancelled between the decode, scale and rotate steps and recycles
 * any intermediate bitmap it drops. onPostExecute and onCancelled recycle a result that no
 * listener will receive.
 */
package com.valvofen.paint.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;

import com.valvofen.paint.utils.BitmapUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BitmapAsyncResizer extends AsyncTask<Uri, Void, Bitmap> {

	private Context mContext;
	private OnImageResizedListener mOnImageResizedListener;
	private int mMaxImageWidth = 1;
	private int mMaxImageHeight = 1;
	private int mAngle = 0;

	public BitmapAsyncResizer(Context context) {
		mContext = context;
	}

	public void setOnImageResizedListener(OnImageResizedListener onImageResizedListener) {
		mOnImageResizedListener = onImageResizedListener;
	}

	/**
	 * Sets max size for resizing image
	 * 
	 * @param maxImageWidth
	 * @param maxImageHeight
	 */
	public void setMaxSize(int maxImageWidth, int maxImageHeight) {
		mMaxImageWidth = maxImageWidth;
		mMaxImageHeight = maxImageHeight;
	}

	/**
	 * Sets angle to rotate bitmap after resizing. May be 0, 90, 180, 270
	 * 
	 * @param angle
	 *            angle to rotate
	 */
	public void setAngle(int angle) {
		mAngle = angle;
	}

	@Override
	protected Bitmap doInBackground(Uri... params) {
		// The box is swapped because fitting happens before rotation: a max of 800x600 at 90
		// degrees fits the image into 600x800, which becomes at most 800x600 once rotated.
		if (mAngle == 270 || mAngle == 90) {
			int height = mMaxImageHeight;
			mMaxImageHeight = mMaxImageWidth;
			mMaxImageWidth = height;
		}
		Bitmap backgroundBitmap = null;
		try {
			backgroundBitmap = loadBitmap(params[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return backgroundBitmap;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		if (!isCancelled()) {
			if (mOnImageResizedListener != null) {
				mOnImageResizedListener.onImageResized(result);
			}
		} else if (result != null) {
			result.recycle();
		}
	}

	@Override
	protected void onCancelled(Bitmap result) {
		super.onCancelled(result);
		if (result != null) {
			result.recycle();
		}
	}

	private Bitmap loadBitmap(Uri input) throws FileNotFoundException {
		// getting image dimensions
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels, and those
		// sizes feed the inSampleSize calculation.
		options.inJustDecodeBounds = true;
		decodeBitmap(input, options);
		options.inJustDecodeBounds = false;
		// calculating current inSampleSize for imges larger then target sizes
		options.inSampleSize = BitmapUtils.calculateInSampleSize(options, mMaxImageWidth, mMaxImageHeight);
		Bitmap unscaled;
		Bitmap scaled = null;
		Bitmap result = null;
		// getting bitmap with appropriate inSampleSize value
		if (isCancelled()) {
			return null;
		}
		unscaled = decodeBitmap(input, options);
		RectF thisRect = new RectF(0, 0, unscaled.getWidth(), unscaled.getHeight());
		RectF targetRect = new RectF(0, 0, mMaxImageWidth, mMaxImageHeight);
		Matrix matrix = new Matrix();
		// CENTER picks the largest uniform scale that fits the box: a 1000x500 decode into 800x600
		// uses min(0.8, 1.2) = 0.8 and maps to 800x400.
		matrix.setRectToRect(thisRect, targetRect, Matrix.ScaleToFit.CENTER);
		matrix.mapRect(thisRect);
		if (!isCancelled()) {
			// Adding 0.5 before the int cast rounds the mapped size to the nearest pixel instead
			// of truncating it.
			scaled = BitmapUtils.scaleBitmap(unscaled, (int) (thisRect.width() + 0.5F), (int) (thisRect.height() + 0.5F), true);
			// The source is recycled only when a different bitmap came back, so a returned input
			// is never recycled.
			if (unscaled != scaled) {
				unscaled.recycle();
			}
		} else {
			if (unscaled != null) {
				unscaled.recycle();
			}
			return null;
		}
		if (isCancelled()) {
			if (scaled != null) {
				scaled.recycle();
			}
			return null;
		}
		matrix.reset();
		matrix.postRotate(mAngle);
		// createBitmap can return scaled itself, for example at angle 0, which is why the identity
		// check below guards the recycle.
		result = Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(), matrix, true);
		if (isCancelled()) {
			if (result != null) {
				result.recycle();
			}
			return null;
		} else if (scaled != result) {
			scaled.recycle();
		}
		return result;

	}

	/**
	 * Each call opens and closes its own stream, so the bounds pass and the full decode both read
	 * the content from the start.
	 */
	private Bitmap decodeBitmap(Uri input, BitmapFactory.Options options) throws FileNotFoundException {
		InputStream stream = null;
		try {
			stream = mContext.getContentResolver().openInputStream(input);
			return BitmapFactory.decodeStream(stream, null, options);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 
	 * Interface that will be notified when image resize task is finished
	 * 
	 */
	public interface OnImageResizedListener {

		/**
		 * 
		 * Invoked when resizing task is finished
		 * 
		 * @param bitmap
		 *            result bitmap
		 */
		public void onImageResized(Bitmap bitmap);
	}
}
