/*
 * Names the tables and columns of three successive database schemas, each in its own database
 * file, and holds the CREATE TABLE statements that the matching DBHelper classes run. The outer
 * VERSION_n constants number the schema generations. Each nested VERSION is the SQLite version
 * passed to its helper and is 1 for all three.
 */
package com.valvofen.paint.database;

public class DBConstants {
	public static final int VERSION_1 = 1;
	public static final int VERSION_2 = 2;
	public static final int VERSION_3 = 3;
	
	public static final class V2{
		public static final String NAME = "mainDataBase";
		public static final int VERSION = 1;
		
		public static final String TABLE_PICTURES = "picturesTable";
		public static final String TABLE_FOLDERS = "foldersTable";
		
		public static final String KEY_ID = "_id";
		public static final String KEY_PATH = "path";
		public static final String KEY_TITLE = "title";
		public static final String KEY_FOLDER = "folder";
		public static final String KEY_DATE = "date";
		public static final String KEY_LOCKED = "locked";
		
		public static final String KEY_FOLDER_NAME = "folderName";
		public static final String KEY_PICTURES_COUNT = "picturesCount";
		
		/**
		 * Expands to "create table picturesTable (_id integer primary key autoincrement,path
		 * text,title text,date text, folder integer, locked integer );".
		 */
		public static final String TABLE_PICTURES_EXECUTIVE = "create table " + 
		TABLE_PICTURES + " (" + KEY_ID + " integer primary key autoincrement," + KEY_PATH + " text," + 
				KEY_TITLE + " text," + KEY_DATE + " text, " + KEY_FOLDER + " integer, " + KEY_LOCKED + " integer );";
		public static final String TABLE_FOLDERS_EXECUTIVE = "create table " + 
				TABLE_FOLDERS + " (" + KEY_ID + " integer primary key autoincrement," + KEY_FOLDER_NAME + " text," + 
						KEY_PICTURES_COUNT + " integer );";
	}
	public static final class V1{
		public static final String NAME = "PaintData_1";
		public static final int VERSION = 1;

		public static final String TABLE_PICTURES = "paint_images_1";

		/**
		 * V1 names its key column "id", not "_id", and has no folder or locked column.
		 */
		public static final String KEY_ID = "id";
		public static final String KEY_PATH = "full_image";
		public static final String KEY_TITLE = "title";
		public static final String KEY_DATE = "date";
		
		public static final String TABLE_PICTURES_EXECUTIVE = "create table " + 
				TABLE_PICTURES + " (" + KEY_ID + " integer primary key autoincrement," + KEY_PATH + " text," + 
						KEY_TITLE + " text," + KEY_DATE + " text );";
	}
	
	public static final class V3 {
		/**
		 * The file name differs from the V1 and V2 names, so creating this schema leaves the older
		 * database files as they are.
		 */
		public static final String NAME = "database_v3";
		public static final int VERSION = 1;
		
		public static final String TABLE_PROJECTS = "table_projects";
		public static final String TABLE_FOLDERS = "table_folders";
		public static final String TABLE_CACHE = "table_cache";

		public static final String KEY_ID = "_id";
		/**
		 * A text identifier stored alongside the autoincrement _id row key.
		 */
		public static final String KEY_PROJECT_ID = "project_id";
		public static final String KEY_PROJECT_VERSION = "project_version";
		public static final String KEY_TITLE = "title";
		public static final String KEY_FOLDER = "folder";
		public static final String KEY_FOLDER_NAME = "folder_name";
		public static final String KEY_DATE = "date";
		public static final String KEY_PICTURES_COUNT = "pictures_count";
		public static final String KEY_ORIENTATION = "project_orientation";
		/**
		 * An integer flag; SaveService writes 1 here after each preview save attempt.
		 */
		public static final String KEY_PREVIEW_SAVED = "preview_saved";
		
		public static final String KEY_ENTRY_ID = "entry_id";
		public static final String KEY_ENTRY_TYPE = "entry_type";
		public static final String KEY_ENTRY_DATA = "entry_data";
		public static final String KEY_ENTRY_ENABLED = "entry_enabled";
		public static final String KEY_CACHE_SESSION_ID = "session_id";
		
		public static final String KEY_STYLE_ID = "style_id";
		public static final String KEY_STYLE_JSON = "style_json";
		
		/**
		 * Despite its name, this creates table_projects, with date stored as an integer rather
		 * than the text used by V1 and V2.
		 */
		public static final String TABLE_PICTURES_EXECUTIVE = "create table " + 
				TABLE_PROJECTS + " (" +
				KEY_ID + " integer primary key autoincrement," +
				KEY_PROJECT_ID + " text," + 
				KEY_PROJECT_VERSION + " integer," +
				KEY_TITLE + " text," + 
				KEY_DATE + " integer," +
				KEY_FOLDER + " integer," + 
				KEY_ORIENTATION + " integer," +
				KEY_PREVIEW_SAVED + " integer" + 
				");";
		
		public static final String TABLE_FOLDERS_EXECUTIVE = "create table " + 
				TABLE_FOLDERS + " (" +
				KEY_ID + " integer primary key autoincrement," +
				KEY_FOLDER_NAME + " text," + 
				KEY_PICTURES_COUNT + " integer );";
		
		/**
		 * Each cache row holds an entry id, a type, text data, an integer enabled flag and a text
		 * session id.
		 */
		public static final String TABLE_CACHE_EXECUTIVE = "create table " +
				TABLE_CACHE + " (" +
				KEY_ID + " integer primary key autoincrement," +
				KEY_ENTRY_ID + " integer," +
				KEY_ENTRY_TYPE + " integer," +
				KEY_ENTRY_DATA + " text," +
				KEY_ENTRY_ENABLED + " integer," +
				KEY_CACHE_SESSION_ID + " text" +
				" );";
		
	}
}
