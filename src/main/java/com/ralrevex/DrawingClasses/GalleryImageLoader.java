/*
 * Loads a gallery image chosen by the user as the drawing background, off the UI thread. The first
 * decode reads only the bounds to choose inSampleSize from the image width against the surface
 * width. The second decode subsamples, and the result is then stretched to the exact surface size.
 * The progress view shows while it runs; the bitmap, or null if decoding failed, goes into
 * activity.backgroundBitmap.
 */
package com.ralrevex.DrawingClasses;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import com.ralrevex.fingerpaintfree.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class GalleryImageLoader extends AsyncTask<Uri, Void, Bitmap> {
	DrawingActivity activity;

	public GalleryImageLoader(DrawingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();

		activity.findViewById(R.id.progress).setVisibility(View.VISIBLE);
	}

	@Override
	public Bitmap doInBackground(Uri... path) {
		int sampleSize = getSampleSize(path[0]);
		return getScaledBitmap(getBitmapInSampleSize(sampleSize, path[0]));
	}

	@Override
	public void onPostExecute(Bitmap image) {
		super.onPostExecute(image);

		activity.backgroundBitmap = image;

		activity.findViewById(R.id.progress).setVisibility(View.GONE);
	}

	public int getSampleSize(Uri path) {// difference between view size and
										// image size
		InputStream inputStream = null;

		try {
			inputStream = activity.getContentResolver().openInputStream(path);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(inputStream, null, options);

		try {
			if (inputStream != null)
				inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Integer division: a 3000 px wide image on a 720 px surface gives 4. An image narrower
		// than the surface gives 0, which BitmapFactory treats as 1.
		return options.outWidth / activity.surfaceParent.getWidth();
	}

	public Bitmap getBitmapInSampleSize(int sampleSize, Uri path) {
		// change image size using InSampleSize

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		InputStream inputStream = null;
		try {
			inputStream = activity.getContentResolver().openInputStream(path);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);

		try {
			if (inputStream != null)
				inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	public Bitmap getScaledBitmap(Bitmap bitmap) {// Bitmap resize if
													// InSampleSize didn't help
		if (bitmap == null)
			return null;
		// Stretches to the surface's width and height without keeping the aspect ratio; filter
		// false picks nearest pixels.
		return Bitmap.createScaledBitmap(bitmap,
				activity.surfaceParent.getWidth(),
				activity.surfaceParent.getHeight(), false);

	}

}
