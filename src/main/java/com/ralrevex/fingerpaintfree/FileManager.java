/*
 * Builds absolute paths under the external storage root for the app folder, its full-size pictures
 * folder and its thumbnail folders. It covers both the current layout (landscapeThumbnails,
 * portraitThumbnails) and the legacy one (horizontal, vertical). Every root path is computed once
 * when the class loads, so the getters either hand back a stored string or fill a format pattern
 * with an orientation and a file name. ThumbnailManager uses these paths to check for, load, write
 * and clean up thumbnails.
 */
package com.ralrevex.fingerpaintfree;

import android.os.Environment;

public class FileManager
{
	/**
	 * Only this constant ends with a trailing slash; the other folder constants do not, so a
	 * caller appending a file name to them must add its own separator.
	 */
	private static final String APP_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FingerPaint/";
	private static final String EXTERNAL_STORAGE = Environment.getExternalStorageDirectory().getAbsolutePath();

	private static final String FULL_PICTURES_FOLDER  = Environment.getExternalStorageDirectory() + "/FingerPaint/01";
	
	private static final String LANDSCAPE_THUMBNAILS_OLD = Environment.getExternalStorageDirectory() + "/FingerPaint/horizontal";
	private static final String PORTRAIT_THUMBNAILS_OLD = Environment.getExternalStorageDirectory() + "/FingerPaint/vertical";
	
	private static final String LANDSCAPE_THUMBNAILS = Environment.getExternalStorageDirectory() + "/FingerPaint/landscapeThumbnails";
	private static final String PORTRAIT_THUMBNAILS = Environment.getExternalStorageDirectory() + "/FingerPaint/portraitThumbnails";	
	
	/**
	 * The %s takes an orientation word, so "landscape" gives
	 * <root>/FingerPaint/landscapeThumbnails, the same string as LANDSCAPE_THUMBNAILS.
	 */
	private static final String FORMATTER_THUMBNAILS_FOLDER = Environment.getExternalStorageDirectory() + "/FingerPaint/%sThumbnails";
	private static final String FORMATTER_THUMBNAIL_PATH = Environment.getExternalStorageDirectory() + "/FingerPaint/%sThumbnails/%s";
	private static final String FORMATTER_OLD_LANDSCAPE_THUMBNAIL_PATH = Environment.getExternalStorageDirectory() + "/FingerPaint/horizontal/%s";
	private static final String FORMATTER_OLD_PORTRAIT_THUMBNAIL_PATH = Environment.getExternalStorageDirectory() + "/FingerPaint/vertical/%s";
	private static final String FORMATTER_FULL_PICTURE_PATH = Environment.getExternalStorageDirectory() + "/FingerPaint/01/%s";
	private static final String FORMATTER_OLD_THUMBNAILS_FOLDER = Environment.getExternalStorageDirectory() + "/FingerPaint/%s";
	
	public static String getAppFolder()
	{
		return APP_FOLDER;
	}
	
	public static String getExternalStorageFolder(){
		return EXTERNAL_STORAGE;
	}
	
	public static String getFullPicturesFolder()
	{
		return FULL_PICTURES_FOLDER;
	}	
	
	public static String getPortraitThumbnailsFolder(){
		return PORTRAIT_THUMBNAILS;
	}
	
	public static String getLandscapeThumbnailsFolder(){
		return LANDSCAPE_THUMBNAILS;
	}
	
	public static String getOldPortraitThumbnailsFolder(){
		return PORTRAIT_THUMBNAILS_OLD;
	}
	
	public static String getOldLandscapeThumbnailsFolder(){
		return LANDSCAPE_THUMBNAILS_OLD;
	}
	
	public static String getThumbnailsFolder(String thumbnailsOrientation)
	{
		return String.format(FORMATTER_THUMBNAILS_FOLDER, thumbnailsOrientation);
	}
	
	/**
	 * Maps a current orientation word to its legacy folder. Only an exact "landscape" yields the
	 * horizontal folder; any other value, null included, yields the vertical one.
	 */
	public static String getOldThumbnailsFolder(String thumbnailsOrientation)
	{
		return ThumbnailManager.THUMBNAIL_ORIENTATION_LANDSCAPE.equals(thumbnailsOrientation) ? String.format(FORMATTER_OLD_THUMBNAILS_FOLDER, ThumbnailManager.THUMBNAIL_OLD_ORIENTATION_LANDSCAPE)
																							  : String.format(FORMATTER_OLD_THUMBNAILS_FOLDER, ThumbnailManager.THUMBNAIL_OLD_ORIENTATION_PORTRAIT);
	}
	
	/**
	 * Neither argument is checked. For "portrait" and "a.png" the result is
	 * <root>/FingerPaint/portraitThumbnails/a.png.
	 */
	public static String getThumbnailPath(String thumbnailsOrientation, String thumbnailName)
	{
		return String.format(FORMATTER_THUMBNAIL_PATH, thumbnailsOrientation, thumbnailName);
	}
	
	public static String getOldThumbnailPath(String thumbnailOrientation, String thumbnailName)
	{		
		return ThumbnailManager.THUMBNAIL_ORIENTATION_LANDSCAPE.equals(thumbnailOrientation) ? String.format(FORMATTER_OLD_LANDSCAPE_THUMBNAIL_PATH, thumbnailName)
				  																 			  : String.format(FORMATTER_OLD_PORTRAIT_THUMBNAIL_PATH, thumbnailName);
	}
	
	public static String getFullPicturePath(String pictureName)
	{
		return String.format(FORMATTER_FULL_PICTURE_PATH, pictureName);
	}	
}
