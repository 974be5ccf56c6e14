/*
 * Builds databases with the version 1 and version 2 helpers plus picture files under the legacy
 * folder, then launches the app and checks that it passes through UpdateActivity and turns them
 * into table_projects rows with copied previews. projects, texts and
 * assertConvertedAndStartsStraightHome read back the result: rows ordered by title, the home
 * folder list and grid, and that no old database or folder is left, so the next launch goes
 * straight home. The tests expect rows whose picture path is NULL or names a missing file to be
 * dropped and unparsable dates to become -1. A restarted conversion or a recreated update screen
 * must still end with one copy of each picture.
 */
package com.valvofen.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.AdapterView;

import com.ralrevex.fingerpaintfree.R;
import com.valvofen.paint.appcomponents.MainActivity;
import com.valvofen.paint.appcomponents.UpdateActivity;
import com.valvofen.paint.database.DBConstants.V1;
import com.valvofen.paint.database.DBConstants.V2;
import com.valvofen.paint.database.DBHelperV1;
import com.valvofen.paint.database.DBHelperV2;
import com.valvofen.paint.database.Database;
import com.valvofen.paint.fileutils.FileUtils;
import com.valvofen.paint.fileutils.StorageHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Converting an older version's databases and pictures on the first start. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppStart.reset();
    }

    /** FileManager fixes the old folder once for all tests: a failed test must not leave it. */
    @After
    public void tearDown() {
        FileUtils.deleteDir(StorageHelper.getLegacyAppRoot());
    }

    /** A picture file in the old versions' folder, as they saved them; its absolute path. */
    private static String picture(String name) throws Exception {
        // Old pictures sit in subfolder 01 of the legacy root; a blank 4 by 4 PNG is enough, since
        // only the file's presence and copying matter.
        File file = new File(StorageHelper.getLegacyAppRoot(), "01/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /** Inserts a row from column/value pairs; a null value stays NULL. */
    private static void insert(SQLiteDatabase db, String table, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            // Every value is stored as text, so numbers such as folder ids go in as strings.
            values.put((String) pairs[i], pairs[i + 1] == null ? null : String.valueOf(pairs[i + 1]));
        }
        db.insert(table, null, values);
    }

    private static List<String> texts(Activity home, int id) {
        AdapterView<?> view = (AdapterView<?>) home.findViewById(id);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            texts.add(AppStart.texts(view.getChildAt(i)));
        }
        return texts;
    }

    /** "title date folder" of each project by title; each project has its copied preview. */
    private List<String> projects() {
        List<String> rows = new ArrayList<>();
        Cursor c = Database.getInstance(mContext).get().rawQuery(
                "SELECT title, date, folder, project_id, project_version, preview_saved FROM table_projects ORDER BY title", null);
        while (c.moveToNext()) {
            // Each converted project must have a non-empty preview file, version 1 and
            // preview_saved 1.
            assertTrue(StorageHelper.getProjectPreviewFile(c.getString(3)).length() > 0);
            assertEquals(1, c.getInt(4));
            assertEquals(1, c.getInt(5));
            // Title, date in milliseconds and folder id, separated by spaces.
            rows.add(c.getString(0) + " " + c.getLong(1) + " " + c.getInt(2));
        }
        c.close();
        return rows;
    }

    private static long time(int year, int month, int day, int hour, int minute, int second) {
        // GregorianCalendar counts months from 0, so month 2 here is February.
        return new GregorianCalendar(year, month - 1, day, hour, minute, second).getTimeInMillis();
    }

    private void assertConvertedAndStartsStraightHome() throws Exception {
        // Both old database versions must be deleted and the legacy folder gone.
        assertFalse(Database.exist(mContext, 1) || Database.exist(mContext, 2));
        assertFalse(StorageHelper.getLegacyAppRoot().exists());
        // A further launch records only MainActivity, without the update screen.
        assertTrue(AppStart.launch() instanceof MainActivity);
        assertEquals(Arrays.asList("MainActivity"), AppStart.LAUNCHED);
    }

    // Rows without a file: "Unsaved" has a NULL path (the first version stored the path that a
    // failed save returned), "Gone" names a file that is missing. Both are skipped.

    @Test
    public void version1PicturesBecomeProjectsOfTheMainFolder() throws Exception {
        SQLiteOpenHelper helper = new DBHelperV1(mContext);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Version 1 dates read as "HH:mm dd.MM.yyyy", so "14:05 03.02.2015" becomes 3 February
        // 2015, 14:05:00.
        insert(db, V1.TABLE_PICTURES, V1.KEY_PATH, picture("1.png"), V1.KEY_TITLE, "Cat", V1.KEY_DATE, "14:05 03.02.2015");
        insert(db, V1.TABLE_PICTURES, V1.KEY_PATH, null, V1.KEY_TITLE, "Unsaved", V1.KEY_DATE, "10:00 01.01.2015");
        insert(db, V1.TABLE_PICTURES, V1.KEY_PATH, picture("2.png"), V1.KEY_TITLE, "Dog", V1.KEY_DATE, "09:30 11.12.2014");
        insert(db, V1.TABLE_PICTURES, V1.KEY_PATH, picture("x.png") + "-gone", V1.KEY_TITLE, "Gone", V1.KEY_DATE, "10:00 01.01.2015");
        helper.close();

        Activity home = AppStart.launch();

        assertEquals(Arrays.asList("MainActivity", "UpdateActivity", "MainActivity"), AppStart.LAUNCHED);
        // Unsaved and Gone are dropped; Cat and Dog land in folder 1 with their parsed dates.
        assertEquals(Arrays.asList("Cat " + time(2015, 2, 3, 14, 5, 0) + " 1", "Dog " + time(2014, 12, 11, 9, 30, 0) + " 1"), projects());
        // The main folder's row shows its count of 2.
        assertEquals(Arrays.asList(home.getString(R.string.main_folder) + " | 2"), texts(home, R.id.listview));
        assertEquals(2, texts(home, R.id.gridview).size());
        assertConvertedAndStartsStraightHome();
    }

    private static void version2(Object[][] pictures) throws Exception {
        SQLiteOpenHelper helper = new DBHelperV2(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        // The folder's stored count is 0, so the counts on home must be computed from the
        // converted pictures.
        insert(db, V2.TABLE_FOLDERS, V2.KEY_FOLDER_NAME, "Sketches", V2.KEY_PICTURES_COUNT, 0);
        for (Object[] p : pictures) {
            insert(db, V2.TABLE_PICTURES, V2.KEY_PATH, p[0], V2.KEY_TITLE, p[1], V2.KEY_DATE, p[2], V2.KEY_FOLDER, p[3], V2.KEY_LOCKED, 0);
        }
        helper.close();
    }

    @Test
    public void version2PicturesKeepTheirFolders() throws Exception {
        // "05041403022015" splits into seconds 05, minutes 04, hour 14, day 03, month 02 and year
        // 2015, giving 14:04:05 on 3 February 2015; Dog's older "HH:mm dd.MM.yyyy" text is still
        // accepted.
        version2(new Object[][]{
                {picture("a.png"), "Cat", "05041403022015", 2},
                {null, "Unsaved", "10:00 01.01.2015", 1},
                {picture("b.png"), "Dog", "09:30 11.12.2014", 1},
                {picture("x.png") + "-gone", "Gone", "05041403022015", 2},
                {picture("c.png"), "Owl", "yesterday", 2}});

        Activity home = AppStart.launch();

        assertEquals("UpdateActivity", AppStart.LAUNCHED.get(1));
        // Owl's "yesterday" cannot be parsed, so the project is kept with date -1.
        assertEquals(Arrays.asList("Cat " + time(2015, 2, 3, 14, 4, 5) + " 2", "Dog " + time(2014, 12, 11, 9, 30, 0) + " 1", "Owl -1 2"), projects());
        // One picture in the main folder and two in Sketches, in spite of the stored 0.
        assertEquals(Arrays.asList(home.getString(R.string.main_folder) + " | 1", "Sketches | 2"), texts(home, R.id.listview));
        // The grid shows only the main folder's picture, with its date as dd.MM.yyyy HH:mm.
        assertEquals(Arrays.asList("Dog | 11.12.2014 09:30"), texts(home, R.id.gridview));
        assertConvertedAndStartsStraightHome();
    }

    @Test
    public void aRestartedConversionBeginsAfreshAndALeftOverFolderIsOnlyRemoved() throws Exception {
        // Killed during a first conversion: the new database already holds a project of it.
        Database.getInstance(mContext).insertProjects("half", "Cat", 0, 1, 1);
        AppStart.reset();
        version2(new Object[][]{{picture("a.png"), "Cat", "05041403022015", 2}});
        AppStart.launch();
        // The half-done row (date 0, folder 1) is gone; only the freshly converted Cat remains.
        assertEquals(Arrays.asList("Cat " + time(2015, 2, 3, 14, 4, 5) + " 2"), projects());

        // Killed after the old databases were deleted: only the picture folder is left.
        picture("left.png");
        AppStart.launch();
        // The leftover folder alone still sends the launch through UpdateActivity.
        assertEquals(Arrays.asList("MainActivity", "UpdateActivity", "MainActivity"), AppStart.LAUNCHED);
        // It adds no project, because left.png is not imported.
        assertEquals(1, projects().size());
        assertConvertedAndStartsStraightHome();
    }

    @Test
    public void aRecreatedUpdateScreenFollowsTheRunningConversion() throws Exception {
        version2(new Object[][]{{picture("a.png"), "Cat", "05041403022015", 2}});
        // Holds the conversion back until the screen has been recreated.
        final CountDownLatch latch = new CountDownLatch(1);
        // The blocking task occupies AsyncTask's serial executor, so tasks queued behind it there
        // wait until the latch opens.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        ActivityController<UpdateActivity> controller = Robolectric.buildActivity(UpdateActivity.class).setup();
        Activity first = controller.get();
        // Recreates the screen while the conversion is still held back.
        controller.recreate();
        latch.countDown();
        // Once the latch is released, settling runs the conversion and its main-thread follow-up.
        AppStart.settle();

        // The recreated instance is the one that finishes.
        assertTrue(controller.get() != first && controller.get().isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        // No further start is queued, so home was opened exactly once.
        assertNull(shadowOf(first).getNextStartedActivity());
        // The picture was converted a single time.
        assertEquals(1, projects().size());
    }
}
