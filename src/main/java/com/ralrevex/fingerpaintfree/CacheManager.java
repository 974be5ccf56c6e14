/*
 * Keeps PNG thumbnails on external storage in two folders, one for landscape and one for portrait
 * screens. A mode string picks the folder: "horizontal" selects the landscape folder and any other
 * value selects the portrait one. Entries are keyed by the picture's file name alone, with its
 * directories dropped. isExist, getBitmapFromCache and saveThumbnail therefore find the same entry
 * whenever they are given the same name and mode.
 */
package com.ralrevex.fingerpaintfree;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CacheManager {
	
	private String horizontalCacheFolder = Environment.getExternalStorageDirectory()+"/FingerPaint/horizontal";
	private String verticalCacheFolder = Environment.getExternalStorageDirectory()+"/FingerPaint/vertical";
	
	public CacheManager() {
		createFolders();
	}

	/**
	 * Checks only for a file with the same name in the mode's folder; the picture at fileUri
	 * itself is never opened.
	 */
	public Boolean isExist (String fileUri, String mode) {
		File file = new File(fileUri);
		Boolean result = false;
		File cacheFile;
		if (mode.equals("horizontal")) {
			cacheFile = new File(horizontalCacheFolder+"/"+file.getName());
			result = (cacheFile.exists()) ? true : false;
		} else {
			cacheFile = new File(verticalCacheFolder+"/"+file.getName());
			result = (cacheFile.exists()) ? true : false;
		}
		
		return result;
	}
	
	public Bitmap getBitmapFromCache(String mode, String pictureUri) {
		String uri = "";
		if (mode.equals("horizontal")) {
			File file = new File(pictureUri);
			uri = horizontalCacheFolder+"/"+file.getName();
		} else {
			File file = new File(pictureUri);
			uri = verticalCacheFolder+"/"+file.getName();
		}
		BitmapFactory.Options options=new BitmapFactory.Options();
		options.inPreferredConfig=Bitmap.Config.ARGB_8888;
		// decodeFile returns null when the cached file is missing or cannot be decoded, and that
		// null is passed straight back.
		Bitmap result=BitmapFactory.decodeFile(uri, options);
		return result;
	}
	
	public void saveThumbnail(Bitmap image, String thumbnailName, String mode) throws IOException {
		if (mode.equals("horizontal")) {
			File file = new File(horizontalCacheFolder+"/"+thumbnailName);
			file.createNewFile();
			// The bitmap is encoded fully into memory first and then written in one call; PNG is
			// lossless, so the quality argument 0 has no effect on the output.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			image.compress(Bitmap.CompressFormat.PNG, 0, bos);
			byte[] bitmapdata = bos.toByteArray();
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(bitmapdata);
				fos.flush();
			} finally {
				// Closing in finally releases the stream even when the write throws; the
				// IOException still reaches the caller.
				fos.close();
			}
		} else {
			File file = new File(verticalCacheFolder+"/"+thumbnailName);
			file.createNewFile();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			image.compress(Bitmap.CompressFormat.PNG, 0, bos);
			byte[] bitmapdata = bos.toByteArray();
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(bitmapdata);
				fos.flush();
			} finally {
				fos.close();
			}
		}
	}
	
	/**
	 * Called from the constructor, so both folders are attempted before any lookup or save on a
	 * new instance.
	 */
	public void createFolders () {
		File horizontalCacheFolder_ = new File(horizontalCacheFolder);
		File verticalCacheFolder_ = new File(verticalCacheFolder);
		if (!horizontalCacheFolder_.exists()) {
			horizontalCacheFolder_.mkdir();
		}
		if (!verticalCacheFolder_.exists()) {
			verticalCacheFolder_.mkdir();
		}
	}
}
