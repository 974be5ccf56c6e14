/*
 * Subclasses supply the schema steps. getWritableDatabase opens the file once, runs onCreate
 * (stored version 0) or onUpgrade (any other differing version) in one transaction, and returns
 * the cached handle while it stays open.
 */
package com.valvofen.paint.database;

import android.database.sqlite.SQLiteDatabase;

import com.valvofen.paint.fileutils.FileUtils;
import com.valvofen.paint.fileutils.StorageHelper;

import java.io.File;

/**
 * Opens a database that lives in StorageHelper.getDatabaseDir() rather than in the app's private
 * database folder, creating or upgrading its schema on the first open.
 */
public abstract class SQLiteOpenHelper {

	private final String mName;
	private final int mVersion;
	private SQLiteDatabase mDatabase;

	public SQLiteOpenHelper(String name, int version) {
		mName = name;
		mVersion = version;
	}

	public synchronized SQLiteDatabase getWritableDatabase() {
		if (mDatabase != null && mDatabase.isOpen()) {
			return mDatabase;
		}
		// checkDir creates the database folder first, so opening the file does not fail on a fresh
		// install.
		File file = new File(FileUtils.checkDir(StorageHelper.getDatabaseDir()), mName);
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		int version = db.getVersion();
		if (version != mVersion) {
			db.beginTransaction();
			try {
				if (version == 0) {
					onCreate(db);
				} else {
					onUpgrade(db, version, mVersion);
				}
				// The version is set inside the same transaction, so if a schema step throws, all
				// of it rolls back, mDatabase stays null, and the next call tries again.
				db.setVersion(mVersion);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		mDatabase = db;
		return db;
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
