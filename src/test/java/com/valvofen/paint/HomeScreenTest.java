/*
 * Drives the home screen under Robolectric and checks its folder drawer, project grid, sort and
 * options menus, project popup, create button and ad placement through the same views and clicks a
 * user would use. Each test seeds the shared Database and project directories through project and
 * preview, launches the screen with AppStart, then acts through small helpers. The helpers click,
 * long-press or pick list items and call AppStart.settle so that posted work has run before the
 * checks. Values that appear only after background work are read through eventually, which polls
 * until the expected value shows. setUp calls AppStart.reset, StorageHelper.checkFileSystem and
 * Database.getInstance, in that order, before every test.
 */
package com.valvofen.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.ralrevex.fingerpaintfree.R;
import com.valvofen.paint.appcomponents.DrawActivity;
import com.valvofen.paint.appcomponents.PreviewActivity;
import com.valvofen.paint.appcomponents.SaveService;
import com.valvofen.paint.database.Database;
import com.valvofen.paint.fileutils.StorageHelper;
import com.valvofen.paint.utils.BitmapUtils;
import com.valvofen.paint.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;

/** The home screen's jobs, each reached from the launcher as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * Tests and helpers write and read projects and folders straight through this handle, beside
     * the UI, to seed state and to confirm what the screen changed.
     */
    private Database mDatabase;

    @Before
    public void setUp() {
        // Runs before each test, and the storage check comes before project(), which creates
        // directories under StorageHelper's paths.
        AppStart.reset();
        StorageHelper.checkFileSystem();
        mDatabase = Database.getInstance(RuntimeEnvironment.getApplication());
    }

    /** A project saved in the folder, with its title in lower case as id, and a preview file when asked. */
    private void project(String title, long date, int folder, boolean preview) throws Exception {
        // The id is the lower-cased title, so later lookups use "dog" for "Dog". The trailing 1 is
        // passed unchanged for every project.
        mDatabase.insertProjects(title.toLowerCase(), title, date, folder, 1);
        // The directory exists so that delete tests can check its removal afterwards.
        StorageHelper.getProjectDir(title.toLowerCase()).mkdirs();
        // Without a preview the grid item has no drawable, and the first test relies on this for
        // Emu.
        if (preview) {
            preview(title.toLowerCase());
        }
    }

    private static void preview(String id) throws Exception {
        // A blank 40 by 30 ARGB bitmap is enough, because tests check only that a drawable is
        // present, not its pixels.
        BitmapUtils.saveBitmapToFile(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), StorageHelper.getProjectPreviewFile(id));
    }

    /**
     * Reads only the grid's laid-out child views, so the list follows display order and covers
     * what is on screen.
     */
    private static List<String> titles(Activity home) {
        GridView grid = (GridView) home.findViewById(R.id.gridview);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static String title(Activity home) {
        // String.valueOf turns a null title into the text "null" instead of throwing, so a missing
        // title fails the comparison.
        return String.valueOf(((AppCompatActivity) home).getSupportActionBar().getTitle());
    }

    private static Menu options(Activity home) {
        // Options items are looked up on the Toolbar's menu, both by menu() and by the sort and
        // orientation checks.
        return ((android.support.v7.widget.Toolbar) home.findViewById(R.id.toolbar)).getMenu();
    }

    private static void menu(Activity home, int id) {
        // Runs the item as if it were selected. The settle that follows lets any dialog or work it
        // starts be in place before the caller looks for it.
        options(home).performIdentifierAction(id, 0);
        AppStart.settle();
    }

    private static void button(int id) {
        // Always targets the latest dialog, so callers open the dialog they mean right before
        // calling this.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        AppStart.settle();
    }

    private static void pick(ListView list, int position) {
        // Passes the row view, its position and the adapter id together as a real click would. The
        // position must be a laid-out child, or getChildAt returns null.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        AppStart.settle();
    }

    /**
     * Depth-first search that returns the first ListView in the tree, or null when there is none.
     * It reaches lists inside dialogs and popups whose views have no known id.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // The instanceof check in the loop condition ends the loop at once for views that are not
        // groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** Long-presses the drawer's folder row and returns the context menu's list. */
    private static ListView folderMenu(Activity home, int row) {
        ((ListView) home.findViewById(R.id.listview)).getChildAt(row).performLongClick();
        // The long-press opens a context-menu dialog. After settling it is the latest dialog, and
        // its list is found inside the decor view.
        AppStart.settle();
        return listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** Taps the options button of the grid item and returns the popup's list. */
    private static ListView projectPopup(Activity home, int item) {
        ((GridView) home.findViewById(R.id.gridview)).getChildAt(item).findViewById(R.id.options).performClick();
        AppStart.settle();
        // The popup is not a Dialog, so it is found as the last view added to the window manager.
        // This relies on the popup being the newest window.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(home.getWindowManager())).getViews();
        return listIn(windows.get(windows.size() - 1));
    }

    /**
     * Reads the adapter rather than child views, so rows off screen are included. Each entry's
     * toString is compared against the shown labels.
     */
    private static List<String> items(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return titles;
    }

    /** Waits for the app's background work to show the expected value, then compares. */
    private static <T> void eventually(T expected, Callable<T> actual) throws Exception {
        // waitFor's condition calls expected.equals, so expected must not be null. If waitFor
        // gives up with an AssertionError, assertEquals repeats the check so the failure reports
        // both values.
        try {
            AppStart.waitFor(() -> expected.equals(actual.call()));
        } catch (AssertionError timedOut) {
            assertEquals(expected, actual.call());
        }
    }

    private static boolean thumbnail(GridView grid, int item) {
        // True once the ImageView holds a drawable. Items without a preview stay null.
        return ((ImageView) grid.getChildAt(item).findViewById(R.id.imageView)).getDrawable() != null;
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by the given time and runs everything that falls due,
        // which lets animation and delay periods pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void tap(View view) {
        // Both events share one down time, and the up event is stamped 50 ms later at the same
        // point, 5,5 inside the view, so the view receives a short touch rather than a
        // performClick.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    private static int drawnCircles(View view) {
        // Draws into a fresh bitmap the size of the view. The legacy canvas shadow records
        // drawCircle paints, so the count shows whether the create button's circle was drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowLegacyCanvas shadow = Shadow.extract(canvas);
        return shadow.getCirclePaintHistoryCount();
    }

    @Test
    public void gridShowsTheOpenedFoldersProjectsAndRefreshesWhenAPreviewIsSaved() throws Exception {
        // GregorianCalendar months count from zero, so month 2 appears as 03 in the grid text. Cat
        // and Emu go in folder 1 and Dog in the new folder 2.
        project("Cat", new GregorianCalendar(2001, 2, 3, 14, 5).getTimeInMillis(), 1, true);
        project("Emu", new GregorianCalendar(2001, 2, 4, 9, 30).getTimeInMillis(), 1, false);
        mDatabase.createNewFolder("Two");
        project("Dog", 5000, 2, true);

        Activity home = AppStart.launch();
        GridView grid = (GridView) home.findViewById(R.id.gridview);

        // Newest first, so Emu's later time puts it at index 0. Dog is in folder 2 and is left
        // out.
        eventually("Emu | 4.03.2001 09:30 | Cat | 3.03.2001 14:05", () -> AppStart.texts(grid));
        // Index 1 is Cat, which has a preview, while Emu at index 0 has none yet.
        eventually(true, () -> thumbnail(grid, 1));
        assertFalse(thumbnail(grid, 0));
        assertEquals(View.GONE, home.findViewById(R.id.empty_view).getVisibility());

        // SaveService writes Emu's preview, then broadcasts it.
        preview("emu");
        // The broadcast carries only the project id, so the grid has to reload Emu's thumbnail
        // from the preview written just above.
        home.sendBroadcast(new Intent(SaveService.PREVIEW_SAVED).putExtra(SaveService.PROJECT_ID, "emu"));

        eventually(true, () -> thumbnail(grid, 0));
    }

    @Test
    public void tappingAFolderInTheDrawerOpensItAndAnEmptyFolderShowsTheEmptyView() throws Exception {
        mDatabase.createNewFolder("Two");
        mDatabase.createNewFolder("Three");
        project("Cat", 1000, 1, true);
        project("Dog", 2000, 2, true);
        Activity home = AppStart.launch();
        ListView folders = (ListView) home.findViewById(R.id.listview);
        // Each folder name is followed by its project count, and Three, with no projects, shows no
        // count.
        eventually("My pictures | 1 | Two | 1 | Three", () -> AppStart.texts(folders));
        eventually(Arrays.asList("Cat"), () -> titles(home));

        // Position 1 is folder Two, whose database id is 2, as the stored preference then shows.
        pick(folders, 1);

        eventually(Arrays.asList("Dog"), () -> titles(home));
        assertEquals("Two", title(home));
        assertEquals(2, Preferences.getInstance(home).getOpenedFolder());
        // The opened folder's row is bold and the others stay default, checked by identity against
        // the shared Typeface constants.
        assertSame(Typeface.DEFAULT_BOLD, ((TextView) folders.getChildAt(1).findViewById(R.id.textview)).getTypeface());
        assertSame(Typeface.DEFAULT, ((TextView) folders.getChildAt(0).findViewById(R.id.textview)).getTypeface());

        pick(folders, 2);

        eventually("Three", () -> title(home));
        // Folder Three has no projects, so the grid adapter is empty and the empty view is shown
        // instead.
        assertEquals(0, ((GridView) home.findViewById(R.id.gridview)).getCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void aFolderIsCreatedFromTheDrawerAndAnEmptyNameOnlyShowsAToast() throws Exception {
        Activity home = AppStart.launch();
        EditText name = (EditText) home.findViewById(R.id.edittext);
        ListView folders = (ListView) home.findViewById(R.id.listview);

        // The keyboard's Done action and the create button are two routes to the same creation,
        // and both names must appear.
        name.setText("Trips");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppStart.settle();
        name.setText("Zoo");
        home.findViewById(R.id.create_folder).performClick();

        eventually("My pictures | Trips | Zoo", () -> AppStart.texts(folders));
        // The field is cleared after a successful create, so the attempts below submit an empty
        // name.
        assertEquals(0, name.length());

        // Both routes with an empty name only show a toast. Two toasts and three folder rows, the
        // main folder plus Trips and Zoo, show that nothing was inserted.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        home.findViewById(R.id.create_folder).performClick();
        AppStart.settle();

        assertEquals(home.getString(R.string.folder_name_must_contain_at_least_one_character), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(3, DatabaseUtils.queryNumEntries(mDatabase.get(), "table_folders"));
    }

    @Test
    public void renamingAFolderChangesTheTitleOnlyForTheOpenedOneAndTheMainFolderHasNoRename() throws Exception {
        mDatabase.createNewFolder("Two");
        Activity home = AppStart.launch();
        ListView folders = (ListView) home.findViewById(R.id.listview);
        eventually("My pictures | Two", () -> AppStart.texts(folders));

        // The main folder in row 0 offers only Delete, while other folders add Rename at index 1.
        assertEquals(Arrays.asList("Delete"), items(folderMenu(home, 0)));
        ShadowDialog.getLatestDialog().dismiss();
        ListView menu = folderMenu(home, 1);
        assertEquals(Arrays.asList("Delete", "Rename"), items(menu));
        pick(menu, 1);
        EditText name = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edittext);
        // The rename dialog opens filled with the current name.
        assertEquals("Two", name.getText().toString());
        name.setText("Art");
        button(R.id.button_positive);

        eventually("My pictures | Art", () -> AppStart.texts(folders));
        assertEquals("Art", mDatabase.getFolderName(2));
        // Folder Two was not the opened folder, so the toolbar still shows My pictures.
        assertEquals("My pictures", title(home));

        pick(folders, 1);
        eventually("Art", () -> title(home));
        pick(folderMenu(home, 1), 1);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edittext)).setText("Sketches");
        button(R.id.button_positive);

        // Once Art is opened, renaming it changes the toolbar title straight away, with no wait.
        assertEquals("Sketches", title(home));
    }

    @Test
    public void deletingAFolderRemovesItsProjectsAndFallsBackToTheMainFolderWhenItWasOpened() throws Exception {
        mDatabase.createNewFolder("Two");
        mDatabase.createNewFolder("Three");
        project("Cat", 1000, 1, true);
        project("Dog", 2000, 2, true);
        project("Emu", 3000, 3, true);
        Activity home = AppStart.launch();
        ListView folders = (ListView) home.findViewById(R.id.listview);
        // Row 1 is Two and row 2 is Three. Opening Three makes it the opened folder that gets
        // deleted last.
        eventually("My pictures | 1 | Two | 1 | Three | 1", () -> AppStart.texts(folders));
        pick(folders, 2);
        eventually(Arrays.asList("Emu"), () -> titles(home));

        // The first attempt is cancelled with the negative button, and the folder name stays in
        // the database.
        pick(folderMenu(home, 1), 0);
        button(R.id.button_negative);
        assertEquals("Two", mDatabase.getFolderName(2));

        pick(folderMenu(home, 1), 0);
        button(R.id.button_positive);

        eventually("My pictures | 1 | Three | 1", () -> AppStart.texts(folders));
        // After deletion getFolderName returns an empty string and projectIdToRowId returns -1,
        // and the project's directory is removed as well.
        assertEquals("", mDatabase.getFolderName(2));
        assertEquals(-1, mDatabase.projectIdToRowId("dog"));
        assertFalse(StorageHelper.getProjectDir("dog").exists());
        // Deleting a folder that is not opened leaves the opened one, Three, in place.
        assertEquals("Three", title(home));

        // Three has moved up to row 1, so the same row now deletes the opened folder, and the
        // screen falls back to folder 1.
        pick(folderMenu(home, 1), 0);
        button(R.id.button_positive);

        eventually(Arrays.asList("Cat"), () -> titles(home));
        assertEquals("My pictures", title(home));
        assertEquals(1, Preferences.getInstance(home).getOpenedFolder());
        assertEquals(-1, mDatabase.projectIdToRowId("emu"));
        assertFalse(StorageHelper.getProjectDir("emu").exists());
    }

    @Test
    public void deleteAllPicturesEmptiesTheOpenedFolderAndKeepsIt() throws Exception {
        mDatabase.createNewFolder("Two");
        project("Cat", 1000, 1, true);
        project("Dog", 2000, 2, true);
        project("Emu", 3000, 2, true);
        Activity home = AppStart.launch();
        ListView folders = (ListView) home.findViewById(R.id.listview);
        eventually("My pictures | 1 | Two | 2", () -> AppStart.texts(folders));
        pick(folders, 1);
        eventually(Arrays.asList("Emu", "Dog"), () -> titles(home));

        // Delete all acts only on the opened folder Two. Cat in folder 1 keeps its row and
        // directory.
        menu(home, R.id.delete_all_pictures);
        button(R.id.button_positive);

        // Two stays in the drawer but shows no count once it is empty.
        eventually("My pictures | 1 | Two", () -> AppStart.texts(folders));
        eventually(0, () -> ((GridView) home.findViewById(R.id.gridview)).getCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.empty_view).getVisibility());
        assertEquals(-1, mDatabase.projectIdToRowId("dog"));
        assertFalse(StorageHelper.getProjectDir("emu").exists());
        assertTrue(StorageHelper.getProjectDir("cat").exists());
    }

    @Test
    public void eachSortItemReordersTheGridAndIsCheckedAsStored() throws Exception {
        project("Bee", 3000, 1, true);
        project("Ant", 1000, 1, true);
        project("Cow", 2000, 1, true);
        Activity home = AppStart.launch();
        // Unset, the order is newest first.
        eventually(Arrays.asList("Bee", "Cow", "Ant"), () -> titles(home));
        // With nothing stored yet, the reverse-date item is checked, and its title says newest
        // first.
        assertTrue(options(home).findItem(R.id.byDateReverse).isChecked());
        assertTrue(options(home).findItem(R.id.byDateReverse).getTitle().toString().contains("newest first"));
        assertTrue(options(home).findItem(R.id.byDate).getTitle().toString().contains("oldest first"));

        // The three arrays run in parallel: each menu item, the order mode it must store, and the
        // titles expected after it. With dates Ant 1000, Cow 2000 and Bee 3000, byDate gives Ant,
        // Cow, Bee.
        int[] items = {R.id.byDate, R.id.byName, R.id.byNameReverse, R.id.byDateReverse};
        int[] modes = {0, 2, 3, 1};
        String[][] orders = {{"Ant", "Cow", "Bee"}, {"Ant", "Bee", "Cow"}, {"Cow", "Bee", "Ant"}, {"Bee", "Cow", "Ant"}};
        // Each step changes the shown order from the step before, so a sort item that had no
        // effect would fail here. The last item returns to the starting order.
        for (int i = 0; i < items.length; i++) {
            menu(home, items[i]);
            eventually(Arrays.asList(orders[i]), () -> titles(home));
            assertTrue(options(home).findItem(items[i]).isChecked());
            assertEquals(modes[i], Preferences.getInstance(home).getOrderMode());
        }
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onATabletTheChosenCanvasOrientationGoesToTheNewDrawing() {
        // The sw600dp qualifier gives a tablet configuration, where the canvas orientation item
        // exists. On a phone the create-button test below finds it null.
        Activity home = AppStart.launch();

        menu(home, R.id.canvas_orientation);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.item_lanscape).performClick();
        AppStart.settle();

        assertFalse(dialog.isShowing());
        // Picking landscape closes the dialog and stores 0, which is then sent as the new
        // drawing's orientation extra.
        assertEquals(0, Preferences.getInstance(home).getCanvasOrientation());

        // Waits run in looper time: 500 ms before the tap so the button is ready, and 1000 ms
        // after so the delayed start has happened.
        idle(500);
        tap(home.findViewById(R.id.create));
        idle(1000);
        Intent draw = shadowOf(home).getNextStartedActivity();
        assertEquals(0L, draw.getLongExtra(DrawActivity.PROJECT_ORIENTATION, -1));
    }

    @Test
    public void theProjectPopupDeletesSharesAndOpensInTheGallery() throws Exception {
        project("Cat", 1000, 1, true);
        project("Dog", 2000, 1, true);
        Activity home = AppStart.launch();
        eventually(Arrays.asList("Dog", "Cat"), () -> titles(home));

        // Grid index 1 is Cat, the older project.
        ListView popup = projectPopup(home, 1);
        assertEquals(Arrays.asList("Delete", "Share", "Open in gallery"), items(popup));
        pick(popup, 1);
        // The chooser is not started at once, so the test waits until an intent appears.
        eventually(true, () -> shadowOf(home).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        // The shared copy is named after the title rather than the lower-case id and sits in the
        // shared directory. The chooser wraps an intent whose stream points to that copy.
        File shared = new File(StorageHelper.getSharedDir(), "Cat_preview.png");
        assertTrue(shared.exists());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Uri.fromFile(shared), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));

        // Open in gallery views the project's own preview with an image type, not the shared copy.
        pick(projectPopup(home, 1), 2);
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(StorageHelper.getProjectPreviewFile("cat")), view.getData());
        assertEquals("image/*", view.getType());

        // Index 0 is Dog, and the popup's Delete removes its row and directory with no confirm
        // button pressed.
        pick(projectPopup(home, 0), 0);
        eventually(Arrays.asList("Cat"), () -> titles(home));
        assertEquals(-1, mDatabase.projectIdToRowId("dog"));
        assertFalse(StorageHelper.getProjectDir("dog").exists());
    }

    @Test
    public void tappingAProjectOpensThePreviewWithTheRowsId() throws Exception {
        project("Ant", 1000, 1, true);
        project("Bee", 2000, 1, true);
        project("Cow", 3000, 1, true);
        Activity home = AppStart.launch();
        GridView grid = (GridView) home.findViewById(R.id.gridview);
        eventually(Arrays.asList("Cow", "Bee", "Ant"), () -> titles(home));

        // A tap on the image and a click on the grid item both open the preview. Each passes the
        // project's database row id as the _id extra.
        grid.getChildAt(0).findViewById(R.id.imageView).performClick();
        Intent preview = shadowOf(home).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(mDatabase.projectIdToRowId("cow"), preview.getIntExtra("_id", -1));

        grid.performItemClick(grid.getChildAt(2), 2, grid.getItemIdAtPosition(2));
        assertEquals(mDatabase.projectIdToRowId("ant"), shadowOf(home).getNextStartedActivity().getIntExtra("_id", -1));
    }

    @Test
    public void theCreateButtonRunsTheCircleThenStartsANewDrawingAndIsEnabledWhenItReturns() {
        Activity home = AppStart.launch();
        View create = home.findViewById(R.id.create);
        View container = home.findViewById(R.id.main_container);
        // After 500 ms the create button is visible. The phone configuration has no canvas
        // orientation item.
        idle(500);
        assertEquals(View.VISIBLE, create.getVisibility());
        assertNull(options(home).findItem(R.id.canvas_orientation));

        // Tapping starts the circle, and 100 ms later one circle is drawn on the container.
        tap(create);
        idle(100);
        assertEquals(1, drawnCircles(container));
        // While the circle runs, back and a second tap are ignored: the activity keeps running and
        // nothing has started yet.
        home.onBackPressed();
        tap(create);
        assertFalse(home.isFinishing());
        assertNull(shadowOf(home).peekNextStartedActivity());

        // After the full second the draw screen starts in create mode with orientation 1, the
        // value when none was chosen, and the create button stays disabled.
        idle(1000);
        Intent intent = shadowOf(home).peekNextStartedActivity();
        assertEquals(DrawActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(DrawActivity.MODE_CREATE_NEW, intent.getIntExtra(DrawActivity.MODE, -1));
        assertEquals(1L, intent.getLongExtra(DrawActivity.PROJECT_ORIENTATION, -1));
        assertFalse(create.isEnabled());

        // After AppStart.open no started intent remains. Leaving with back and the dialog's
        // negative button returns to the home screen.
        Activity draw = AppStart.open(home);
        assertNull(shadowOf(home).peekNextStartedActivity());
        draw.onBackPressed();
        button(R.id.button_negative);
        AppStart.close(draw);

        // On return the button is enabled again and no circle is drawn, and back now finishes the
        // home screen.
        assertTrue(create.isEnabled());
        assertEquals(0, drawnCircles(container));
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void rateAndMoreAppsOpenTheMarketAndAMissingMarketIsCaught() {
        Activity home = AppStart.launch();

        menu(home, R.id.rate);
        button(R.id.button_positive);
        Intent rate = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The rate dialog's positive button opens this app's market page.
        assertEquals("market://details?id=com.ralrevex.fingerpaintfree", rate.getDataString());

        menu(home, R.id.more_apps);
        Intent more = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertTrue(more.getDataString().startsWith("market://search?q=pub:"));

        // checkActivities(true) makes startActivity throw when no activity resolves the intent, as
        // on a device without a market app. The screen must catch this and stay open with nothing
        // started.
        shadowOf(home.getApplication()).checkActivities(true);
        menu(home, R.id.rate);
        button(R.id.button_positive);
        menu(home, R.id.more_apps);

        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(home.isFinishing());
    }

    @Test
    public void theAdViewIsAttachedAtIndexTwoOnceTheNetworkIsConnected() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected network info is kept so it can be restored after launching offline.
        android.net.NetworkInfo connected = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        Activity home = AppStart.launch();
        ViewGroup container = (ViewGroup) home.findViewById(R.id.main_container);
        // Offline, the container holds two children and no ad.
        assertEquals(2, container.getChildCount());

        shadowOf(manager).setActiveNetworkInfo(connected);
        // The connectivity broadcast leads the screen to insert the AdView at index 2.
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppStart.settle();

        assertTrue(container.getChildAt(2) instanceof AdView);
        // The ad is also present at index 2 after the activity is recreated while online.
        container = (ViewGroup) AppStart.recreate(home).findViewById(R.id.main_container);
        assertTrue(container.getChildAt(2) instanceof AdView);
    }
}
