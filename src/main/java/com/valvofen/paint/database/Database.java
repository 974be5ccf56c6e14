/*
 * Keeps one shared SQLite connection, opened writable through DBHelperV3, and serves project rows
 * from table_projects and folder rows from table_folders. Each folder's pictures_count is adjusted
 * as projects are inserted or deleted, and deleting a project also removes its directory from
 * storage. The inner Cache stores drawing entries per session in table_cache. Each query and write
 * locks on the single Database instance, and Cache locks on that same object. Any cursor that is
 * returned stays open and must be closed by the caller.
 */
package com.valvofen.paint.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valvofen.paint.fileutils.FileUtils;
import com.valvofen.paint.fileutils.StorageHelper;
import com.valvofen.paint.utils.Preferences;

import java.io.File;

public class Database {

    public static final int MAIN_FOLDER = 1;
    /**
     * Held statically once created, so every later getInstance call returns this same object
     * whatever Context it is given.
     */
    private static Database sDatabaseInstance = null;
    private SQLiteDatabase mDatabase = null;
    private Context mContext = null;
    private Cache mCache = null;

    public static Database getInstance(Context context) {
        if (sDatabaseInstance == null)
            sDatabaseInstance = new Database(context.getApplicationContext());
        return sDatabaseInstance;
    }

    /**
     * Maps a schema version to its file location. Versions 1 and 2 live in the app's default
     * database directory and version 3 in the directory from StorageHelper. Any other version
     * leaves the file null and returns false.
     */
    public static boolean exist(Context context, int dbVersion) {
        File databaseFile = null;
        switch (dbVersion) {
            case DBConstants.VERSION_1:
                databaseFile = context.getDatabasePath("PaintData_1");
                break;
            case DBConstants.VERSION_2:
                databaseFile = context.getDatabasePath("mainDataBase");
                break;
            case DBConstants.VERSION_3:
                databaseFile = new File(StorageHelper.getDatabaseDir(), "database_v3");
                break;
        }
        return databaseFile != null && databaseFile.exists();
    }

    private Database(Context context) {
        mContext = context;
        // Opens or creates the file on the first getInstance call, on the caller's thread.
        mDatabase = new DBHelperV3(mContext).getWritableDatabase();
        mCache = new Cache();
    }

    /**
     * Work done through this raw handle does not take the lock that the other methods hold.
     */
    public SQLiteDatabase get() {
        return mDatabase;
    }

    public Cursor getProjectsCursor(int sortingType, int folderId) {
        return getProjectsCursor(sortingType, "folder= ?", new String[]{String.valueOf(folderId)});
    }

    /**
     * Example: filter "cat" in folder 3 binds "%cat%" and "3", so a title such as "Black Cat"
     * matches.
     */
    public Cursor getFilteredProjectsCursor(SQLiteDatabase database, int sortingType, String filterQuery, int folderId) {
        // Case-insensitive substring match on the title
        return getProjectsCursor(sortingType, "title LIKE ? COLLATE NOCASE AND folder= ? ", new String[]{"%" + filterQuery + "%", String.valueOf(folderId)});
    }

    /**
     * Sorts by a Preferences order mode; any value other than the three cases below is title
     * descending. The returned cursor is open and the caller must close it.
     */
    private Cursor getProjectsCursor(int sortingType, String selection, String[] selectionArgs) {
        Cursor cursor;
        // Every method and Cache lock this same object, so queries and writes never overlap.
        synchronized (this) {
            switch (sortingType) {
                case Preferences.ORDER_BY_DATE:
                    cursor = mDatabase.query(
                            "table_projects", null,
                            selection,
                            selectionArgs,
                            null, null,
                            "date ASC"
                    );
                    break;
                case Preferences.ORDER_BY_DATE_REVERSE:
                    cursor = mDatabase.query(
                            "table_projects", null,
                            selection,
                            selectionArgs,
                            null, null,
                            "date DESC"
                    );
                    break;
                // With no collation given, SQLite sorts titles with BINARY, which puts uppercase
                // letters before lowercase ones.
                case Preferences.ORDER_BY_NAME:
                    cursor = mDatabase.query(
                            "table_projects", null,
                            selection,
                            selectionArgs,
                            null, null,
                            "title"
                    );
                    break;
                default:
                    cursor = mDatabase.query(
                            "table_projects", null,
                            selection,
                            selectionArgs,
                            null, null,
                            "title DESC"
                    );
                    break;
            }
        }
        return cursor;
    }

    /**
     * Reads the row before deleting it, because the project_id and folder it needs are gone once
     * the row is removed. Files are removed and the folder count is decremented only if the row
     * exists. The delete still runs either way and has no effect on a missing id.
     */
    public void deleteProject(int rowId) {
        synchronized (this) {
            Cursor c = mDatabase.query("table_projects", null,
                    "_id= ? ",
                    new String[]{String.valueOf(rowId)}, null, null, null
            );
            if (c.moveToFirst()) {
                String projectId = c.getString(c.getColumnIndex("project_id"));
                FileUtils.deleteDir(StorageHelper.getProjectDir(projectId));
                int folder = c.getInt(c.getColumnIndex("folder"));
                // The nested synchronized call re-enters the lock this thread already holds, so it
                // does not block.
                updateProjectsCountInFolder(folder, -1);
            }
            mDatabase.delete(
                    "table_projects",
                    "_id= ? ",
                    new String[]{String.valueOf(rowId)}
            );
            c.close();
        }
    }

    /**
     * Returns null when no row has this _id. fieldName must name a column of table_projects.
     */
    public String getProjectStringField(String fieldName, int rowId) {
        String data = null;
        synchronized (this) {
            Cursor c = mDatabase.query("table_projects", null,
                    "_id= ? ",
                    new String[]{String.valueOf(rowId)}, null, null, null
            );
            if (c.moveToFirst()) {
                data = c.getString(c.getColumnIndex(fieldName));
                c.close();
            } else {
                c.close();
            }
            return data;
        }
    }

    /**
     * Same lookup as the row-id version, but keyed by project_id.
     */
    public String getProjectStringField(String fieldName, String projectId) {
        String data = null;
        synchronized (this) {
            Cursor c = mDatabase.query("table_projects", null,
                    "project_id= ? ",
                    new String[]{projectId}, null, null, null
            );
            if (c.moveToFirst()) {
                data = c.getString(c.getColumnIndex(fieldName));
                c.close();
            } else {
                c.close();
            }
            return data;
        }
    }

    /**
     * Returns -1 when the row is missing, which cannot be told apart from a stored value of -1.
     */
    public long getProjectLongField(String fieldName, int rowId) {
        synchronized (this) {
            Cursor c = mDatabase.query("table_projects", null,
                    "_id= ? ",
                    new String[]{String.valueOf(rowId)}, null, null, null
            );
            if (c.moveToFirst()) {
                Long data = c.getLong(c.getColumnIndex(fieldName));
                c.close();
                return data;
            } else {
                c.close();
                return -1;
            }
        }
    }

    /**
     * Returns -1 when no project has this id. If several rows share it, the first row the cursor
     * yields is used.
     */
    public int projectIdToRowId(String projectId) {
        synchronized (this) {
            Cursor c = mDatabase.query("table_projects", null,
                    "project_id= ? ",
                    new String[]{projectId}, null, null, null
            );
            if (c.moveToFirst()) {
                int id = c.getInt(c.getColumnIndex("_id"));
                c.close();
                return id;
            } else {
                c.close();
                return -1;
            }
        }
    }

    /**
     * New rows always get project_version 2 and preview_saved 0. The folder count is raised before
     * the insert, in a separate locked step.
     */
    public void insertProjects(String projectId, String title, long date, int folder, int orientation) {
        ContentValues values = new ContentValues();
        values.put("project_id", projectId);
        values.put("project_version", 2);
        values.put("title", title);
        values.put("date", date);
        values.put("folder", folder);
        values.put("project_orientation", orientation);
        values.put("preview_saved", 0);
        updateProjectsCountInFolder(folder, 1);
        synchronized (this) {
            mDatabase.insert("table_projects", null, values);
        }
    }

    /**
     * fieldName is used directly as the column name, and rows are selected by _id.
     */
    public void updateProjectField(String fieldName, String value, int id) {
        ContentValues values = new ContentValues();
        values.put(fieldName, value);
        synchronized (this) {
            mDatabase.update(
                    "table_projects",
                    values,
                    "_id= ? ",
                    new String[]{String.valueOf(id)}
            );
        }
    }

    public void updateProjectField(String item, long value, int id) {
        ContentValues values = new ContentValues();
        values.put(item, value);
        synchronized (this) {
            mDatabase.update(
                    "table_projects",
                    values,
                    "_id= ? ",
                    new String[]{String.valueOf(id)}
            );
        }
    }

    /**
     * This variant stores an int and selects rows by project_id instead of _id.
     */
    public void updateProjectField(String item, int value, String projectId) {
        ContentValues values = new ContentValues();
        values.put(item, value);
        synchronized (this) {
            mDatabase.update(
                    "table_projects",
                    values,
                    "project_id= ? ",
                    new String[]{projectId}
            );
        }
    }

    /**
     * Reads, adds and writes back under one lock, so concurrent adjustments are not lost. Example:
     * a count of 5 with a difference of -1 becomes 4. Nothing changes if the folder row is
     * missing, and there is no lower bound on the count.
     */
    public void updateProjectsCountInFolder(int folder, int projectssDifference) {
        synchronized (this) {
            Cursor c = mDatabase.query("table_folders", null,
                    "_id= ? ",
                    new String[]{String.valueOf(folder)}, null, null, null
            );
            if (c.moveToFirst()) {
                int picturesCount = c.getInt(c.getColumnIndex("pictures_count"));
                c.close();
                ContentValues values = new ContentValues();
                values.put("pictures_count", picturesCount + projectssDifference);
                mDatabase.update(
                        "table_folders",
                        values,
                        "_id= ? ",
                        new String[]{String.valueOf(folder)}
                );
            } else {
                c.close();
            }
        }
    }

    public void deleteProjectsInFolder(int folder) {
        Cursor c;
        // Only the query is locked. Each deleteProject call in the loop takes the lock again for
        // itself.
        synchronized (this) {
            c = mDatabase.query("table_projects", null,
                    "folder= ? ",
                    new String[]{String.valueOf(folder)}, null, null, null
            );
        }
        if (c.moveToFirst()) {
            do {
                deleteProject(c.getInt(c.getColumnIndex("_id")));
            } while (c.moveToNext());
        }
        c.close();
    }

    /**
     * Removes only the folder row. Its projects and their files stay in place, and
     * deleteProjectsInFolder is what removes those.
     */
    public void deleteFolder(int folderId) {
        synchronized (this) {
            mDatabase.delete("table_folders",
                    "_id= ? ",
                    new String[]{String.valueOf(folderId)}
            );
        }
    }

    /**
     * Returns an empty string, not null, when no folder has this id.
     */
    public String getFolderName(int folderId) {
        synchronized (this) {
            Cursor c = mDatabase.query("table_folders", null,
                    "_id= ? ",
                    new String[]{String.valueOf(folderId)}, null, null, null
            );
            String folderName;
            if (c.moveToFirst()) {
                folderName = c.getString(c.getColumnIndex("folder_name"));
                c.close();
            } else {
                c.close();
                folderName = "";
            }
            return folderName;
        }
    }

    public void updateFoldersField(String fieldName, String value, int folderId) {
        ContentValues values = new ContentValues();
        values.put(fieldName, value);
        synchronized (this) {
            mDatabase.update(
                    "table_folders",
                    values,
                    "_id= ? ",
                    new String[]{String.valueOf(folderId)}
            );
        }
    }

    /**
     * A new folder starts with a count of 0, and SQLite assigns its _id.
     */
    public void createNewFolder(String name) {
        ContentValues values = new ContentValues();
        values.put("folder_name", name);
        values.put("pictures_count", 0);
        synchronized (this) {
            mDatabase.insert("table_folders", null, values);
        }
    }

    /**
     * Returns all folders in table order, with no sorting applied.
     */
    public Cursor getFoldersCursor() {
        synchronized (this) {
            return mDatabase.query(
                    "table_folders", null, null, null, null, null, null
            );
        }
    }

    public Cache getCache() {
        return mCache;
    }

    /**
     * A non-static inner class, so it shares the outer mDatabase and locks on Database.this. Each
     * entry's type is one of the ET_ constants.
     */
    public class Cache {

        public static final int ET_PATH = 1;
        public static final int ET_SET_COLOR = 2;
        public static final int ET_SET_STROKE_WIDTH = 3;
        public static final int ET_SET_PATH_EFFECT = 4;
        public static final int ET_SET_MASK_FILTER = 5;
        public static final int ET_SET_ERASED = 6;

        /**
         * enabled is stored as 1 or 0, and entryData is stored as given.
         */
        public void putEntry(String sessionId, long entryId, int entryType, String entryData, boolean enabled) {
            ContentValues values = new ContentValues();
            values.put("session_id", sessionId);
            values.put("entry_id", entryId);
            values.put("entry_type", entryType);
            values.put("entry_data", entryData);
            values.put("entry_enabled", enabled ? 1 : 0);
            synchronized (Database.this) {
                mDatabase.insert("table_cache", null, values);
            }
        }

        /**
         * Only flips entry_enabled. The row is kept, so the entry can be enabled again later.
         */
        public void setEntryEnabled(String sessionId, long entryId, boolean enabled) {
            ContentValues values = new ContentValues();
            values.put("entry_enabled", enabled ? 1 : 0);
            synchronized (Database.this) {
                mDatabase.update(
                        "table_cache",
                        values,
                        "session_id= ? AND entry_id= ? ",
                        new String[]{sessionId, String.valueOf(entryId)}
                );
            }
        }

        /**
         * Ordering by entry_id ascending returns a session's entries in the order of their ids.
         */
        public Cursor getCursor(String sessionId) {
            synchronized (Database.this) {
                return mDatabase.query(
                        "table_cache",
                        null,
                        "session_id= ? ",
                        new String[]{sessionId},
                        null,
                        null,
                        "entry_id ASC"
                );
            }
        }

        /**
         * Deletes the rows of every session, not just one.
         */
        public void clear() {
            synchronized (Database.this) {
                mDatabase.delete("table_cache", null, null);
            }
        }
    }
}
