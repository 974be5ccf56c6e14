/*
 * Robolectric end-to-end tests that drive the drawing screen through AppStart and User to save,
 * edit, restore, share or discard a drawing. They then check what landed on disk, in the
 * table_projects row, in the save service and on the home grid. Saves go through saveFromDialog,
 * which presses the dialog's positive button and waits until the screen finishes and the row's
 * preview_saved reads 1, so the later reads see the written files. The project's data file is a
 * JSON array of strings whose first character is a row type, and data and kinds turn it into lists
 * the tests compare. RasterCanvas is installed as the Canvas shadow so that strokes leave real
 * pixels, which pixel and background read back.
 */
package com.valvofen.paint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.Gson;
import com.ralrevex.fingerpaintfree.R;
import com.valvofen.paint.appcomponents.DrawActivity;
import com.valvofen.paint.appcomponents.PreviewActivity;
import com.valvofen.paint.appcomponents.SaveService;
import com.valvofen.paint.database.Database;
import com.valvofen.paint.dialogs.DialogsHelper;
import com.valvofen.paint.fileutils.StorageHelper;
import com.valvofen.paint.projectutils.BlurEffect;
import com.valvofen.paint.projectutils.DashEffect;
import com.valvofen.paint.projectutils.Style;
import com.valvofen.paint.utils.BitmapWrapper;
import com.valvofen.paint.utils.DiskCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/** Save a drawing, edit it again, restore a session, share it, discard it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RasterCanvas.class)
public class SaveTest {

    /**
     * Expected colour row of the data: type 2 followed by the colour as a signed int, so BLACK is
     * "2 -16777216" and RED is "2 -65536".
     */
    private static final String BLACK = "2 " + Color.BLACK;
    private static final String RED = "2 " + Color.RED;
    private static final String BLUE = "2 " + Color.BLUE;

    @Before
    public void setUp() {
        // Runs before each test; the discard test relies on starting state, since it ends by
        // asserting that no project row or directory exists at all.
        AppStart.reset();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void saveNewDrawingStoresItsFilesAndRowAndHomeListsIt() throws Exception {
        Activity home = AppStart.launch();
        DrawActivity draw = User.newDrawing(home);
        // The first stroke uses the default paint, which the data stores as BLACK; the colour then
        // changes to red for the second stroke.
        User.stroke(draw, 50, 50, 100, 85, 150, 120);
        draw.onNewColorPicked(DialogsHelper.ID_PAINT_COLOR, Color.RED);
        User.stroke(draw, 60, 200, 110, 230, 160, 260);

        User.tapToolbar(draw, R.string.save);
        // The save dialog offers the default title my_picture, which the test replaces.
        EditText title = (EditText) dialog().findViewById(R.id.edittext);
        assertEquals(draw.getString(R.string.my_picture), title.getText().toString());
        title.setText("Sunset");
        Object saveTask = saveFromDialog(draw);

        String id = draw.getProjectId();
        assertEquals(Activity.RESULT_OK, shadowOf(draw).getResultCode());
        // Whitespace is stripped so only the JSON content counts; a fresh drawing gets a colour
        // background of -1, which is Color.WHITE as an int.
        assertEquals("{\"background_type\":\"bg_type_color\",\"background_color\":-1}",
                text(new File(StorageHelper.getProjectDir(id), "project")).replaceAll("\\s", ""));
        // Each stroke is a type 1 row preceded by its style rows: the black stroke by types 2 and
        // 3, the red one only by its colour row, which puts the colours at indexes 0 and 3.
        assertEquals(Arrays.asList("2", "3", "1", "2", "1"), kinds(data(id)));
        assertEquals(BLACK, data(id)[0]);
        assertEquals(RED, data(id)[3]);
        assertTrue(StorageHelper.getProjectPreviewFile(id).length() > 0);
        // Columns come back joined by "|": the title, folder 1 and preview_saved 1.
        assertEquals("Sunset|1|1", row(draw, "title, folder, preview_saved", id));
        // A finished save leaves nothing in table_cache.
        assertEquals(0, DatabaseUtils.queryNumEntries(Database.getInstance(draw).get(), "table_cache"));

        Application app = RuntimeEnvironment.getApplication();
        assertEquals(SaveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The save task holds the service it started in mSaveService; the service's shadow exposes
        // its foreground state.
        ShadowService service = shadowOf((Service) ReflectionHelpers.getField(saveTask, "mSaveService"));
        // The service works in the background, so the test polls until it leaves the foreground
        // before checking notification 1 and its removal.
        AppStart.waitFor(service::isForegroundStopped);
        assertEquals(1, service.getLastForegroundNotificationId());
        assertTrue(service.getNotificationShouldRemoved());
        // Optional.get throws, failing the test, if no PREVIEW_SAVED broadcast was sent; the one
        // found must name the saved project.
        Intent saved = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> SaveService.PREVIEW_SAVED.equals(i.getAction())).findFirst().get();
        assertEquals(id, saved.getStringExtra(SaveService.PROJECT_ID));

        home = AppStart.close(draw);
        // The grid item's text begins with the title, before the first " | ".
        assertEquals("Sunset", AppStart.texts(gridItem(home)).split(" \\| ")[0]);
    }

    @Test
    public void editFromPreviewLoadsTheDrawingAndSavesOldAndNewStrokes() throws Exception {
        Activity home = AppStart.launch();
        DrawActivity draw = User.newDrawing(home);
        User.stroke(draw, 50, 50, 100, 85, 150, 120);
        draw.onNewColorPicked(DialogsHelper.ID_PAINT_COLOR, Color.RED);
        User.stroke(draw, 60, 200, 110, 230, 160, 260);
        User.tapToolbar(draw, R.string.save);
        saveFromDialog(draw);
        String id = draw.getProjectId();
        // The date column is kept to show further down that saving the edit moves it forward.
        String date = row(draw, "date", id);
        home = AppStart.close(draw);
        // Home stores the thumbnail asynchronously; waiting for the disk cache entry makes the
        // later null check meaningful.
        AppStart.waitFor(() -> thumbnail(id) != null);

        Activity preview = openPreview(home);
        // openEdit returns only after the load, so the pixel and style reads below see the
        // replayed drawing.
        DrawActivity edit = openEdit(preview);
        assertEquals(DrawActivity.MODE_EDIT, edit.getMode());
        assertEquals(id, edit.getProjectId());
        // (110, 230) is a point of the red stroke, so the loaded drawing must be red there; the
        // current paint is red as well, taken from the last colour row.
        assertEquals(Color.RED, pixel(edit, 110, 230));
        assertEquals(Color.RED, edit.getDrawingView().getStyle().getColor());
        edit.onNewColorPicked(DialogsHelper.ID_PAINT_COLOR, Color.BLUE);
        User.stroke(edit, 200, 300, 225, 325, 250, 350);
        User.tapToolbar(edit, R.string.save);
        // In edit mode the dialog's second text segment is save_changes.
        assertEquals(edit.getString(R.string.save_changes), AppStart.texts(dialog().findViewById(android.R.id.content)).split(" \\| ")[1]);
        saveFromDialog(edit);

        String[] data = data(id);
        // The blue stroke appends types 2, 3 and 1 after the five saved rows, which keep their
        // order.
        assertEquals(Arrays.asList("2", "3", "1", "2", "1", "2", "3", "1"), kinds(data));
        assertEquals(Arrays.asList(BLACK, RED, BLUE), Arrays.asList(data[0], data[3], data[5]));
        assertTrue(Long.parseLong(row(edit, "date", id)) > Long.parseLong(date));
        // Saving the edit keeps the stored title and sets preview_saved again.
        assertEquals("1|" + edit.getString(R.string.my_picture), row(edit, "preview_saved, title", id));
        // The project's cached thumbnail is gone after the edit save.
        assertNull(thumbnail(id));
        preview = AppStart.close(edit);
        assertTrue(preview.isFinishing());
        // The preview screen closes itself and hands EDITED back in RESULT_ACTION.
        assertEquals(PreviewActivity.EDITED, shadowOf(preview).getResultIntent().getIntExtra(PreviewActivity.RESULT_ACTION, 0));
        home = AppStart.close(preview);
        // Editing replaced the project in place; home still lists a single item.
        assertEquals(1, ((ViewGroup) home.findViewById(R.id.gridview)).getChildCount());
    }

    @Test
    public void recreatedScreenReplaysItsSessionAndSavesIt() throws Exception {
        Activity home = AppStart.launch();
        DrawActivity draw = User.newDrawing(home);
        // The canvas colour is set before drawing, so the recreation has to restore it too.
        draw.onNewColorPicked(DialogsHelper.ID_CANVAS_COLOR, Color.YELLOW);
        User.stroke(draw, 50, 50, 100, 85, 150, 120);

        DrawActivity again = (DrawActivity) AppStart.recreate(draw);
        // The session replays in the background; (100, 90) lies inside the first stroke's bounds,
        // 50..150 by 50..120, which RasterCanvas fills, so it turns black once the replay has
        // drawn.
        AppStart.waitFor(() -> pixel(again, 100, 90) == Color.BLACK);
        // The recreated screen keeps the session and project ids, and the replayed stroke still
        // counts as a change.
        assertEquals(draw.getSessionId(), again.getSessionId());
        assertEquals(draw.getProjectId(), again.getProjectId());
        assertEquals(Color.YELLOW, again.getDrawingView().getBackgroundColor());
        assertTrue(again.getDrawingView().hasChanges());
        again.onNewColorPicked(DialogsHelper.ID_PAINT_COLOR, Color.RED);
        User.stroke(again, 60, 200, 110, 230, 160, 260);
        User.tapToolbar(again, R.string.save);
        saveFromDialog(again);

        // New rows follow the replayed ones, so the data keeps the strokes in their order.
        String[] data = data(again.getProjectId());
        assertEquals(Arrays.asList("2", "3", "1", "2", "3", "1"), kinds(data));
        assertEquals(RED, data[3]);
        // The yellow canvas colour reaches the project file as its int value.
        assertTrue(text(new File(StorageHelper.getProjectDir(again.getProjectId()), "project")).contains("" + Color.YELLOW));
    }

    @Test
    public void shareWritesANumberedPictureAndOffersIt() throws Exception {
        DrawActivity draw = User.newDrawing(AppStart.launch());
        User.stroke(draw, 50, 50, 100, 85, 150, 120);
        String id = draw.getProjectId();

        // Sharing twice writes id.png and then id(1).png in the shared folder, so the second
        // picture does not overwrite the first.
        for (String name : new String[]{id + ".png", id + "(1).png"}) {
            User.tapToolbar(draw, R.string.share);
            // The chooser may appear only after a background write, so the test polls for it.
            AppStart.waitFor(() -> shadowOf(draw).peekNextStartedActivity() != null);
            Intent chooser = shadowOf(draw).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("image/png", send.getType());
            File file = new File(StorageHelper.getSharedDir(), name);
            // The chooser wraps an ACTION_SEND of a PNG whose stream is a file Uri of the numbered
            // file.
            assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
            assertTrue(file.length() > 0);
        }
        // Sharing leaves the drawing open.
        assertFalse(draw.isFinishing());
    }

    @Test
    public void discardOrQuitClosesAndSavesNothing() throws Exception {
        Activity home = AppStart.launch();
        DrawActivity draw = User.newDrawing(home);
        User.stroke(draw, 50, 50, 100, 85, 150, 120);
        // Delete on a new drawing asks to delete the picture; confirming finishes the screen with
        // RESULT_CANCELED.
        User.tapToolbar(draw, R.string.delete);
        assertTrue(AppStart.texts(dialog().findViewById(android.R.id.content))
                .contains(draw.getString(R.string.are_you_sure_you_want_to_delete_picture)));
        click(R.id.button_positive);
        assertTrue(draw.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(draw).getResultCode());
        home = AppStart.close(draw);

        draw = User.newDrawing(home);
        User.stroke(draw, 50, 50, 100, 85, 150, 120);
        // Back with a stroke shows the save dialog, and its negative button quits without saving.
        draw.onBackPressed();
        click(R.id.button_negative);
        assertTrue(draw.isFinishing());
        AppStart.close(draw);

        // Neither path leaves a project row or a project directory.
        assertEquals(0, DatabaseUtils.queryNumEntries(Database.getInstance(draw).get(), "table_projects"));
        assertEquals(0, StorageHelper.getProjectsDir().list().length);
    }

    // ---------------------------------------------------------------- rules and branches

    /** Back, then SAVE with the title emptied: the picture is saved untitled and listed. */
    @Test
    public void backSaveWithAnEmptyTitleStillSaves() throws Exception {
        Activity home = AppStart.launch();
        DrawActivity draw = User.newDrawing(home);
        User.stroke(draw, 50, 50, 100, 85, 150, 120);
        // Back on a changed new drawing opens the same title dialog as the toolbar save.
        draw.onBackPressed();
        ((EditText) dialog().findViewById(R.id.edittext)).setText("");
        saveFromDialog(draw);

        // "|1" means the title was stored as an empty string, because a NULL title would come back
        // as "null" through row's StringBuilder.
        assertEquals("|1", row(draw, "title, preview_saved", draw.getProjectId()));
        home = AppStart.close(draw);
        assertEquals(1, ((ViewGroup) home.findViewById(R.id.gridview)).getChildCount());
    }

    /** The data keeps no undone stroke, moves its style rows to the next stroke, and reads back. */
    @Test
    public void dataLeavesOutUndoneStrokesAndReadsBackEffectsAndEraser() throws Exception {
        Activity home = AppStart.launch();
        DrawActivity draw = User.newDrawing(home);
        User.stroke(draw, 50, 50, 100, 85, 150, 120);
        draw.onNewColorPicked(DialogsHelper.ID_PAINT_COLOR, Color.RED);
        User.stroke(draw, 50, 300, 100, 310, 150, 320);
        // Undo removes the red stroke but not the colour change, so red is still the current
        // colour.
        draw.getUIHelper().getUILayer().getUndoButton().performClick();
        Style style = draw.getDrawingView().getStyle();
        style.setMaskFilter(new BlurEffect(6f, BlurMaskFilter.Blur.OUTER));
        style.setPathEffect(new DashEffect(new float[]{10f, 5f}, 0f));
        style.setErased(true);
        // notifyListener is called after the three setters and before the stroke that should carry
        // them.
        style.notifyListener();
        User.stroke(draw, 200, 50, 225, 85, 250, 120);
        User.tapToolbar(draw, R.string.save);
        saveFromDialog(draw);

        String[] data = data(draw.getProjectId());
        // The undone stroke leaves no type 1 row; its red colour row moves in front of the third
        // stroke, together with the dash (4), blur (5) and eraser (6) rows.
        assertEquals(Arrays.asList("2", "3", "1", "2", "4", "5", "6", "1"), kinds(data));
        // The dash row ends with intervals 10.0 5.0 and phase 0.0, the blur row with radius 6.0,
        // and the eraser row reads true.
        assertEquals(Arrays.asList(RED, "4 h 10.0 5.0 0.0", "5 f u 6.0", "6 true"), Arrays.asList(data).subList(3, 7));

        // Reopening the saved drawing must read every style row back into the current Style.
        DrawActivity edit = openEdit(openPreview(AppStart.close(draw)));
        Style loaded = edit.getDrawingView().getStyle();
        assertTrue(loaded.isErased());
        assertEquals(Color.RED, loaded.getColor());
        assertEquals(6f, ((BlurEffect) loaded.getMaskFilter()).getRadius(), 0f);
        assertArrayEquals(new float[]{10f, 5f}, ((DashEffect) loaded.getPathEffect()).getIntervals(), 0f);
    }

    /** Edit mode: back with no change closes at once; discarding changes keeps the saved drawing. */
    @Test
    public void editLeftUnchangedOrDiscardedKeepsTheSavedDrawing() throws Exception {
        Activity home = AppStart.launch();
        DrawActivity draw = User.newDrawing(home);
        User.stroke(draw, 50, 50, 100, 85, 150, 120);
        User.tapToolbar(draw, R.string.save);
        saveFromDialog(draw);
        String id = draw.getProjectId();
        // The data text plus the row's date form one snapshot that neither leaving unchanged nor
        // discarding may alter.
        String saved = text(new File(StorageHelper.getProjectDir(id), "data")) + row(draw, "date", id);
        Activity preview = openPreview(AppStart.close(draw));

        DrawActivity edit = openEdit(preview);
        // The latest dialog before back; had back on an unchanged edit shown a dialog, the latest
        // would differ.
        Dialog before = ShadowDialog.getLatestDialog();
        edit.onBackPressed();
        assertTrue(edit.isFinishing());
        assertEquals(before, ShadowDialog.getLatestDialog());
        preview = AppStart.close(edit);

        edit = openEdit(preview);
        User.stroke(edit, 200, 300, 225, 325, 250, 350);
        // After a new stroke, delete in edit mode asks to delete the changes rather than the
        // picture.
        User.tapToolbar(edit, R.string.delete);
        assertTrue(AppStart.texts(dialog().findViewById(android.R.id.content))
                .contains(edit.getString(R.string.are_you_sure_you_want_to_delete_changes)));
        click(R.id.button_positive);
        assertTrue(edit.isFinishing());
        AppStart.close(edit);
        assertEquals(saved, text(new File(StorageHelper.getProjectDir(id), "data")) + row(edit, "date", id));
    }

    /**
     * A picture background of a saved drawing stays its own through a recreation and a new save,
     * although the temp background still holds an earlier import.
     */
    @Test
    public void editKeepsThePicturesOwnBackgroundThroughRestoreAndSave() throws Exception {
        // The project is built by hand on disk and in the database: an image-type project file,
        // empty data, its own green background and preview, and a blue temp background that must
        // not be used.
        String id = "picture-project";
        File dir = StorageHelper.getProjectDir(id);
        dir.mkdirs();
        Files.write(new File(dir, "project").toPath(), "{\"background_type\":\"bg_type_image\"}".getBytes());
        Files.write(new File(dir, "data").toPath(), "[]".getBytes());
        byte[] own = png(new File(dir, "background"), Color.GREEN);
        png(StorageHelper.getProjectPreviewFile(id), Color.GREEN);
        png(StorageHelper.getProjectTempBackgroundFile(), Color.BLUE);
        Database database = Database.getInstance(RuntimeEnvironment.getApplication());
        database.insertProjects(id, "Meadow", 1000L, Database.MAIN_FOLDER, 1);
        // preview_saved is set to 1, as after a finished save.
        database.updateProjectField("preview_saved", 1, id);

        DrawActivity edit = openEdit(openPreview(AppStart.launch()));
        // Pixel (5, 5) of the loaded background is green, from the project's own file, not blue
        // from the temp file.
        assertEquals(Color.GREEN, background(edit));
        User.stroke(edit, 50, 50, 100, 85, 150, 120);
        DrawActivity again = (DrawActivity) AppStart.recreate(edit);
        // After recreation the background loads asynchronously, so the test waits for the field to
        // be set again.
        AppStart.waitFor(() -> ReflectionHelpers.getField(again.getDrawingView(), "mBackgroundBitmap") != null);
        assertEquals(Color.GREEN, background(again));
        User.tapToolbar(again, R.string.save);
        saveFromDialog(again);

        assertTrue(text(new File(dir, "project")).contains("bg_type_image"));
        // Saving leaves the background file identical, byte for byte.
        assertArrayEquals(own, Files.readAllBytes(new File(dir, "background").toPath()));
        // Empty data plus one stroke gives one style-and-stroke group.
        assertEquals(Arrays.asList("2", "3", "1"), kinds(data(id)));
    }

    // ---------------------------------------------------------------- host helpers

    private static View gridItem(Activity home) {
        // The first grid item; each test that uses it has a single project.
        return ((ViewGroup) home.findViewById(R.id.gridview)).getChildAt(0);
    }

    private static Activity openPreview(Activity home) {
        // Clicking the item's image opens the preview, and AppStart.open returns the activity
        // started from home.
        gridItem(home).findViewById(R.id.imageView).performClick();
        return AppStart.open(home);
    }

    private static DrawActivity openEdit(Activity preview) throws Exception {
        preview.findViewById(R.id.edit).performClick();
        DrawActivity edit = (DrawActivity) AppStart.open(preview);
        // The load has finished once hasChanges turns false, and callers read strokes and style
        // right after.
        AppStart.waitFor(() -> !edit.getDrawingView().hasChanges());
        return edit;
    }

    private static Dialog dialog() {
        // Fails unless the most recent dialog is still showing, so a dialog that was already
        // closed is never used.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void click(int button) {
        dialog().findViewById(button).performClick();
        // Settling lets the work that follows the click run before the caller goes on.
        AppStart.settle();
    }

    /**
     * Presses the shown save dialog's SAVE, waits for the screen to finish and for the service's
     * preview, and returns the save task.
     */
    private static Object saveFromDialog(DrawActivity draw) throws Exception {
        click(R.id.button_positive);
        // Both conditions are needed: the screen finishing, and the service marking the preview
        // saved in the row.
        AppStart.waitFor(() -> draw.isFinishing() && "1".equals(row(draw, "preview_saved", draw.getProjectId())));
        AppStart.settle();
        // Read after settling; saveNewDrawingStoresItsFilesAndRowAndHomeListsIt uses it to reach
        // the SaveService.
        return ReflectionHelpers.getField(draw.getDialogsHelper(), "mCurrentProjectSaveTask");
    }

    /** The colour of the drawing's strokes at a point, through the view's own drawing cache. */
    private static int pixel(DrawActivity draw, int x, int y) {
        // A fresh bitmap the size of the view; RasterCanvas writes the cache's strokes into it, so
        // points on a stroke read as its colour.
        Bitmap bitmap = Bitmap.createBitmap(draw.getDrawingView().getWidth(), draw.getDrawingView().getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);
        draw.getDrawingView().getDrawingCache(canvas, false);
        return bitmap.getPixel(x, y);
    }

    private static Bitmap thumbnail(String projectId) {
        // The portrait entry from the disk cache, or null when none is stored.
        return DiskCache.getInstance().getEntry(projectId, Configuration.ORIENTATION_PORTRAIT, null);
    }

    private static int background(DrawActivity draw) {
        BitmapWrapper wrapper = ReflectionHelpers.getField(draw.getDrawingView(), "mBackgroundBitmap");
        // One pixel is enough, since the test backgrounds are filled with a single colour.
        return wrapper.getBitmap().getPixel(5, 5);
    }

    private static byte[] png(File file, int color) throws Exception {
        // 320 by 470 pixels in one colour; the PNG bytes are returned so that a test can compare
        // the file later.
        Bitmap bitmap = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Files.readAllBytes(file.toPath());
    }

    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static String[] data(String projectId) throws Exception {
        // Parses the data file as a JSON array of strings, one per row.
        return new Gson().fromJson(text(new File(StorageHelper.getProjectDir(projectId), "data")), String[].class);
    }

    /** The row type of each data entry: 1 a stroke, 2 to 6 its style. */
    private static java.util.List<String> kinds(String[] data) {
        String[] kinds = new String[data.length];
        for (int i = 0; i < data.length; i++) {
            // The type is the first character, so types must be single digits, and an empty entry
            // would throw.
            kinds[i] = data[i].substring(0, 1);
        }
        return Arrays.asList(kinds);
    }

    /** The project row's columns, joined by "|". */
    private static String row(Activity activity, String columns, String projectId) {
        // The columns are pasted into the SQL as given; the project id goes in as a bound
        // argument.
        try (Cursor c = Database.getInstance(activity).get().rawQuery(
                "SELECT " + columns + " FROM table_projects WHERE project_id = ?", new String[]{projectId})) {
            // Fails if no row has this project id.
            assertTrue(c.moveToFirst());
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) {
                // A NULL column is appended as the text "null".
                row.append(i > 0 ? "|" : "").append(c.getString(i));
            }
            return row.toString();
        }
    }
}
