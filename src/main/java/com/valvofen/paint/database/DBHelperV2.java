/*
 * Opens the second-generation database file, creating its pictures and folders tables and one
 * default folder when the file is first created.
 */
package com.valvofen.paint.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralrevex.fingerpaintfree.R;

public class DBHelperV2 extends android.database.sqlite.SQLiteOpenHelper{

	private Context mContext;
	
	public DBHelperV2(Context context) {
		super(context, DBConstants.V2.NAME, null, DBConstants.V2.VERSION);
		mContext = context;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DBConstants.V2.TABLE_PICTURES_EXECUTIVE);
		db.execSQL(DBConstants.V2.TABLE_FOLDERS_EXECUTIVE);
		// The default folder gets the localized main-folder name and a count of 0; in a fresh
		// table, autoincrement gives it _id 1.
		ContentValues cv = new ContentValues();
		cv.put(DBConstants.V2.KEY_FOLDER_NAME, mContext.getText(R.string.main_folder).toString());
		cv.put(DBConstants.V2.KEY_PICTURES_COUNT, 0);
		db.insert(DBConstants.V2.TABLE_FOLDERS, null, cv);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
