/*
 * Renders the current drawing into a surface-sized bitmap and writes it as PNG, either to the path
 * FileManager gives for saved pictures or to a share file named after pictureName. drawBitmap
 * layers the background colour, the optional background image and then each stroke in list order.
 */
package com.ralrevex.DrawingClasses;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.ralrevex.fingerpaintfree.FileManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PictureSaver {

	DrawingActivity activity;
	FileManager fileManager;

	int index;
	Paint eraserPaint;

	public PictureSaver(DrawingActivity activity) {
		index = 0;
		this.activity = activity;

		fileManager = new FileManager(activity);
	}

	public String savePicture() {
		String path = null;
		try {

			// Save picture in PNG
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value 100 does not change the output.
			drawBitmap().compress(Bitmap.CompressFormat.PNG, 100, bytes);
			byte[] bitmapdata = bytes.toByteArray();

			path = fileManager.getPicturePath();

			File file = new File(path);
			file.createNewFile();

			FileOutputStream outputStream = new FileOutputStream(file);
			try {
				outputStream.write(bitmapdata);
			} finally {
				outputStream.close();
			}
			outputStream.flush();

		} catch (IOException e) {
			e.printStackTrace();
			// A null path tells SavePicture that writing failed.
			path = null;
		}

		return path;
	}

	public String savePictureToShare() {
		String path = null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();

			drawBitmap().compress(Bitmap.CompressFormat.PNG, 100, bytes);
			byte[] bitmapdata = bytes.toByteArray();

			// path is set before writing, so unlike savePicture this returns the path even when an
			// IOException occurs.
			path = fileManager.EXTERNAL_STORAGE + "/FingerPaint/"
					+ activity.pictureName + ".png";
			File file = new File(path);
			file.createNewFile();

			FileOutputStream fileOutputStream = new FileOutputStream(file);
			try {
				fileOutputStream.write(bitmapdata);
			} finally {
				fileOutputStream.close();
			}
			fileOutputStream.flush();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return path;
	}

	private Bitmap drawBitmap() {
		Bitmap bitmap = Bitmap.createBitmap(activity.surfaceParent.getWidth(),
				activity.surfaceParent.getHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(activity.BACKGROUND_COLOR);

		if (activity.backgroundBitmap != null) {
			canvas.drawBitmap(activity.backgroundBitmap, 0, 0, null);
		}

		// Holds the same lock the colour picker uses to clear the stroke lists.
		synchronized (activity.pathArray) {

			for (Path path : activity.pathArray) {
				// The index selects the stroke's paint and eraser flag from the parallel lists.
				index = activity.pathArray.indexOf(path);

				if (activity.cleanArray.get(index) == false) {
					canvas.drawPath(path, activity.paintArray.get(index));
				} else {
					eraserPaint = activity.paintArray.get(index);
					// Eraser strokes are painted in the background colour, so they cover earlier
					// strokes but also hide any background image under them. The colour is set on
					// the stored paint object itself.
					eraserPaint.setColor(activity.BACKGROUND_COLOR);
					canvas.drawPath(path, eraserPaint);
				}

			}
		}

		return bitmap;
	}
}
