/*
 * Checks for, loads, deletes and creates thumbnail PNG files in the orientation-specific folders
 * named by FileManager. saveThumbnail first reads only the full picture's size. It then picks a
 * sampling factor and a centred crop with the thumbnail's aspect ratio, decodes that region, and
 * scales it to the exact size. Finally it writes the result as a PNG and returns the bitmap for
 * the caller to display and cache.
 */
package com.ralrevex.fingerpaintfree;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class ThumbnailManager {

	public static final String THUMBNAIL_ORIENTATION_LANDSCAPE = "landscape";
	public static final String THUMBNAIL_ORIENTATION_PORTRAIT = "portrait";
	
	public static final String THUMBNAIL_OLD_ORIENTATION_LANDSCAPE = "horizontal";
	public static final String THUMBNAIL_OLD_ORIENTATION_PORTRAIT = "vertical";

	public static boolean exists(String orientation, String name) {
		File file = new File(FileManager.getThumbnailsFolder(orientation), name);
		return file.exists();
	}
	
	public static void deleteOldThumbnailIfExists(String orientation, String name){
		File oldFile = new File(FileManager.getOldThumbnailsFolder(orientation), name);
		// Delete failures are ignored; the caller goes on to look in the current folder either
		// way.
		if(oldFile.exists()){
			oldFile.delete();
		}
	}

	public static Bitmap loadThumbnail(String orientation, String name) {
		return BitmapFactory.decodeFile(FileManager.getThumbnailPath(orientation, name));
	}

	@SuppressLint("NewApi")
	public static Bitmap saveThumbnail(String orientation, String name, int thumbnailWidth,
			int thumbnailHeight) throws Exception {

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		String pictureFullPath = FileManager.getFullPicturePath(name);
		BitmapFactory.decodeFile(pictureFullPath, options);

		float pictureRatio = (float) options.outWidth / options.outHeight;
		float thumbnailRatio = (float) thumbnailWidth / thumbnailHeight;
		float scale;

		// Worked case: a 1200x800 picture (ratio 1.5) going into a 300x300 thumbnail (ratio 1)
		// takes this branch, so scale = 800/300 ≈ 2.67. The crop below is then 800 wide, from left
		// 200 to right 1000, and covers the full height.
		if (pictureRatio > thumbnailRatio) {
			scale = (float) options.outHeight / thumbnailHeight;
		} else {
			scale = (float) options.outWidth / thumbnailWidth;
		}

		Bitmap thumbnail = null;

		// BitmapRegionDecoder exists from API level 10 onward, so older devices decode the whole
		// sampled picture and crop it afterwards.
		if (Build.VERSION.SDK_INT >= 10) {
			// centred region of the picture with the thumbnail's aspect ratio
			Rect cropRegion = new Rect();
			if (pictureRatio > thumbnailRatio) {
				cropRegion.top = 0;
				cropRegion.bottom = options.outHeight;
				cropRegion.left = (int) ((options.outWidth - (thumbnailWidth * scale)) / 2);
				cropRegion.right = (int) (cropRegion.left + (thumbnailWidth * scale));
			} else {
				cropRegion.top = (int) ((options.outHeight - (thumbnailHeight * scale)) / 2);
				cropRegion.bottom = (int) (cropRegion.top + (thumbnailHeight * scale));
				cropRegion.left = 0;
				cropRegion.right = options.outWidth;
			}

			BitmapFactory.Options decoderOptions = new BitmapFactory.Options();
			// The sample size is the scale truncated, so 2.67 becomes 2 and the decoded crop is
			// about 400x400, larger than the target. createScaledBitmap below brings it to the
			// exact size.
			decoderOptions.inSampleSize = (int) scale;

			BitmapRegionDecoder bitmapRegionDecoder = BitmapRegionDecoder
					.newInstance(pictureFullPath, false);

			thumbnail = bitmapRegionDecoder.decodeRegion(cropRegion,
					decoderOptions);
			bitmapRegionDecoder.recycle();
		} else {
			BitmapFactory.Options decoderOptions = new BitmapFactory.Options();
			decoderOptions.inSampleSize = (int) scale;

			Bitmap bitmap = BitmapFactory.decodeFile(pictureFullPath,
					decoderOptions);
			if (pictureRatio > thumbnailRatio) {
				float croppedScale = (float) bitmap.getHeight() / thumbnailHeight;
				thumbnail = Bitmap.createBitmap(bitmap,
						(int) ((bitmap.getWidth() - (thumbnailWidth * croppedScale)) / 2),
						0, (int) (thumbnailWidth * croppedScale),
						bitmap.getHeight());
			} else {
				float croppedScale = (float) bitmap.getWidth() / thumbnailWidth;
				thumbnail = Bitmap.createBitmap(
						bitmap,
						0,
						(int) ((bitmap.getHeight() - (thumbnailHeight * croppedScale)) / 2),
						bitmap.getWidth(),
						(int) (thumbnailHeight * croppedScale));
			}

			// createBitmap can return its source unchanged, so the source is recycled only when a
			// separate bitmap was made.
			if (bitmap != thumbnail) {
				bitmap.recycle();
			}
		}

		Bitmap scaledThumbnail = Bitmap.createScaledBitmap(thumbnail,
				thumbnailWidth, thumbnailHeight, true);

		if (scaledThumbnail != thumbnail) {
			thumbnail.recycle();
		}

		File file = new File(FileManager.getThumbnailsFolder(orientation), name);
		// The thumbnails folder is not created here; if it is absent, createNewFile throws and the
		// exception reaches the caller. An existing file is overwritten, because FileOutputStream
		// truncates it.
		file.createNewFile();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument 0 has no effect on the output.
		scaledThumbnail.compress(Bitmap.CompressFormat.PNG, 0, bytes);
		byte[] byteData = bytes.toByteArray();
		FileOutputStream fOut = new FileOutputStream(file);
		try {
			fOut.write(byteData);
			fOut.flush();
		} finally {
			fOut.close();
		}
		return scaledThumbnail;
	}
}
