/*
 * Exposes the projects and folders tables of the DatabaseHelper database through a content
 * provider. Each operation first matches the URI to one of four codes. Collection URIs pass the
 * caller's selection through unchanged. Item URIs replace the selection with an id match on the
 * last path segment. Projects match on the id column and accept any segment, while folders match
 * on _id and accept only numeric segments. Any other URI throws IllegalArgumentException.
 */
package com.valvofen.paint.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class DBProvider extends ContentProvider {

	public static final Uri PROJECTS_URI = Uri.parse
			("content://com.valvofen.paint/projects");
	public static final Uri FOLDERS_URI = Uri.parse
			("content://com.valvofen.paint/folders");

	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		URI_MATCHER.addURI("com.valvofen.paint", "projects", 1);
		URI_MATCHER.addURI("com.valvofen.paint", "projects/*", 2);
		URI_MATCHER.addURI("com.valvofen.paint", "folders", 3);
		URI_MATCHER.addURI("com.valvofen.paint", "folders/#", 4);
	}

	private DatabaseHelper dbHelper;

	@Override
	public int delete(Uri uri, String selection,
	                  String[] selectionArgs) {
		int rowsAffected;
		int matchStatus = URI_MATCHER.match(uri);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (matchStatus) {
			// With a collection URI the selection is passed through as given, and a null selection
			// deletes every row in the table.
			case 1:
				rowsAffected = db.delete("projects", selection,
						selectionArgs);
				break;
			// For item URIs the caller's selection and arguments are ignored.
			case 2:
				rowsAffected = db.delete("projects",
						"id = ?",
						new String[]{uri.getLastPathSegment()});
				break;
			case 3:
				rowsAffected = db.delete("folders", selection,
						selectionArgs);
				break;
			case 4:
				rowsAffected = db.delete("folders",
						"_id = ?",
						new String[]{uri.getLastPathSegment()});
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		return rowsAffected;
	}

	@Override
	public String getType(Uri uri) {
		// Returns null for every URI, so no MIME type is reported.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Only collection URIs accept inserts. The insert result, including the -1 of a failed
		// insert, is discarded, and null is returned in every case.
		int matchStatus = URI_MATCHER.match(uri);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (matchStatus) {
			case 1:
				db.insert("projects",
						null, values);
				break;
			case 3:
				db.insert("folders",
						null, values);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		return null;
	}

	@Override
	public boolean onCreate() {
		// The helper is created once with the application context, and each operation then asks it
		// for a writable database.
		dbHelper = new DatabaseHelper(getContext().getApplicationContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection,
	                    String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor;
		// Queries also open the writable database.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int matchStatus = URI_MATCHER.match(uri);
		switch (matchStatus) {
			case 1:
				cursor = db.query("projects",
						projection, selection, selectionArgs, null, null,
						sortOrder);
				break;
			case 2:
				cursor = db.query("projects",
						projection, "id = ?",
						new String[]{uri.getLastPathSegment()}, null,
						null, sortOrder);
				break;
			case 3:
				cursor = db.query("folders", projection,
						selection, selectionArgs, null, null, sortOrder);
				break;
			case 4:
				cursor = db.query("folders", projection,
						"_id = ?",
						new String[]{uri.getLastPathSegment()},
						null, null, sortOrder);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values,
	                  String selection, String[] selectionArgs) {
		int rowsAffected;
		// Only single-row URIs are accepted here, so a bulk update through a collection URI
		// throws.
		int matchStatus = URI_MATCHER.match(uri);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (matchStatus) {
			case 2:
				rowsAffected = db.update("projects",
						values, "id = ?",
						new String[]{uri.getLastPathSegment()});
				break;
			case 4:
				rowsAffected = db.update("folders", values,
						"_id = ?",
						new String[]{uri.getLastPathSegment()});
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		return rowsAffected;
	}
}
