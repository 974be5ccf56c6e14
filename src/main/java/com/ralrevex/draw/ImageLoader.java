/*
 * Loads an image on a background thread for use as the drawing background, from either a gallery
 * content URI or a camera file path depending on Destination. The source is opened twice, once to
 * read only its bounds and once to decode pixels, because each stream is closed after use. The
 * decoded image is downsampled by the ratio of its width to the surface parent's width, rotated by
 * its EXIF orientation, then stretched to the parent's exact size. A non-cancelable spinner shows
 * from onPreExecute until onPostExecute stores the result, or null, in the activity's
 * backgroundBitmap.
 */
package com.ralrevex.draw;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;

import com.ralrevex.fingerpaintfree.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ImageLoader extends AsyncTask<String, Void, Bitmap> {
	private DrawingActivity mActivity;
	
	private Destination mDestination;

	private ProgressDialog mProgressDialog;

	public ImageLoader(DrawingActivity activity, Destination destination) {
		mActivity = activity;
		mDestination = destination;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mProgressDialog = new ProgressDialog(mActivity);
		String pleaseWait = mActivity.getResources().getString(R.string.please_wait);
		mProgressDialog.setMessage(pleaseWait);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	@Override
	protected Bitmap doInBackground(String... path) {  
		Bitmap result = null;
		float sampleSize;
		// Only the first path argument is used; a null path yields a null bitmap.
		if (path[0] != null) {
			// A fresh stream is opened for each decode because getSampleSize closes the one it is
			// given.
			sampleSize = getSampleSize(path[0], getInputStream(path[0]));
			// A value of 0 means the stream could not be opened or closing it failed, so no pixel
			// decode is attempted.
			if (sampleSize != 0) {
				Bitmap bitmapIninSampleSize = getBitmapInSampleSize(sampleSize, path[0], getInputStream(path[0]));
				if (bitmapIninSampleSize != null) {
					result = getScaledBitmap(bitmapIninSampleSize);
				}
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		super.onPostExecute(bitmap);
		// Runs on the UI thread, so the activity sees the bitmap only after the background work
		// finishes; null is stored as well.
		mActivity.backgroundBitmap = bitmap;
		if(mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}
	
	public enum Destination {
		GALLERY, CAMERA
	}
	
	/**
	 * Decodes only the image bounds and returns image width divided by the surface parent width,
	 * e.g. 3000 px over 1000 px gives 3.0.
	 */
	private float getSampleSize(String path, InputStream in) {
		float sampleValue = 0;
		if (in != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, options);
			try {
				in.close();
				sampleValue = options.outWidth / (float)mActivity.surfaceParent.getWidth();
			} catch (IOException e) {
				e.printStackTrace();
			} catch(ArithmeticException e) {
				e.printStackTrace();
			}
		}
		return sampleValue;
	}
	
	/**
	 * Any orientation other than the three rotations, including flips and unknown values, maps to
	 * 0 degrees.
	 */
	private int exifToDegrees(int exifOrientation) {
    	if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { return 90; }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {  return 180; }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {  return 270; }
        return 0;    
	}
	
	private Bitmap getBitmapInSampleSize(float sampleSize, String path, InputStream in) {
		if (in != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The float ratio is truncated, so 2.9 becomes 2 and anything below 1 becomes 0, which
			// decodes at full size.
			options.inSampleSize = (int) sampleSize;
			Bitmap preRotated = BitmapFactory.decodeStream(in, null, options);
			try {
				in.close();
				if (preRotated != null) {
					int orientation;
					try {
						// A missing tag reads as ORIENTATION_NORMAL, which maps to no rotation.
						orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
						int rotationInDegrees = exifToDegrees(orientation);
						Matrix matrix = new Matrix();
						if (orientation != 0f) {
							matrix.preRotate(rotationInDegrees);
						}
						return Bitmap
								.createBitmap(preRotated, 0, 0, preRotated.getWidth(), preRotated.getHeight(), matrix, true);
					} catch (IOException e) {
						e.printStackTrace();
						// When EXIF data cannot be read, the decoded bitmap is returned unrotated.
						return preRotated;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Stretches each axis independently to fill the parent, so aspect ratio is not kept: a
	 * 1000x750 bitmap in a 1080x1920 parent scales by 1.08 and 2.56.
	 */
	private Bitmap getScaledBitmap(Bitmap bitmap) {
		int newWidth = mActivity.surfaceParent.getWidth();
		int newHeight = mActivity.surfaceParent.getHeight();
		float scaleWidth = 1;
		float scaleHeight = 1;
		try {
			scaleWidth = ((float) newWidth) / bitmap.getWidth();
			scaleHeight = ((float) newHeight) / bitmap.getHeight();
		} catch (ArithmeticException e) {
			e.printStackTrace();
			return null;
		}
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap scaled = null;
		try {
			scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, false);

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		}
		return scaled;
	}
	
	/**
	 * GALLERY paths are parsed as URIs and opened through the content resolver; CAMERA paths are
	 * opened as files. Returns null when the source is not found.
	 */
	private InputStream getInputStream(String path) {
		InputStream in = null;
		if (mDestination == Destination.GALLERY) {
			try {
				in = mActivity.getContentResolver().openInputStream(Uri.parse(path));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			try {
				in = new FileInputStream(new File(path));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return in;
	}
}
