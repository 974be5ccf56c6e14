/*
 * Opens the first-generation database file and builds its single pictures table when the file is
 * first created; with the version fixed at 1, no upgrade step runs.
 */
package com.valvofen.paint.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DBHelperV1 extends android.database.sqlite.SQLiteOpenHelper{

	public DBHelperV1(Context context) {
		super(context, DBConstants.V1.NAME, null, DBConstants.V1.VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DBConstants.V1.TABLE_PICTURES_EXECUTIVE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
