/*
 * Creates the V3 projects, folders and cache tables when the file is first created, inserts the
 * default folder, and points the stored opened-folder preference at Database.MAIN_FOLDER.
 */
package com.valvofen.paint.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.valvofen.paint.utils.Preferences;
import com.ralrevex.fingerpaintfree.R;

public class DBHelperV3 extends SQLiteOpenHelper{

	private Context mContext;
	
	public DBHelperV3(Context context) {
		// The base constructor takes only the name and version, so the context is kept here for
		// the folder-name string and the preferences.
		super(DBConstants.V3.NAME, DBConstants.V3.VERSION);
		mContext = context;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DBConstants.V3.TABLE_PICTURES_EXECUTIVE);
		db.execSQL(DBConstants.V3.TABLE_FOLDERS_EXECUTIVE);
		db.execSQL(DBConstants.V3.TABLE_CACHE_EXECUTIVE);
		ContentValues cv = new ContentValues();
		cv.put(DBConstants.V3.KEY_FOLDER_NAME, mContext.getText(R.string.main_folder).toString());
		cv.put(DBConstants.V3.KEY_PICTURES_COUNT, 0);
		db.insert(DBConstants.V3.TABLE_FOLDERS, null, cv);
		// This is written inside onCreate, so the preference is reset only when the database file
		// is first created.
		Preferences.getInstance(mContext).setOpenedFolder(Database.MAIN_FOLDER);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
