/*
 * Keeps the app's picture records and folders in a SQLite database. Each picture row holds a file
 * path, title, date, folder id and locked flag, and each folder row holds a name and a picture
 * count. insertPicture and deletePicture adjust that count so it follows the rows. open() must run
 * before any query, because it creates the database handle. On open it also copies rows from an
 * older database into folder 1 if that file still exists, then deletes the file. Most methods lock
 * on the shared SQLiteDatabase object, while open, close and isOpen lock on this instance.
 */
package com.ralrevex.fingerpaintfree;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public class DataBase {

	// pictures data base columns
	public static final String KEY_ID = "_id";
	public static final String KEY_TITLE = "title";
	public static final String KEY_DATE = "date";
	public static final String KEY_PATH = "path";
	public static final String KEY_FOLDER = "folder";
	/**
	 * Stored as an integer; migrated pictures get 0.
	 */
	public static final String KEY_LOCKED = "locked";
	// folders data base columns
	public static final String KEY_FOLDER_NAME = "folderName";
	/**
	 * This count is stored and updated by updatePicturesCountInFolder, not computed from the
	 * pictures table.
	 */
	public static final String KEY_PICTURES_COUNT = "picturesCount";

	// data bases, tables and version
	private static final String DATABASE_PICTURES_TABLE = "picturesTable";
	private static final String DATABASE_FOLDERS_TABLE = "foldersTable";
	private static final String DATABASE_NAME = "mainDataBase";
	private static final int DATABASE_VERSION = 1;

	// old data base to delete
	private static final String LEGACY_KEY_ID = "id";
	private static final String LEGACY_KEY_TITLE = "title";
	private static final String LEGACY_KEY_DATE = "date";
	private static final String LEGACY_KEY_PATH = "full_image";
	private static final String LEGACY_DATABASE_TABLE = "paint_images_1";
	private static final String LEGACY_DATABASE_NAME = "PaintData_1";
	private static final int LEGACY_DATABASE_VERSION = 1;

	private Context mContext;
	private DataBaseHelper mDataBaseHelper;
	private SQLiteDatabase mSQLiteDatabase;
	/**
	 * Set by open and cleared by close; isOpen reports it.
	 */
	private boolean mIsOpen = false;

	private static final String CREATE_PICTURES_TABLE = "create table " + DATABASE_PICTURES_TABLE
			+ " (" + KEY_ID + " integer primary key autoincrement," + KEY_PATH + " text," + KEY_TITLE
			+ " text," + KEY_DATE + " text, " + KEY_FOLDER + " integer, " + KEY_LOCKED + " integer"
			+ " );";
	private static final String CREATE_FOLDERS_TABLE = "create table " + DATABASE_FOLDERS_TABLE + " (" + KEY_ID + " integer primary key autoincrement,"
			+ KEY_FOLDER_NAME + " text," + KEY_PICTURES_COUNT + " integer" + " );";
	private static final String CREATE_LEGACY_PICTURES_TABLE = "create table "
			+ LEGACY_DATABASE_TABLE + " (" + LEGACY_KEY_ID + " integer primary key autoincrement,"
			+ LEGACY_KEY_PATH + " text," + LEGACY_KEY_TITLE + " text," + LEGACY_KEY_DATE + " text"
			+ " );";
	
	/**
	 * Helper for the current database; SQLiteOpenHelper runs onCreate only when the database file
	 * does not exist yet.
	 */
	private class DataBaseHelper extends SQLiteOpenHelper {
		public DataBaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_PICTURES_TABLE);
			db.execSQL(CREATE_FOLDERS_TABLE);
			ContentValues initialValues = new ContentValues();
			// The default folder is the first row of an empty autoincrement table, so it gets id
			// 1, the folder that migrated pictures are put into.
			initialValues.put(KEY_FOLDER_NAME, mContext.getText(R.string.main_folder).toString());
			initialValues.put(KEY_PICTURES_COUNT, 0);
			db.insert(DATABASE_FOLDERS_TABLE, null, initialValues);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
	
	/**
	 * Opens the earlier database by name; since migration runs only when that file exists,
	 * onCreate normally has nothing to do.
	 */
	private class LegacyDataBaseHelper extends SQLiteOpenHelper {
		public LegacyDataBaseHelper(Context context) {
			super(context, LEGACY_DATABASE_NAME, null, LEGACY_DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_LEGACY_PICTURES_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public DataBase(Context context) {
		mContext = context;
	}

	public synchronized void open() {
		mDataBaseHelper = new DataBaseHelper(mContext);
		// mSQLiteDatabase must be set before the migration below, because insertPicture writes
		// through it.
		mSQLiteDatabase = mDataBaseHelper.getWritableDatabase();
		mIsOpen = true;
		if (!isDataBaseUpdated()) {
			updateDataBase();
		}
	}

	public synchronized void close() {
		if (mDataBaseHelper != null) {
			// Closing the helper closes the database it opened; the next open builds a fresh
			// helper.
			mDataBaseHelper.close();
		}
		mIsOpen = false;
	}
	
	private boolean isDataBaseUpdated() {
		// The migration counts as done when the legacy file is absent; a null path is also treated
		// as done.
		File file = mContext.getDatabasePath(LEGACY_DATABASE_NAME);
		if (file != null) {
			return !file.exists();
		}
		return true;
	}

	public synchronized boolean isOpen() {
		return mIsOpen;
	}

	private void updateDataBase() {
		LegacyDataBaseHelper ldbh = new LegacyDataBaseHelper(mContext);
		SQLiteDatabase ldb = ldbh.getReadableDatabase();
		Cursor cursor = ldb.query(LEGACY_DATABASE_TABLE, null, null, null, null, null, null);
		for (boolean more = cursor.moveToFirst(); more; more = cursor.moveToNext()) {
			// Each old row goes into folder 1 unlocked, and insertPicture raises folder 1's count
			// once per row.
			insertPicture(cursor.getString(cursor.getColumnIndex(LEGACY_KEY_TITLE)), cursor.getString(cursor.getColumnIndex(LEGACY_KEY_PATH)), cursor.getString(cursor.getColumnIndex(LEGACY_KEY_DATE)), 1, 0);
		}
		cursor.close();
		ldbh.close();
		// Deleting the old file makes isDataBaseUpdated return true on later opens, so the copy is
		// not repeated.
		mContext.getApplicationContext().deleteDatabase(LEGACY_DATABASE_NAME);
	}

	public Cursor getPicturesCursor(int sorting, int folder) {
		String selection = KEY_FOLDER + " = " + folder;
		return getPicturesCursor(sorting, selection);
	}

	public Cursor filterPicturesCursor(int sorting, String text, int folder) {
		// quotes are doubled so the text stays inside the SQL string literal
		String escapedText = text == null ? null : text.replace("'", "''");
		// For the text Bob's and folder 2 the clause becomes title LIKE '%Bob''s%' COLLATE NOCASE
		// AND folder = 2, matching any title containing it regardless of ASCII letter case.
		String selection = KEY_TITLE + " LIKE '%" + escapedText + "%' COLLATE NOCASE" + " AND " + KEY_FOLDER
				+ " = " + folder;
		return getPicturesCursor(sorting, selection);
	}

	private Cursor getPicturesCursor(int sorting, String selection) {
		synchronized (mSQLiteDatabase) {
			Cursor cursor;
			// Sorting codes: 0 has no ORDER BY, 1 puts the highest id first, 2 orders titles
			// ascending, and any other value orders titles descending. The caller must close the
			// returned cursor.
			switch (sorting) {
			case 0:
				cursor = mSQLiteDatabase.query(DATABASE_PICTURES_TABLE, null, selection, null,
						null, null, null);
				break;
			case 1:
				cursor = mSQLiteDatabase.query(DATABASE_PICTURES_TABLE, null, selection, null,
						null, null, KEY_ID + " DESC");
				break;
			case 2:
				cursor = mSQLiteDatabase.query(DATABASE_PICTURES_TABLE, null, selection, null,
						null, null, KEY_TITLE);
				break;
			default:
				cursor = mSQLiteDatabase.query(DATABASE_PICTURES_TABLE, null, selection, null,
						null, null, KEY_TITLE + " DESC");
				break;
			}
			return cursor;
		}
	}

	public String getLastPicturesId() {
		synchronized (mSQLiteDatabase) {
			Cursor cursor = mSQLiteDatabase.query(DATABASE_PICTURES_TABLE,
					new String[] { KEY_ID }, null, null, null, null, null);
			String ret;
			// Without an ORDER BY, the last row returned is taken as the latest one; an empty
			// table gives "0".
			if (cursor.moveToLast()) {
				ret = cursor.getString(cursor.getColumnIndex(KEY_ID));
				cursor.close();
			} else {
				cursor.close();
				ret = "0";
			}
			return ret;
		}
	}

	public void deletePicture(int rowId) {
		synchronized (mSQLiteDatabase) {
			Cursor cursor = mSQLiteDatabase.query(DATABASE_PICTURES_TABLE, null, KEY_ID + " = "
					+ rowId, null, null, null, null);
			if (cursor.moveToFirst()) {
				File f = new File(cursor.getString(cursor.getColumnIndex(KEY_PATH)));
				// Thumbnails are looked for only when the image file itself still exists.
				if (f.exists()) {
					f.delete();
					// remove thumbnails from the old and the current locations
					deleteFileIfExists(FileManager.getOldThumbnailPath(
							"landscape", f.getName()));
					deleteFileIfExists(FileManager.getOldThumbnailPath(
							"portrait", f.getName()));
					deleteFileIfExists(FileManager.getThumbnailPath(
							"landscape", f.getName()));
					deleteFileIfExists(FileManager.getThumbnailPath(
							"portrait", f.getName()));
				}
				int folderId = cursor.getInt(cursor.getColumnIndex(KEY_FOLDER));
				// The folder count drops by one only when the row was found; for a missing id the
				// delete below removes nothing.
				updatePicturesCountInFolder(folderId, -1);
			}
			mSQLiteDatabase.delete(DATABASE_PICTURES_TABLE, KEY_ID + "=" + rowId, null);
			cursor.close();
		}
	}

	public void insertPicture(String title, String path, String date, int folder,
			int locked) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_PATH, path);
		initialValues.put(KEY_TITLE, title);
		initialValues.put(KEY_DATE, date);
		initialValues.put(KEY_FOLDER, folder);
		initialValues.put(KEY_LOCKED, locked);
		// The count update runs before the insert; for a folder id with no row it changes nothing,
		// but the picture is still inserted.
		updatePicturesCountInFolder(folder, 1);
		synchronized (mSQLiteDatabase) {
			mSQLiteDatabase.insert(DATABASE_PICTURES_TABLE, null, initialValues);
		}
	}

	/**
	 * item is a column name such as KEY_TITLE; the value goes through ContentValues, and only the
	 * row id is concatenated into the clause.
	 */
	public void updatePicturesItem(String item, String update, int rowId) {
		ContentValues args = new ContentValues();
		args.put(item, update);
		synchronized (mSQLiteDatabase) {
			mSQLiteDatabase.update(DATABASE_PICTURES_TABLE, args, KEY_ID + "=" + rowId, null);
		}
	}

	public void updatePicturesItem(String item, int update, int rowId) {
		ContentValues args = new ContentValues();
		args.put(item, update);
		synchronized (mSQLiteDatabase) {
			mSQLiteDatabase.update(DATABASE_PICTURES_TABLE, args, KEY_ID + "=" + rowId, null);
		}
	}

	private void updatePicturesCountInFolder(int folderId, int change) {
		// This read-modify-write runs under the shared lock: a count of 3 with change -1 stores 2.
		// Java monitors are reentrant, so callers already holding the lock, such as deletePicture,
		// can call it.
		synchronized (mSQLiteDatabase) {
			Cursor cursor = mSQLiteDatabase.query(DATABASE_FOLDERS_TABLE, null, KEY_ID + " = "
					+ folderId, null, null, null, null);
			if (cursor.moveToFirst()) {
				int count = cursor.getInt(cursor.getColumnIndex(KEY_PICTURES_COUNT));
				cursor.close();
				ContentValues args = new ContentValues();
				args.put(KEY_PICTURES_COUNT, count + change);
				mSQLiteDatabase.update(DATABASE_FOLDERS_TABLE, args, KEY_ID + "=" + folderId, null);
			} else {
				cursor.close();
			}
		}
	}

	public String getPicturesItem(String item, int rowId) {
		synchronized (mSQLiteDatabase) {
			Cursor cursor = mSQLiteDatabase.query(DATABASE_PICTURES_TABLE, null, KEY_ID + " = "
					+ rowId, null, null, null, null);
			String ret;
			if (cursor.moveToFirst()) {
				ret = cursor.getString(cursor.getColumnIndex(item));
				cursor.close();
			} else {
				// No row with that id gives null.
				ret = null;
				cursor.close();
			}
			return ret;
		}
	}

	public void deletePicturesInFolder(int folderId) {
		synchronized (mSQLiteDatabase) {
			Cursor cursor = mSQLiteDatabase.query(DATABASE_PICTURES_TABLE, null, KEY_FOLDER + " = "
					+ folderId, null, null, null, null);
			// Each row goes through deletePicture, so its files are removed and the folder count
			// falls by one per picture; the folder row itself stays until deleteFolder.
			for (boolean more = cursor.moveToFirst(); more; more = cursor.moveToNext()) {
				deletePicture(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
			}
			cursor.close();
		}
	}

	public void deleteFolder(int folderId) {
		synchronized (mSQLiteDatabase) {
			// Only the folder row is removed; its pictures remain unless deletePicturesInFolder
			// ran first.
			mSQLiteDatabase.delete(DATABASE_FOLDERS_TABLE, KEY_ID + "=" + folderId, null);
		}
	}

	private void deleteFileIfExists(String imagePath) {
		File file = new File(imagePath);
		if (file.exists()) {
			file.delete();
		}
	}

	public String getFolderName(int folderId) {
		synchronized (mSQLiteDatabase) {
			Cursor cursor = mSQLiteDatabase.query(DATABASE_FOLDERS_TABLE, null,
					KEY_ID + " = " + folderId, null, null, null, null);
			String ret;
			if (cursor.moveToFirst()) {
				ret = cursor.getString(cursor.getColumnIndex(KEY_FOLDER_NAME));
				cursor.close();
			} else {
				cursor.close();
				// A missing folder yields an empty name rather than null.
				ret = "";
			}
			return ret;
		}
	}

	public void updateFoldersItem(String item, String update, int rowId) {
		ContentValues args = new ContentValues();
		args.put(item, update);
		synchronized (mSQLiteDatabase) {
			mSQLiteDatabase.update(DATABASE_FOLDERS_TABLE, args, KEY_ID + "=" + rowId, null);
		}
	}

	public void createNewFolder(String name) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_FOLDER_NAME, name);
		// New folders start at a count of 0 and get the next autoincrement id.
		initialValues.put(KEY_PICTURES_COUNT, 0);
		mSQLiteDatabase.insert(DATABASE_FOLDERS_TABLE, null, initialValues);
	}

	public Cursor getFoldersCursor() {
		synchronized (mSQLiteDatabase) {
			// The caller must close the returned cursor.
			return mSQLiteDatabase
					.query(DATABASE_FOLDERS_TABLE, null, null, null, null, null, null);
		}
	}
}
