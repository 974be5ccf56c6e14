/*
 * Robolectric tests of the project preview screen: each seeds projects straight into the Database
 * and project directories, launches the home screen and taps a grid item to open the preview.
 * Helpers drive the screen through menu clicks, dialogs and raw touch events, and read private
 * view fields by reflection to see the shown bitmap and zoom matrix. mHome is set only by
 * openPreview, so gridTexts and cachedThumbnail must run after it; they check what the home grid
 * shows once the preview has closed. Project fields select the cases: version 1 hides editing,
 * preview_saved 0 makes the screen wait for SaveService, and a missing preview file shows the
 * can't-find message.
 */
package com.valvofen.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralrevex.fingerpaintfree.R;
import com.valvofen.paint.adapters.GridViewAdapter;
import com.valvofen.paint.appcomponents.DrawActivity;
import com.valvofen.paint.appcomponents.SaveService;
import com.valvofen.paint.database.Database;
import com.valvofen.paint.fileutils.StorageHelper;
import com.valvofen.paint.utils.BitmapUtils;
import com.valvofen.paint.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

/** The preview screen, opened from the home grid: view, rename, delete, share, gallery, edit. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

    /**
     * Opened in setUp on the application context and used by project() and the assertions on
     * deletion.
     */
    private Database mDb;
    /**
     * The home screen started by openPreview; null until then.
     */
    private Activity mHome;

    @Before
    public void setUp() {
        // AppStart.reset runs before the storage check and before the database is opened.
        AppStart.reset();
        StorageHelper.checkFileSystem();
        mDb = Database.getInstance(RuntimeEnvironment.getApplication());
    }

    /** A project of the main folder titled by its id, with a red 40x30 preview file if asked. */
    private void project(String id, long version, long previewSaved, boolean withFile) throws Exception {
        // The id doubles as the title, so openPreview can find the item by id; the final 2 is what
        // the edit test gets back as the orientation extra.
        mDb.insertProjects(id, id, 1500000000000L, Database.MAIN_FOLDER, 2);
        int row = mDb.projectIdToRowId(id);
        // project_version 1 makes the screen hide editing; preview_saved 0 makes it wait for
        // SaveService.
        mDb.updateProjectField("project_version", version, row);
        mDb.updateProjectField("preview_saved", previewSaved, row);
        if (withFile) {
            // The directory is created first so the preview file can be written into it.
            StorageHelper.getProjectDir(id).mkdirs();
            BitmapUtils.saveBitmapToFile(bitmap(0xffff0000), StorageHelper.getProjectPreviewFile(id));
        }
    }

    private static Bitmap bitmap(int color) {
        // 40x30 and fully filled, so any pixel, such as the centre (20,15), reads back the colour.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Starts the app and taps the grid item of the project titled so. */
    private Activity openPreview(String title) {
        mHome = AppStart.launch();
        AdapterView<?> grid = (AdapterView<?>) mHome.findViewById(R.id.gridview);
        // Only children currently laid out are scanned, matched by their texts starting with the
        // title and " | "; each match is clicked.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (AppStart.texts(grid.getChildAt(i)).startsWith(title + " | ")) {
                grid.getChildAt(i).findViewById(R.id.imageView).performClick();
            }
        }
        // AppStart.open is handed the home screen and yields the preview the click started.
        return AppStart.open(mHome);
    }

    private String gridTexts() {
        AdapterView<?> grid = (AdapterView<?>) mHome.findViewById(R.id.gridview);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Each item's texts are bracketed, so "[dog | " at the start pins the first item and a
            // regex can demand exactly one item.
            texts.append('[').append(AppStart.texts(grid.getChildAt(i))).append(']');
        }
        return texts.toString();
    }

    private BitmapDrawable cachedThumbnail(String id) {
        AdapterView<?> grid = (AdapterView<?>) mHome.findViewById(R.id.gridview);
        // The adapter's memory cache is keyed by project id; a different object after the preview
        // closes means the thumbnail was replaced.
        return ((GridViewAdapter) grid.getAdapter()).getMemoryCache().getEntry(id);
    }

    private static Bitmap shownBitmap(Activity preview) {
        // mBitmap is private to the picture view; null means no picture is shown yet.
        return ReflectionHelpers.getField(preview.findViewById(R.id.bitmapview), "mBitmap");
    }

    private static CharSequence title(Activity preview) {
        return ((AppCompatActivity) preview).getSupportActionBar().getTitle();
    }

    private static void menu(Activity screen, int itemId) {
        // The settle lets whatever the item starts, such as a dialog or a save, run before the
        // caller continues.
        shadowOf(screen).clickMenuItem(itemId);
        AppStart.settle();
    }

    private static void positive(Dialog dialog) {
        dialog.findViewById(R.id.button_positive).performClick();
        AppStart.settle();
    }

    private static void rename(Activity preview, String title) {
        menu(preview, R.id.rename);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittext)).setText(title);
        positive(dialog);
    }

    /** A finger down and up at the centre of the picture, then the double-tap timeout and the bars' animations pass. */
    private static void tap(Activity preview) {
        View view = preview.findViewById(R.id.bitmapview);
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart, sharing one down time, so the view sees a tap
        // without movement.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        AppStart.drawFrame(preview);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        AppStart.drawFrame(preview);
    }

    /** Two fingers 100 px apart spread to 300 px. */
    private static void pinchOut(View view) {
        long t = SystemClock.uptimeMillis();
        // Two finger pointers with ids 0 and 1 keep those ids through the whole gesture.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        // The index bits in the pointer down and pointer up actions name pointer 1, the second
        // finger, as the one joining and leaving.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_UP};
        // Spans per step: the fingers start 100 px apart, widen over three moves, and hold 300 px
        // as the second lifts.
        int[] spans = {100, 100, 150, 220, 300, 300, 300};
        for (int step = 0; step < actions.length; step++) {
            // The first and last events carry one pointer, as a lone finger goes down and comes
            // up; the rest carry two.
            int count = step == 0 || step == actions.length - 1 ? 1 : 2;
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
            for (int i = 0; i < count; i++) {
                coords[i] = new MotionEvent.PointerCoords();
                // Fingers sit symmetric about x = 160 on the line y = 200: a 100 px span puts them
                // at 110 and 210, a 300 px span at 10 and 310; the final up keeps only pointer 0,
                // at 10.
                coords[i].x = 160 + (i == 0 ? -1 : 1) * spans[step] / 2f;
                coords[i].y = 200;
            }
            // Events are 20 ms apart from one down time, from a touchscreen source with unit
            // precision and no meta state, buttons or flags.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, actions[step], count, props, coords,
                    0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        }
        AppStart.settle();
    }

    @Test
    public void viewShowsTheProjectZoomsAndTapTogglesBothBars() throws Exception {
        project("sky", 2, 1, true);
        // Retitled after insertion, so the grid and preview show "Night sky" rather than the id.
        mDb.updateProjectField("title", "Night sky", mDb.projectIdToRowId("sky"));
        Activity preview = openPreview("Night sky");

        // at 320dp the top bar shows the whole title with its shadow, the date, share and the overflow menu
        AppStart.drawFrame(preview);
        // Drawing a frame first lays out the toolbar, so the ellipsis count, widths and visibility
        // below can be read.
        Toolbar toolbar = (Toolbar) preview.findViewById(R.id.toolbar);
        TextView title = Utils.getToolbarTextView(toolbar);
        assertEquals("Night sky", title.getText().toString());
        // Zero ellipsized characters on the first line means the full title fits.
        assertEquals(0, title.getLayout().getEllipsisCount(0));
        assertTrue(title.getShadowRadius() > 0);
        TextView date = (TextView) preview.findViewById(R.id.date);
        // The date must read a day, the month name and year, then hours and minutes.
        assertTrue(date.getText().toString().matches("\\d+ July 2017 \\d\\d:\\d\\d"));
        assertTrue(date.isShown() && date.getWidth() > 0 && date.getShadowRadius() > 0);
        assertTrue(toolbar.findViewById(R.id.share).isShown());
        // showOverflowMenu returns true once shown; its popup must list the remaining items in
        // this order.
        assertTrue(toolbar.showOverflowMenu());
        AppStart.settle();
        assertEquals("Rename | Open in gallery | Delete", AppStart.texts(User.popup().getContentView()));
        toolbar.hideOverflowMenu();
        Bitmap shown = shownBitmap(preview);
        assertEquals(40, shown.getWidth());
        // The shown bitmap is the red 40x30 file, checked at its centre.
        assertEquals(0xffff0000, shown.getPixel(20, 15));
        assertEquals(View.VISIBLE, preview.findViewById(R.id.edit).getVisibility());

        pinchOut(preview.findViewById(R.id.bitmapview));
        // mSupportMatrix holds the user's zoom; a horizontal scale above 1 after the pinch means
        // it zoomed in.
        Matrix zoom = ReflectionHelpers.getField(preview.findViewById(R.id.bitmapview), "mSupportMatrix");
        float[] values = new float[9];
        zoom.getValues(values);
        assertTrue("zoomed in: " + values[Matrix.MSCALE_X], values[Matrix.MSCALE_X] > 1f);

        // The first tap hides both bars, the second brings both back.
        tap(preview);
        assertEquals(View.GONE, preview.findViewById(R.id.toolbar_layout).getVisibility());
        assertEquals(View.GONE, preview.findViewById(R.id.bottom_bar).getVisibility());
        tap(preview);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.toolbar_layout).getVisibility());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.bottom_bar).getVisibility());
    }

    @Test
    public void versionOneProjectHasNoEditButton() throws Exception {
        project("old", 1, 1, true);
        Activity preview = openPreview("old");

        // For a version 1 project the bottom bar stays hidden, the edit button starts nothing, and
        // after two taps only the top bar returns.
        assertEquals(View.GONE, preview.findViewById(R.id.bottom_bar).getVisibility());
        preview.findViewById(R.id.edit).performClick();
        assertNull(shadowOf(preview).getNextStartedActivity());
        tap(preview);
        tap(preview);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.toolbar_layout).getVisibility());
        assertEquals(View.GONE, preview.findViewById(R.id.bottom_bar).getVisibility());
    }

    @Test
    public void missingPictureShowsCantFindAndOpensNothing() throws Exception {
        project("lost", 2, 1, false);
        Activity preview = openPreview("lost");

        // Without a preview file the message appears both as a toast and in the screen's text
        // view, and the share and gallery items start nothing.
        String cantFind = preview.getString(R.string.cant_find_picture);
        assertEquals(cantFind, ShadowToast.getTextOfLatestToast());
        assertEquals(cantFind, AppStart.texts(preview.findViewById(R.id.textview)));
        assertFalse(((AppCompatActivity) preview).getSupportActionBar().isShowing());
        assertEquals(View.GONE, preview.findViewById(R.id.bottom_bar).getVisibility());
        menu(preview, R.id.open_in_gallery);
        menu(preview, R.id.share);
        assertNull(shadowOf(preview).getNextStartedActivity());
    }

    @Test
    public void unsavedPreviewWaitsForSaveServiceAndALaterRenameStillReportsTheEdit() throws Exception {
        project("cat", 2, 0, true);
        Activity preview = openPreview("cat");
        // The home grid cached the thumbnail before the preview opened; it is compared by identity
        // at the end.
        BitmapDrawable oldThumbnail = cachedThumbnail("cat");
        assertNotNull(oldThumbnail);
        // preview_saved 0 makes the screen show a waiting dialog and no bitmap until the save
        // service delivers one.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        assertNull(shownBitmap(preview));

        // The service saves a blue preview for "cat"; the dialog then closes and the blue bitmap
        // is shown.
        Robolectric.setupService(SaveService.class).saveProjectPreview(bitmap(0xff0000ff), "cat");
        AppStart.waitFor(() -> !wait.isShowing());
        AppStart.settle();
        assertEquals(0xff0000ff, shownBitmap(preview).getPixel(20, 15));

        rename(preview, "dog");
        preview.onBackPressed();
        AppStart.close(preview);
        // After the rename and back, the grid lists dog first and cat's cached thumbnail is a new
        // object.
        assertTrue(gridTexts(), gridTexts().startsWith("[dog | "));
        assertNotSame(oldThumbnail, cachedThumbnail("cat"));
    }

    @Test
    public void cancellingTheWaitClosesThePreview() throws Exception {
        project("cat", 2, 0, true);
        Activity preview = openPreview("cat");

        // Cancelling the waiting dialog finishes the preview with RESULT_CANCELED.
        ShadowDialog.getLatestDialog().cancel();
        AppStart.settle();
        assertTrue(preview.isFinishing());
        AppStart.close(preview);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(preview).getResultCode());
    }

    @Test
    public void renameShowsTheTitleSurvivesRecreationAndReachesTheGrid() throws Exception {
        project("cat", 2, 1, true);
        Activity preview = openPreview("cat");

        menu(preview, R.id.rename);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The rename dialog starts with the current title; its negative button leaves the title
        // unchanged.
        assertEquals("cat", ((EditText) dialog.findViewById(R.id.edittext)).getText().toString());
        dialog.findViewById(R.id.button_negative).performClick();
        assertEquals("cat", title(preview));

        // An empty title is accepted and shown as empty.
        rename(preview, "");
        assertEquals("", title(preview).toString());
        rename(preview, "Tiger");
        assertEquals("Tiger", title(preview));

        // The title survives recreation of the screen.
        preview = AppStart.recreate(preview);
        assertEquals("Tiger", title(preview));
        ViewGroup toolbar = (ViewGroup) preview.findViewById(R.id.toolbar);
        // Every ImageButton that is a direct child of the toolbar is clicked to leave the screen,
        // after which the new title must head the grid.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        AppStart.close(preview);
        assertTrue(gridTexts(), gridTexts().startsWith("[Tiger | "));
    }

    @Test
    public void deleteRemovesTheProjectFromTheGrid() throws Exception {
        project("cat", 2, 1, true);
        // A second project lets the exact one-item regex show that only cat went.
        project("dog", 2, 1, true);
        Activity preview = openPreview("cat");

        menu(preview, R.id.delete);
        positive(ShadowDialog.getLatestDialog());
        assertTrue(preview.isFinishing());
        // Deletion is awaited until the database no longer finds the row, signalled by -1.
        AppStart.waitFor(() -> mDb.projectIdToRowId("cat") == -1);
        AppStart.close(preview);
        assertTrue(gridTexts(), gridTexts().matches("\\[dog \\| [^\\]]*\\]"));
        // The project directory is removed along with the row.
        assertFalse(StorageHelper.getProjectDir("cat").exists());
    }

    @Test
    public void shareSendsACopyAndGalleryViewsThePicture() throws Exception {
        project("cat", 2, 1, true);
        Activity preview = openPreview("cat");

        menu(preview, R.id.share);
        Intent chooser = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared copy is named by id plus _preview.png in the shared directory and must exist
        // when the chooser starts.
        File copy = new File(StorageHelper.getSharedDir(), "cat_preview.png");
        assertEquals(Uri.fromFile(copy), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(copy.exists());

        menu(preview, R.id.open_in_gallery);
        Intent view = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(StorageHelper.getProjectPreviewFile("cat")), view.getData());
        assertEquals("image/*", view.getType());
    }

    @Test
    public void editOpensTheDrawingScreenAndASavedEditEvictsTheThumbnail() throws Exception {
        project("cat", 2, 1, true);
        Activity preview = openPreview("cat");
        BitmapDrawable oldThumbnail = cachedThumbnail("cat");
        assertNotNull(oldThumbnail);

        preview.findViewById(R.id.edit).performClick();
        // Peeking leaves the intent queued, so AppStart.open can still start the drawing screen
        // from it.
        Intent edit = shadowOf(preview).peekNextStartedActivity();
        // The orientation 2 given to project() is passed on to the drawing screen.
        assertEquals(2L, edit.getLongExtra(DrawActivity.PROJECT_ORIENTATION, 0));
        DrawActivity draw = (DrawActivity) AppStart.open(preview);
        assertEquals(DrawActivity.MODE_EDIT, draw.getMode());
        assertEquals("cat", draw.getProjectId());

        // What the drawing screen does once its save is done.
        draw.setResult(Activity.RESULT_OK);
        draw.finish();
        AppStart.close(draw);
        // Finishing the drawing screen with RESULT_OK also finishes the preview, and the home
        // grid's thumbnail for cat is then a new object.
        assertTrue(preview.isFinishing());
        AppStart.close(preview);
        assertNotSame(oldThumbnail, cachedThumbnail("cat"));
    }
}
