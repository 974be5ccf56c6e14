/*
 * Drives the drawing screen's toolbar dialogs as a user would, and checks where each choice lands:
 * on the toolbar icon, in the drawing view and in the rows that the session cache writer stores.
 * setUp clears the app's singletons, launches the app and opens a new drawing, then draws one
 * frame so that views have sizes. Each test opens a dialog through openItem, taps inside it at
 * fractions of its views' sizes, closes it with close and draws with stroke. It then reads the
 * cache through cache or lastStyle, which first wait for the writer's thread to drain its queue.
 */
package com.valvofen.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrevex.fingerpaintfree.R;
import com.valvofen.paint.appcomponents.DrawActivity;
import com.valvofen.paint.database.Database;
import com.valvofen.paint.projectutils.ProjectCacheWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The drawing screen's toolbar dialogs, from the launcher to the stroke in the session cache. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RasterCanvas.class)
public class DrawingDialogsTest {
    /**
     * Compared as an int with icon and view colours, and as its signed decimal text inside cache
     * rows.
     */
    private static final int RED = 0xFFED1E1E; // third colour of the palette

    private DrawActivity mDraw;

    @Before
    public void setUp() {
        // Comes first, so that the database, preferences and disk cache singletons of an earlier
        // test are not reused.
        AppStart.reset();
        mDraw = User.newDrawing(AppStart.launch());
        // One full frame lays the screen out, so the toolbar items that openItem taps have sizes
        // and positions.
        AppStart.drawFrame(mDraw);
    }

    /** Taps the toolbar item with that title, in the bar or in the overflow menu; returns the dialog. */
    private View openItem(int title) {
        User.tapToolbar(mDraw, title);
        // The dialog is the content view of the popup window that is showing, so findViewById on
        // it reaches every control the tests tap.
        return User.popup().getContentView();
    }

    /** Closes the open dialog, as a tap outside it does. */
    private void close() {
        User.popup().dismiss();
        // Lets the work posted on the main looper by the dismissal run before the next step reads
        // the paint, icon or cache.
        AppStart.settle();
    }

    /** A stroke from (x, y) to (x + 100, y + 100), committed by the next frames. */
    private void stroke(float x, float y) {
        // The middle point gives the stored path a quadratic segment, as DrawingTest's rows show.
        // drawFrame draws the whole screen once and settles, which the commit named above needs.
        User.stroke(mDraw, x, y, x + 50, y + 50, x + 100, y + 100);
        AppStart.drawFrame(mDraw);
    }

    /** The session cache as "type=data" lines, in the order written, once the writer's thread is idle. */
    private List<String> cache() {
        final ProjectCacheWriter writer = mDraw.getDrawingView().getCacheWriter();
        try {
            // Done means an empty task list and a writer thread that is waiting. Both fields are
            // read while holding the writer's mLock object, so they are seen together.
            AppStart.waitFor(() -> {
                synchronized (ReflectionHelpers.getField(writer, "mLock")) {
                    return ReflectionHelpers.<List<?>>getField(writer, "mTasksList").isEmpty()
                            && ReflectionHelpers.<Boolean>getField(writer, "mThreadIsWaiting");
                }
            });
        } catch (Exception e) {
            // Only checked exceptions from the condition are wrapped here; a timeout's
            // AssertionError from waitFor already passes through.
            throw new AssertionError(e);
        }
        List<String> rows = new ArrayList<>();
        // Only this drawing's session, in entry_id order. lastStyle's backward scan and the
        // symmetry tests' last-two-rows checks rely on that order.
        Cursor cursor = Database.getInstance(mDraw).get().rawQuery(
                "SELECT entry_type, entry_data FROM table_cache WHERE session_id = ? ORDER BY entry_id",
                new String[]{mDraw.getSessionId()});
        while (cursor.moveToNext()) {
            rows.add(cursor.getInt(0) + "=" + cursor.getString(1));
        }
        cursor.close();
        return rows;
    }

    /** The style rows written with the last stroke (since the path row before it). */
    private List<String> lastStyle() {
        List<String> rows = cache();
        assertTrue(rows.get(rows.size() - 1).startsWith("1="));
        // Worked example: for rows [1=A, 2=x, 3=y, 1=B], start moves from 3 to 1 and the result is
        // [2=x, 3=y]. With no earlier path row, start stops at 0 and every row before the last is
        // returned.
        int start = rows.size() - 1;
        while (start > 0 && !rows.get(start - 1).startsWith("1=")) {
            start--;
        }
        return rows.subList(start, rows.size() - 1);
    }

    private int toolbarIconColor(int index) {
        // Reads the private mColor field of the icon's drawable. In DrawingTest's order of toolbar
        // items, index 0 is the canvas colour and index 1 is the paint colour.
        return ReflectionHelpers.getField(((ImageView) mDraw.getUIHelper().getToolbar().getChildAt(index)).getDrawable(), "mColor");
    }

    private static int resourceOf(View image) {
        // Robolectric's shadow records the drawable's source resource, which is how the radio on
        // and off images are told apart.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /** Taps the palette's third colour in the colour picker. */
    private static void pickRed(View dialog) {
        View grid = dialog.findViewById(R.id.colors_grid);
        // 5/12 of the width is the middle of the third of six equal columns, and 1/6 of the height
        // is the middle of the top of three equal rows.
        User.tap(grid, grid.getWidth() * 5 / 12f, grid.getHeight() / 6f);
    }

    /** Taps the middle of the colour picker's transparency strip: white at alpha 128. */
    private static void pickHalfTransparent(View dialog) {
        View hsv = dialog.findViewById(R.id.hsv_view);
        // 25 px in from the right edge and halfway down the colour view.
        User.tap(hsv, hsv.getWidth() - 25, hsv.getHeight() / 2f);
    }

    private static String thickness(View toolDialog) {
        // The label's text as shown, so the checks compare strings such as "51", not the seek
        // bar's progress.
        return ((TextView) toolDialog.findViewById(R.id.thickness_label)).getText().toString();
    }

    @Test
    public void paintColourFromThePaletteReachesTheIconAndTheNextStroke() {
        View dialog = openItem(R.string.paint_color);
        pickRed(dialog);
        // While the dialog is open only the icon follows; the paint takes it on dismiss.
        assertEquals(RED, toolbarIconColor(1));
        // The drawing view's paint keeps its default black until the dialog closes.
        assertEquals(0xFF000000, mDraw.getDrawingView().getStyle().getColor());
        close();
        stroke(100, 100);

        // Concatenating the int gives its signed decimal text, the form the colour row holds;
        // black, for example, is stored as -16777216.
        assertTrue(lastStyle().contains("2=" + RED));
        assertEquals(RED, toolbarIconColor(1));
    }

    @Test
    public void recentPaintColoursListTheLastPickFirstAndAPressFadesOnlyUntilReleased() {
        View dialog = openItem(R.string.paint_color);
        pickRed(dialog);
        close();
        // Reopened after one pick, so red is now in the recent paint colours.
        dialog = openItem(R.string.paint_color);
        View pipette = dialog.findViewById(R.id.pipette);
        User.touch(pipette, MotionEvent.ACTION_DOWN, 5, 5);
        // A press starts the pipette button's fade; cancelling the touch clears the fade and makes
        // no click, so the pipette layer stays hidden.
        assertNotNull(pipette.getAnimation());
        User.touch(pipette, MotionEvent.ACTION_CANCEL, 5, 5);
        assertNull(pipette.getAnimation());
        assertFalse(mDraw.getPipette().isVisible());

        View switcher = dialog.findViewById(R.id.icon_switcher);
        User.touch(switcher, MotionEvent.ACTION_DOWN, 5, 5);
        assertNotNull(switcher.getAnimation());
        // Releasing inside the view completes a click, which swaps the dialog's main view for the
        // recent colours list.
        User.touch(switcher, MotionEvent.ACTION_UP, 5, 5);
        assertNull(switcher.getAnimation());
        AppStart.settle();
        View recent = dialog.findViewById(R.id.recent_colors);
        assertEquals(View.GONE, dialog.findViewById(R.id.main_view).getVisibility());
        assertEquals(RED, mDraw.getRecentPaintColorsAdapter().getColor(0));
        // 3/12 of the width is the middle of the second of six columns. With red listed first,
        // that slot holds black, which the icon must show.
        User.tap(recent, recent.getWidth() * 3 / 12f, recent.getHeight() / 6f);
        assertEquals(0xFF000000, toolbarIconColor(1));
        close();
        stroke(100, 100);

        assertTrue(lastStyle().contains("2=" + 0xFF000000));
    }

    @Test
    public void translucentCanvasColourIsAppliedAtOnceOverTheCheckerTiles() {
        View dialog = openItem(R.string.canvas_color);
        pickHalfTransparent(dialog);
        // Unlike the paint colour, the canvas colour reaches the drawing view while the dialog is
        // still open.
        assertEquals(0x80FFFFFF, mDraw.getDrawingView().getBackgroundColor());
        close();
        AppStart.drawFrame(mDraw);

        assertEquals(0x80FFFFFF, toolbarIconColor(0));
        assertEquals(0x80FFFFFF, mDraw.getRecentCanvasColorsAdapter().getColor(0));
        assertEquals(0x80FFFFFF, mDraw.getDrawingView().getColorAt(10, 10));
        // mFlags is a private object of the drawing view; its drawBackgroundTiles field is read by
        // reflection.
        assertTrue((Boolean) ReflectionHelpers.getField(ReflectionHelpers.getField(mDraw.getDrawingView(), "mFlags"), "drawBackgroundTiles"));
    }

    @Test
    public void pipetteGivesTheCanvasTheColourUnderTheFinger() {
        View dialog = openItem(R.string.paint_color);
        pickRed(dialog);
        close();
        // The red stroke runs diagonally from (10, 10) to (110, 110).
        stroke(10, 10);
        dialog = openItem(R.string.canvas_color);
        User.tap(dialog.findViewById(R.id.pipette), 5, 5);
        AppStart.settle();
        // The pipette button closes the popup and shows the pipette layer.
        assertFalse(User.popup().isShowing());
        assertTrue(mDraw.getPipette().isVisible());
        // (60, 60) lies on the diagonal stroke, so the colour picked for the canvas is red.
        User.tap(mDraw.findViewById(R.id.pipette_layer), 60, 60);
        AppStart.settle();

        assertEquals(RED, mDraw.getDrawingView().getBackgroundColor());
        assertEquals(RED, toolbarIconColor(0));
        assertFalse(mDraw.getPipette().isVisible());
    }

    @Test
    public void backHidesThePipetteWithoutAPickAndAGrabNearTheCentreKeepsItsOffset() {
        View layer = mDraw.findViewById(R.id.pipette_layer);
        View dialog = openItem(R.string.paint_color);
        pickRed(dialog);
        // Closing for the pipette does not pick the dialog's colour.
        User.tap(dialog.findViewById(R.id.pipette), 5, 5);
        assertEquals(0xFF000000, mDraw.getDrawingView().getStyle().getColor());
        mDraw.onBackPressed();
        // 300 ms of looper time lets the pipette's hide run to its end before the frame is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        AppStart.drawFrame(mDraw);
        assertFalse(mDraw.getPipette().isVisible());
        assertEquals(View.GONE, layer.getVisibility());
        assertEquals(0xFF000000, mDraw.getDrawingView().getStyle().getColor());

        // Runs from (110, 185) to (210, 285), crossing (160, 235).
        stroke(110, 185); // black over the centre (160, 235)
        openItem(R.string.canvas_color);
        User.tap(User.popup().getContentView().findViewById(R.id.pipette), 5, 5);
        // 80px right of the centre, beside the stroke: the pointer starts at the centre.
        User.tap(layer, 240, 235);
        AppStart.settle();
        // The pipette picks black from under its pointer, which stays at the centre, not from
        // under the tap beside the stroke.
        assertEquals(0xFF000000, mDraw.getDrawingView().getBackgroundColor());
    }

    @Test
    public void eraserWithAWidthReachesTheStrokeAndErases() {
        stroke(100, 100);
        View dialog = openItem(R.string.drawing_tool);
        View seekBar = dialog.findViewById(R.id.seekbar);
        // The middle of the seek bar gives the label "51", which the cache then holds as width
        // 51.0.
        User.tap(seekBar, seekBar.getWidth() / 2f, seekBar.getHeight() / 2f);
        assertEquals("51", thickness(dialog));
        dialog.findViewById(R.id.item_eraser).performClick();
        close();
        LayerDrawable icon = (LayerDrawable) ((ImageView) mDraw.getUIHelper().getToolbar().getChildAt(2)).getDrawable();
        // The eraser icon sits in the layer with id R.id.layer of the toolbar item's
        // LayerDrawable.
        assertEquals(R.drawable.ic_eraser, shadowOf(icon.findDrawableByLayerId(R.id.layer)).getCreatedFromResId());
        // Before the second stroke, (150, 150) is still black from the first one.
        assertEquals(0xFF000000, mDraw.getDrawingView().getColorAt(150, 150));
        stroke(100, 100);

        assertTrue(lastStyle().containsAll(List.of("3=51.0", "6=true")));
        // Erasing along the same path shows the white canvas again.
        assertEquals(0xFFFFFFFF, mDraw.getDrawingView().getColorAt(150, 150));
    }

    @Test
    public void toolDialogReadsTheToolBackAndThePencilEndsErasingOverATranslucentCanvas() {
        View dialog = openItem(R.string.canvas_color);
        pickHalfTransparent(dialog);
        close();
        stroke(100, 100);
        dialog = openItem(R.string.drawing_tool);
        dialog.findViewById(R.id.item_eraser).performClick();
        close();
        stroke(100, 100);
        // Erasing over the translucent canvas leaves the canvas colour, not white.
        assertEquals(0x80FFFFFF, mDraw.getDrawingView().getColorAt(150, 150));

        dialog = openItem(R.string.drawing_tool);
        // Reopening the dialog reads back the eraser as the chosen tool, with the eraser's width
        // of 3.
        assertEquals(R.drawable.ic_radio_on, resourceOf(dialog.findViewById(R.id.radio_button_eraser)));
        assertEquals(R.drawable.ic_radio_off, resourceOf(dialog.findViewById(R.id.radio_button_pencil)));
        assertEquals("3", thickness(dialog));
        dialog.findViewById(R.id.item_pencil).performClick();
        View seekBar = dialog.findViewById(R.id.seekbar);
        // A tap at the seek bar's left end gives the smallest width, "1".
        User.tap(seekBar, 0, seekBar.getHeight() / 2f);
        assertEquals("1", thickness(dialog));
        close();
        stroke(100, 100);
        assertTrue(lastStyle().containsAll(List.of("3=1.0", "6=false")));
        assertEquals(0xFF000000, mDraw.getDrawingView().getColorAt(150, 150));
    }

    /** The effect list's row of that group (child -1) or child, scrolled into view. */
    private static View effectRow(View dialog, int group, int child) {
        ExpandableListView list = (ExpandableListView) dialog.findViewById(R.id.expandable_listview);
        // Packed positions turn group and child into a flat index over every visible row, group
        // headers included.
        int position = list.getFlatListPosition(child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
                : ExpandableListView.getPackedPositionForChild(group, child));
        // Scrolling to the position makes the list lay that row out; the child index is the flat
        // position minus the first visible position.
        list.setSelection(position);
        AppStart.settle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps the effect's row. */
    private static void pickEffect(View dialog, int group) {
        ExpandableListView list = (ExpandableListView) dialog.findViewById(R.id.expandable_listview);
        View row = effectRow(dialog, group, -1);
        // The group index is passed as the item id; the click is performed as the list's own item
        // click.
        list.performItemClick(row, list.getPositionForView(row), group);
        AppStart.settle();
    }

    @Test
    public void blurPickedInTheEffectsDialogIsWrittenWithTheNextStroke() {
        View dialog = openItem(R.string.effects);
        // The expected list is the whole style block, so picking the blur also writes the colour
        // and width rows again.
        pickEffect(dialog, 2); // solid blur
        close();
        stroke(100, 100);

        assertEquals(List.of("2=" + 0xFF000000, "3=3.0", "5=f v 10.0"), lastStyle());
    }

    @Test
    public void effectsReplaceEachOtherAndTheDialogReadsTheChosenOneBack() {
        View dialog = openItem(R.string.effects);
        pickEffect(dialog, 2);
        close();
        dialog = openItem(R.string.effects);
        // Group 2 is read back as the chosen effect.
        assertEquals(R.drawable.ic_radio_on, resourceOf(effectRow(dialog, 2, -1).findViewById(R.id.radioImageView)));
        pickEffect(dialog, 5); // dash, with its size and interval
        View size = effectRow(dialog, 5, 0).findViewById(R.id.seekbar);
        // Size at half of its seek bar and interval at a quarter of its bar, both read back in row
        // 4's numbers.
        User.tap(size, size.getWidth() / 2f, size.getHeight() / 2f);
        View interval = effectRow(dialog, 5, 1).findViewById(R.id.seekbar);
        User.tap(interval, interval.getWidth() / 4f, interval.getHeight() / 2f);
        close();
        stroke(100, 100);
        assertTrue(lastStyle().containsAll(List.of("4=h 26.0 11.0 0.0", "5=w")));

        dialog = openItem(R.string.effects);
        // Picking emboss sets row 4 to "w" and puts the emboss values in row 5.
        pickEffect(dialog, 6); // emboss
        close();
        stroke(100, 100);
        assertTrue(lastStyle().containsAll(List.of("4=w", "5=g 3.0 0.4 6.0 1.0 1.0 1.0")));

        dialog = openItem(R.string.effects);
        pickEffect(dialog, 0);
        close();
        stroke(100, 100);
        // Group 0 writes row 5 as "w", the same value row 4 got when the dash was replaced.
        assertTrue(lastStyle().contains("5=w"));
    }

    /** The path with each point mirrored about the view's middle. */
    private String mirror(String path, boolean horizontal) {
        View view = mDraw.getDrawingView();
        // Matches each "x:y" point. The type prefix such as "1=" has no colon after its digit, so
        // it is left as it is.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("([\\d.]+):([\\d.]+)").matcher(path);
        StringBuffer result = new StringBuffer();
        while (m.find()) {
            float x = Float.parseFloat(m.group(1));
            float y = Float.parseFloat(m.group(2));
            // Horizontal flips y about the height, vertical flips x about the width. On the
            // 320x470 view, "100.0:100.0" becomes "100.0:370.0" horizontally and "220.0:100.0"
            // vertically. The replacement text has no '$' or '\', so it is copied as is.
            m.appendReplacement(result, horizontal ? x + ":" + (view.getHeight() - y) : (view.getWidth() - x) + ":" + y);
        }
        return m.appendTail(result).toString();
    }

    /** Picks that row of the symmetry dialog and closes it. */
    private void chooseSymmetry(int row) {
        openItem(R.string.symmetry).findViewById(row).performClick();
        close();
    }

    @Test
    public void horizontalSymmetryCommitsTheMirroredPathAfterTheStroke() {
        chooseSymmetry(R.id.item_horizontal);
        stroke(100, 100);

        List<String> rows = cache();
        String path = rows.get(rows.size() - 2);
        assertTrue(path.startsWith("1="));
        // The mirrored path is written as its own path row, right after the original.
        assertEquals(mirror(path, true), rows.get(rows.size() - 1));
    }

    @Test
    public void verticalSymmetryMirrorsAcrossAndNoneDrawsOnePath() {
        chooseSymmetry(R.id.item_vertical);
        stroke(20, 100);
        List<String> rows = cache();
        assertEquals(mirror(rows.get(rows.size() - 2), false), rows.get(rows.size() - 1));

        View dialog = openItem(R.string.symmetry);
        // The symmetry dialog reads the vertical choice back.
        assertEquals(R.drawable.ic_radio_on, resourceOf(dialog.findViewById(R.id.radio_button_vertical)));
        dialog.findViewById(R.id.item_none).performClick();
        close();
        int before = cache().size();
        stroke(20, 100);
        // With no symmetry and the style unchanged, a stroke adds exactly one row.
        assertEquals(before + 1, cache().size());
    }
}
