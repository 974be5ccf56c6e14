/*
 * Stores the app's saved paintings in a one-table SQLite database, where each row holds an image
 * file path, a title and a creation date under an autoincrement id. Every public method opens its
 * own database handle and closes it before returning, so callers keep no connection between calls.
 * The list methods hand rows back as maps keyed "picture", "id" and "title", in insertion order or
 * reversed. Deleting a row also removes the image file and its two thumbnail copies, which are
 * found by the image's file name inside fixed folders on external storage.
 */
package com.ralrevex.fingerpaintfree;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class PaintDataBase extends SQLiteOpenHelper {
	
	private static final String DATABASE_NAME = "PaintData_1";
	private static final String DATABASE_TABLE = "paint_images_1";
	
	public static final String KEY_ID = "id";
	public static final String KEY_PICTURE = "full_image";
	public static final String KEY_TITLE = "title";
	public static final String KEY_DATE = "date";
	
	public static final String HORIZONTAL_THUMBNAILS_FOLDER = "/FingerPaint/horizontal_cache/";
	public static final String VERTICAL_THUMBNAILS_FOLDER = "/FingerPaint/vertical_cache/";
	/**
	 * Resolved once, when the class is loaded, and joined to the folder constants above to build
	 * thumbnail paths.
	 */
	public static final String EXTERNAL_STORAGE = Environment.getExternalStorageDirectory().getAbsolutePath();

	public PaintDataBase(Context context) {
		// Schema version 1; raising it would make the helper call onUpgrade, which leaves the
		// table as it is.
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// All three data columns are text, so the id is the only typed value and comes back from
		// cursors as a string.
		db.execSQL("create table " + DATABASE_TABLE +" ("+
				KEY_ID+" integer primary key autoincrement,"+
				KEY_PICTURE+" text,"+
				KEY_TITLE+" text,"+
				KEY_DATE+" text"+
				" );");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void insertPaint(String pictureTitle, String picturePath, String dateOfCreation) {
		SQLiteDatabase wdb = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(KEY_PICTURE, picturePath);
		cv.put(KEY_TITLE, pictureTitle);
		cv.put(KEY_DATE, dateOfCreation);
		wdb.insert(DATABASE_TABLE, null, cv);
		wdb.close();
	}

	/**
	 * A sortingType of 1 walks the cursor from the last row to the first, giving the reverse of
	 * the table's returned order; any other value walks it forward.
	 */
	public ArrayList<HashMap<String, String>> getGridViewData(int sortingType) {
		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> dataItem = new HashMap<String, String>();
		
		SQLiteDatabase wdb = this.getReadableDatabase();
		Cursor cur = wdb.query(DATABASE_TABLE, null, null, null, null, null, null);
		
		if(sortingType == 1){
			if(cur.moveToLast()){
				do{
					dataItem.put("picture", cur.getString(cur.getColumnIndex(KEY_PICTURE)));
					dataItem.put("id", cur.getString(cur.getColumnIndex(KEY_ID)));
					dataItem.put("title", cur.getString(cur.getColumnIndex(KEY_TITLE)));
					data.add(dataItem);
					// A fresh map is made after each add; reusing one map would leave every list
					// entry pointing at the last row's values.
					dataItem = new HashMap<String, String>();
				}
				while(cur.moveToPrevious());
			}
		} else{
			if(cur.moveToFirst()){
				do{
					dataItem.put("picture", cur.getString(cur.getColumnIndex(KEY_PICTURE)));
					dataItem.put("id", cur.getString(cur.getColumnIndex(KEY_ID)));
					dataItem.put("title", cur.getString(cur.getColumnIndex(KEY_TITLE)));
					data.add(dataItem);
					dataItem = new HashMap<String, String>();
				}
				while(cur.moveToNext());
			}
		}
		// An empty table skips both loops and yields an empty list.
		cur.close();
		wdb.close();
		return data;
	}
	
	/**
	 * Same row walk as getGridViewData, limited to titles containing the query anywhere,
	 * case-insensitive: "cat" matches "My Cat" and "CATS".
	 */
	public ArrayList<HashMap<String, String>> searchInBase(int sortingType, String query) {
		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> dataItem = new HashMap<String, String>();
		
		SQLiteDatabase wdb = this.getReadableDatabase();
		// The query is wrapped in % on both sides and passed as a bound argument, so any % or _
		// inside it still act as LIKE wildcards.
		Cursor cur = wdb.query(DATABASE_TABLE, null, KEY_TITLE+" LIKE ? COLLATE NOCASE", new String[]{"%"+query+"%"}, null, null, null);
		
		if(sortingType == 1){
			if(cur.moveToLast()){
				do{
					dataItem.put("picture", cur.getString(cur.getColumnIndex(KEY_PICTURE)));
					dataItem.put("id", cur.getString(cur.getColumnIndex(KEY_ID)));
					dataItem.put("title", cur.getString(cur.getColumnIndex(KEY_TITLE)));
					data.add(dataItem);
					dataItem = new HashMap<String, String>();
				}
				while(cur.moveToPrevious());
			}
		} else{
			if(cur.moveToFirst()){
				do{
					dataItem.put("picture", cur.getString(cur.getColumnIndex(KEY_PICTURE)));
					dataItem.put("id", cur.getString(cur.getColumnIndex(KEY_ID)));
					dataItem.put("title", cur.getString(cur.getColumnIndex(KEY_TITLE)));
					data.add(dataItem);
					dataItem = new HashMap<String, String>();
				}
			while(cur.moveToNext());
			}
		}
		cur.close();
		wdb.close();
		return data;
	}

	public void deleteFromDataBase(String rowId) {
		//Deletes the picture file and its thumbnails, then the row
		SQLiteDatabase wdb = this.getWritableDatabase();
		Cursor cur = wdb.query(DATABASE_TABLE, null, KEY_ID + " = ?", new String[]{rowId}, null, null, null);
		// Files are removed only when the row exists and its image file is present; thumbnails are
		// then looked up by that image's file name.
		if(cur.moveToFirst()){
			File picture = new File(cur.getString(cur.getColumnIndex(KEY_PICTURE))); //For finding a picture
			if(picture.exists()){
				picture.delete();
				
				File horizontalThumbnail = new File(EXTERNAL_STORAGE+HORIZONTAL_THUMBNAILS_FOLDER+picture.getName());
				File verticalThumbnail = new File(EXTERNAL_STORAGE+VERTICAL_THUMBNAILS_FOLDER+picture.getName());
				if(horizontalThumbnail.exists()){
					horizontalThumbnail.delete();
				}
				if(verticalThumbnail.exists()){
					verticalThumbnail.delete();
				}
			}
		}
		
		// The row is deleted even when the image file was already missing, so a broken entry can
		// still be cleared.
		wdb.delete(DATABASE_TABLE, KEY_ID + " = ?", new String[]{rowId});
		cur.close();
		wdb.close();
	}

	/**
	 * Returns the id of the last row the unqueried-order cursor yields, or "0" when the table is
	 * empty.
	 */
	public String getLastId() {
		String id = "0";
		SQLiteDatabase wdb = this.getWritableDatabase();
		Cursor cur = wdb.query(DATABASE_TABLE, new String[]{KEY_ID}, null, null, null, null, null);
		if(cur.moveToLast()){
			id = cur.getString(cur.getColumnIndex(KEY_ID));
		}
		cur.close();
		wdb.close();
		return id;
	}
	
	/**
	 * The item argument is used directly as the column name, so it should be one of the KEY_
	 * constants.
	 */
	public void updateItem(String item, String value, String id){
		SQLiteDatabase wdb = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(item, value);
		wdb.update(DATABASE_TABLE, cv, KEY_ID + " = ?", new String[]{id});
		wdb.close();
	}
	
	/**
	 * Returns an empty string when no row has the given id.
	 */
	public String getItem(String item, String id){
		SQLiteDatabase wdb = this.getWritableDatabase();
		Cursor cur = wdb.query(DATABASE_TABLE, null, KEY_ID + " = ?", new String[]{id}, null, null, null);
		String value = "";
		
		if(cur.moveToFirst()){
			//For example item = KEY_TITLE, KEY_DATE and etc.
			value = cur.getString(cur.getColumnIndex(item));
		}
		cur.close();
		wdb.close();
		
		return value;
	}

}
