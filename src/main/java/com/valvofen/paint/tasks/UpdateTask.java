/*
 * Migrates data from the two older database formats into the current Database on a background
 * thread, then tells an optional listener on the main thread. doInBackground checks which of the
 * three database versions exist and resets the app root when version 3 sits beside an older one.
 * It then opens the Database singleton and runs one migration: version 1 if present, otherwise
 * version 2. Each migration reads the old rows, copies each image into a new project folder and
 * inserts a project row through a compiled statement, raising that folder's project count.
 * Afterwards the old database files and the legacy app root are deleted.
 */
package com.valvofen.paint.tasks;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;

import com.valvofen.paint.database.DBConstants;
import com.valvofen.paint.database.DBHelperV1;
import com.valvofen.paint.database.DBHelperV2;
import com.valvofen.paint.database.Database;
import com.valvofen.paint.fileutils.FileUtils;
import com.valvofen.paint.fileutils.StorageHelper;
import com.valvofen.paint.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UpdateTask extends AsyncTask<Void, Void, Void> {

    public static final String TAG = "UpdateAsyncTask";

    /**
     * INSERT OR REPLACE makes a row that clashes with an existing row on a unique key replace it
     * instead of failing. The seven placeholders are bound by position in both update methods.
     */
    private static final String SQL_STATEMENT_PROJECTS =
            "INSERT OR REPLACE INTO table_projects ( project_id, project_version, title, date, folder, project_orientation, preview_saved)" +
                    " VALUES ( ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Folders keep their old _id, so the folder values of version 2 picture rows still point at
     * them. pictures_count starts at 0 and is raised once per migrated project.
     */
    private static final String SQL_STATEMENT_FOLDERS =
            "INSERT OR REPLACE INTO table_folders ( _id, folder_name, pictures_count)" +
                    " VALUES ( ?, ?, ?)";

    /**
     * Called on the main thread from onPostExecute, after the whole migration has returned.
     */
    public interface OnUpdatedListener {
        void onUpdated();
    }

    private Context mContext;
    private OnUpdatedListener mOnUpdatedListener;
    /**
     * Assigned in doInBackground before either update method runs; both of them dereference it.
     */
    private Database mDatabase;

    public UpdateTask(Context context) {
        mContext = context;
    }

    public void setOnUpdatedListener(OnUpdatedListener listener) {
        mOnUpdatedListener = listener;
    }

    /**
     * Each picture row becomes a project with a fresh id in folder 1. Rows without a path, or
     * whose image file is missing or empty (File.length() is 0), are skipped. All inserts share
     * one transaction, so an SQLException rolls back every project inserted here, while files
     * already copied or deleted stay that way.
     */
    private void updateFromVersion1() {
        final SQLiteOpenHelper helper = new DBHelperV1(mContext);
        final SQLiteDatabase db = helper.getReadableDatabase();
        final Cursor c = db.query("paint_images_1",
                null,
                null,
                null,
                null,
                null,
                null);

        final SQLiteDatabase database = mDatabase.get();
        database.beginTransaction();

        // Parses old values such as "14:05 03.11.2013" using the device's default locale.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm dd.MM.yyyy", Locale.getDefault());

        try {

            final SQLiteStatement sqLiteStatement = database.compileStatement(SQL_STATEMENT_PROJECTS);

            if (c.moveToFirst()) {
                do {
                    final String path = c.getString(c.getColumnIndex("full_image"));
                    final File imageFile = path == null ? null : new File(path);
                    if (imageFile != null && imageFile.length() > 0) {

                        final String dbDate = c.getString(c.getColumnIndex("date"));

                        Date date = null;
                        try {
                            date = dateFormat.parse(dbDate);
                        } catch (ParseException e) {
                            // unparsable dates are stored as -1
                        }
                        final long dateInLong = date == null ? -1 : date.getTime();
                        final String projectId = Utils.generateUniqueId();

                        // If the copy failed and the file was renamed instead, the delete on the
                        // next line finds no file at the old path and does nothing.
                        moveOldPictureToNewProjectFolder(imageFile, projectId);
                        imageFile.delete();

                        sqLiteStatement.bindString(1, projectId);
                        sqLiteStatement.bindLong(2, 1);
                        sqLiteStatement.bindString(3, c.getString(c.getColumnIndex("title")));
                        sqLiteStatement.bindLong(4, dateInLong);
                        sqLiteStatement.bindLong(5, Database.MAIN_FOLDER);
                        sqLiteStatement.bindLong(6, 1);
                        sqLiteStatement.bindLong(7, 1);
                        sqLiteStatement.execute();
                        // Clearing after each execute makes every row start from empty bindings,
                        // so no value from the previous picture carries over.
                        sqLiteStatement.clearBindings();
                        // Keeps the folder's counter in step with each inserted row, one increment
                        // per project.
                        mDatabase.updateProjectsCountInFolder(Database.MAIN_FOLDER, 1);
                    }

                } while (c.moveToNext());
            }

            database.setTransactionSuccessful();

        } catch (SQLException e) {
            // migration aborted, the transaction is rolled back and the old database is kept
            throw e;
        } finally {
            // endTransaction without a prior setTransactionSuccessful rolls the transaction back.
            // This is how the rethrown SQLException undoes the inserts.
            database.endTransaction();
            c.close();
            helper.close();
        }
    }

    /**
     * Runs two separate transactions. Folders are copied and committed first, then projects. If
     * the second transaction fails, the folder rows stay committed, with counts that include only
     * the projects inserted before the failure.
     */
    private void updateFromVersion2() {

        final SQLiteOpenHelper helper = new DBHelperV2(mContext);
        final SQLiteDatabase db = helper.getReadableDatabase();
        final SQLiteDatabase database = mDatabase.get();
        final Cursor c1 = db.query("foldersTable",
                null,
                null,
                null,
                null,
                null,
                null);

        database.beginTransaction();
        try {
            final SQLiteStatement sqLiteStatement = database.compileStatement(SQL_STATEMENT_FOLDERS);
            // moveToFirst is false on an empty cursor, so an empty folders table inserts nothing
            // and still commits.
            for (boolean move = c1.moveToFirst(); move; move = c1.moveToNext()) {
                sqLiteStatement.bindLong(1, c1.getInt(c1.getColumnIndex("_id")));
                sqLiteStatement.bindString(2, c1.getString(c1.getColumnIndex("folderName")));
                sqLiteStatement.bindLong(3, 0);
                sqLiteStatement.execute();
                sqLiteStatement.clearBindings();
            }
            database.setTransactionSuccessful();
        } catch (SQLException e) {
            // The helper is closed here because the method exits by throwing. It therefore never
            // reaches the helper.close in the second block's finally, which is the only other
            // close.
            helper.close();
            throw e;
        } finally {
            database.endTransaction();
            c1.close();
        }

        final Cursor c = db.query("picturesTable",
                null,
                null,
                null,
                null,
                null,
                null);

        database.beginTransaction();

        try {

            final SQLiteStatement sqLiteStatement = database.compileStatement(SQL_STATEMENT_PROJECTS);

            if (c.moveToFirst()) {
                // Both formats are created only when there is at least one picture row, and they
                // are reused for every row.
                final SimpleDateFormat simpleDateFormat0 = new SimpleDateFormat("HH:mm dd.MM.yyyy", Locale.getDefault());
                final SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("ssmmHHddMMyyyy", Locale.US);

                do {
                    final String path = c.getString(c.getColumnIndex("path"));
                    final File imageFile = path == null ? null : new File(path);

                    if (imageFile != null && imageFile.length() > 0) {
                        long dateInLong;
                        final String dbData = c.getString(c.getColumnIndex("date"));

                        // The compact form is tried first, for example "05301214032015" gives
                        // 12:30:05 on 14.03.2015. The older form "12:30 14.03.2015" is tried next.
                        // A value neither format parses is stored as -1.
                        try {
                            final Date d = simpleDateFormat1.parse(dbData);
                            dateInLong = d.getTime();
                        } catch (ParseException e) {
                            e.printStackTrace();
                            try {
                                final Date d = simpleDateFormat0.parse(dbData);
                                dateInLong = d.getTime();
                            } catch (ParseException e1) {
                                e1.printStackTrace();
                                dateInLong = -1;
                            }
                        }
                        final String projectId = Utils.generateUniqueId();

                        // Unlike the version 1 path, the source image is not deleted after
                        // copying.
                        moveOldPictureToNewProjectFolder(imageFile, projectId);

                        sqLiteStatement.bindString(1, projectId);
                        sqLiteStatement.bindLong(2, 1);
                        sqLiteStatement.bindString(3, c.getString(c.getColumnIndex("title")));
                        sqLiteStatement.bindLong(4, dateInLong);
                        // The old folder id is kept as is, so it matches a row copied into
                        // table_folders by the first transaction.
                        final int folderId = c.getInt(c.getColumnIndex("folder"));
                        sqLiteStatement.bindLong(5, folderId);
                        sqLiteStatement.bindLong(6, 1);
                        sqLiteStatement.bindLong(7, 1);
                        sqLiteStatement.execute();
                        sqLiteStatement.clearBindings();
                        mDatabase.updateProjectsCountInFolder(folderId, 1);
                    }
                } while (c.moveToNext());
            }
            database.setTransactionSuccessful();
        } catch (SQLException e) {
            // migration aborted, the transaction is rolled back and the old database is kept
            throw e;
        } finally {
            database.endTransaction();
            c.close();
            helper.close();
        }
    }

    /**
     * Copies the image to <projects dir>/<projectId>/preview, creating the directory if needed.
     * The copy is skipped when source and destination are the same path. A failed copy moves the
     * file instead, as the old folder is deleted after the update; the caller still inserts its row.
     */
    private void moveOldPictureToNewProjectFolder(final File imageFile, final String projectId) {
        // mkdirs also creates any missing parent directories, including the projects directory.
        final File projectDir = new File(StorageHelper.getProjectsDir(), projectId);
        if (!projectDir.exists() || !projectDir.isDirectory()) {
            projectDir.mkdirs();
        }

        final File previewFile = new File(projectDir, "preview");

        if (!imageFile.getAbsolutePath().equals(previewFile.getAbsolutePath())) {
            try {
                FileUtils.copyFile(imageFile, previewFile, true);
            } catch (IOException e) {
                e.printStackTrace();
                imageFile.renameTo(previewFile);
            }
        }

    }

    @Override
    protected Void doInBackground(Void... params) {
        //make sure file system exist
        StorageHelper.checkFileSystem();

        // All three checks are taken before any migration or deletion, so the branches below
        // depend only on the state at start.
        final boolean databaseV1Exist = Database.exist(mContext, DBConstants.VERSION_1);
        final boolean databaseV2Exist = Database.exist(mContext, DBConstants.VERSION_2);
        final boolean databaseV3Exist = Database.exist(mContext, DBConstants.VERSION_3);

        // When version 3 exists together with an older database, the directory returned by
        // getAppRoot is deleted and the file system check runs again. This happens before the
        // Database singleton is opened.
        if (databaseV3Exist && (databaseV1Exist || databaseV2Exist)) {
            final File appRoot = StorageHelper.getAppRoot();
            FileUtils.deleteDir(appRoot);
            StorageHelper.checkFileSystem();
        }

        mDatabase = Database.getInstance(mContext);

        // Version 1 takes precedence. When both older databases exist, only version 1 is migrated
        // and the version 2 database is deleted without being read.
        if (databaseV1Exist) { //old version
            updateFromVersion1();
            // Runs once the update method returns; a rolled-back transaction throws before it.
            mContext.getApplicationContext().deleteDatabase("PaintData_1");
            if (databaseV2Exist) {
                mContext.getApplicationContext().deleteDatabase("mainDataBase");
            }
        } else if (databaseV2Exist) { //old version
            updateFromVersion2();
            mContext.getApplicationContext().deleteDatabase("mainDataBase");
        }

        //delete old app related files
        final File lagacyAppRootDir = StorageHelper.getLegacyAppRoot();
        // Runs after either migration, or when there is none.
        if (lagacyAppRootDir.exists()) {
            FileUtils.deleteDir(lagacyAppRootDir);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (mOnUpdatedListener != null) {
            mOnUpdatedListener.onUpdated();
        }
    }

}
