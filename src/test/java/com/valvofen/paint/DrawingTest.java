/*
 * Drives the drawing screen with raw touch events and button taps. It checks the pixels that the
 * drawing view reports, the visibility of the floating buttons and the rows that the session cache
 * holds. setUp resets the app's singletons, launches the app and opens a new drawing, keeping its
 * drawing view and the UI layer above it. pointers sends two-finger MotionEvents straight to the
 * drawing view, and pinch and lift combine them into zooms, pans and releases. assertCache polls
 * the database until the rows match, because the cache writer runs on its own thread.
 */
package com.valvofen.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.ralrevex.fingerpaintfree.R;
import com.valvofen.paint.appcomponents.DrawActivity;
import com.valvofen.paint.database.Database;
import com.valvofen.paint.dialogs.DialogEditText;
import com.valvofen.paint.drawingui.UILayer;
import com.valvofen.paint.views.DrawingView;
import com.valvofen.paint.views.PipetteLayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The drawing screen, reached from the home screen's floating button. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RasterCanvas.class)
public class DrawingTest {

    private static final int BLACK = 0xff000000;
    /**
     * What the canvas shows where nothing is drawn, or where a stroke has been undone.
     */
    private static final int WHITE = 0xffffffff;

    private DrawActivity draw;
    private DrawingView view;
    private UILayer ui;

    @Before
    public void setUp() {
        AppStart.reset();
        draw = User.newDrawing(AppStart.launch());
        view = draw.getDrawingView();
        // The UI layer holds the toolbar and the menu, undo and redo buttons.
        ui = (UILayer) draw.findViewById(R.id.ui_layer);
    }

    @Test
    public void floatingButtonOpensANewDrawingWithItsToolbar() {
        ViewGroup root = (ViewGroup) view.getParent();
        // The drawing view is its parent's first child, so it is drawn under the UI layer next to
        // it.
        assertEquals(0, root.indexOfChild(view));
        assertEquals(root, ui.getParent());
        assertEquals(View.GONE, draw.findViewById(R.id.pipette_layer).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, draw.getRequestedOrientation());

        // 320 px hold five 56 dp slots: four items and the overflow button with the other five
        ViewGroup toolbar = ui.getDrawingToolbar();
        assertEquals(5, toolbar.getChildCount());
        List<CharSequence> items = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            items.add(toolbar.getChildAt(i).getContentDescription());
        }
        assertEquals(Arrays.asList("Canvas color", "Paint color", "Drawing tool", "Effects"), items);
        for (int i = 0; i < 5; i++) {
            View icon = toolbar.getChildAt(i);
            // The message gives the size of a failing icon.
            assertTrue(icon.getWidth() + "x" + icon.getHeight(), icon.getWidth() > 0 && icon.getHeight() > 0);
        }
        // the paint colour picker points at its icon
        View paintColor = toolbar.getChildAt(1);
        paintColor.performClick();
        PopupWindow picker = User.popup();
        int[] at = new int[2];
        paintColor.getLocationInWindow(at);
        Object background = picker.getContentView().getBackground();
        // The popup's window x plus the background's pointer offset gives the pointer's place in
        // the window, which must be the icon's centre.
        int pointer = ((WindowManager.LayoutParams) picker.getContentView().getRootView().getLayoutParams()).x
                + (int) ReflectionHelpers.getField(background, "mPointerX");
        assertEquals(at[0] + paintColor.getWidth() / 2, pointer);
        picker.dismiss();
        toolbar.getChildAt(4).performClick();
        PopupWindow overflow = User.popup();
        assertTrue(overflow.isShowing());
        assertEquals("Symmetry | Add image | Share | Save | Delete", AppStart.texts(overflow.getContentView()));

        // With nothing drawn yet, undo and redo stay hidden.
        assertEquals(View.VISIBLE, ui.getMenuButton().getVisibility());
        assertEquals(View.GONE, ui.getUndoButton().getVisibility());
        assertEquals(View.GONE, ui.getRedoButton().getVisibility());
    }

    @Test
    public void strokesAndTapsGoToTheSessionCacheInOrder() {
        // The three points become: M at (100, 100); a quadratic controlled by (100, 100) to the
        // midpoint (125, 110); a quadratic controlled by (150, 120) to the midpoint (175, 140);
        // and a line to (200, 160).
        User.stroke(draw, 100, 100, 150, 120, 200, 160);
        assertEquals(BLACK, view.getColorAt(150, 130));
        // A single point is stored as a line to a point 0.01 further on both axes.
        User.stroke(draw, 50, 60);

        // the first path records the changed style first; a stroke starts where the finger went down
        assertCache("2:-16777216:1", "3:3.0:1",
                "1:M100.0:100.0;Q100.0:100.0 125.0:110.0;Q150.0:120.0 175.0:140.0;L200.0:160.0;:1",
                "1:M50.0:60.0;L50.01:60.01;:1");
        assertEquals(View.VISIBLE, ui.getUndoButton().getVisibility());
        assertEquals(View.GONE, ui.getRedoButton().getVisibility());
    }

    @Test
    public void undoAndRedoRestoreThePixelsAndFlipTheCacheEntries() {
        User.stroke(draw, 20, 20, 60, 60);
        User.stroke(draw, 200, 300, 250, 350);

        // Each undo clears the latest remaining stroke's pixels.
        press(ui.getUndoButton());
        assertEquals(WHITE, view.getColorAt(225, 325));
        press(ui.getUndoButton());
        assertEquals(WHITE, view.getColorAt(40, 40));
        assertEquals(View.GONE, ui.getUndoButton().getVisibility());
        assertEquals(View.VISIBLE, ui.getRedoButton().getVisibility());

        press(ui.getRedoButton());
        assertEquals(BLACK, view.getColorAt(40, 40));
        assertEquals(WHITE, view.getColorAt(225, 325));
        assertEquals(View.VISIBLE, ui.getUndoButton().getVisibility());
        assertEquals(View.VISIBLE, ui.getRedoButton().getVisibility());

        // a new stroke drops what is left to redo
        User.stroke(draw, 100, 100, 120, 120);
        assertEquals(View.GONE, ui.getRedoButton().getVisibility());
        // The undone second stroke keeps its row, with a last field of 0; the new stroke is
        // appended after it.
        assertCache("2:-16777216:1", "3:3.0:1", "1:M20.0:20.0;Q20.0:20.0 40.0:40.0;L60.0:60.0;:1",
                "1:M200.0:300.0;Q200.0:300.0 225.0:325.0;L250.0:350.0;:0",
                "1:M100.0:100.0;Q100.0:100.0 110.0:110.0;L120.0:120.0;:1");
    }

    @Test
    public void undoKeepsThreeScreensOfPixels() {
        // each stroke covers the whole 320x470 view: the fourth drops the first from the history
        for (int i = 0; i < 4; i++) {
            User.stroke(draw, 0, 0, 320, 470);
        }
        for (int i = 0; i < 3; i++) {
            press(ui.getUndoButton());
        }
        // The first stroke can no longer be undone, so its black covers the view after the three
        // undos.
        assertEquals(View.GONE, ui.getUndoButton().getVisibility());
        assertEquals(BLACK, view.getColorAt(100, 100));
        String path = "1:M0.0:0.0;Q0.0:0.0 160.0:235.0;L320.0:470.0;:";
        // Only the first path row stays at 1; the three undone ones hold 0.
        assertCache("2:-16777216:1", "3:3.0:1", path + 1, path + 0, path + 0, path + 0);
    }

    @Test
    public void twoFingersZoomAndPanTheCanvas() {
        // The fingers start 40 px apart and move to 80 px apart: twice the size.
        pinch(140, 235, 180, 235, 120, 235, 200, 235);
        assertEquals("200%", scaleLabel());
        // both fingers move 10 px down: the canvas follows them
        pinch(120, 245, 200, 245);
        lift(200, 245);
        // 500 ms lets the zoom label's popup dismiss itself.
        idle(500);
        assertFalse(User.popup().isShowing());

        // twice the size around (160, 235), then 10 px lower: (100, 110) on screen is (130, 167.5)
        User.stroke(draw, 100, 110, 140, 110);
        // (100, 110) less the 10 px pan is (100, 100). Halving its distance from the centre (160,
        // 235) gives 160 - 30 = 130 and 235 - 67.5 = 167.5; the end point (140, 110) maps to (150,
        // 167.5).
        assertCache("2:-16777216:1", "3:3.0:1", "1:M130.0:167.5;Q130.0:167.5 140.0:167.5;L150.0:167.5;:1");
    }

    @Test
    public void secondFingerEndsTheStrokeAndZoomStaysBetweenOneAndTwentyFiveTimesInsideTheView() {
        User.touch(view, MotionEvent.ACTION_DOWN, 20, 20);
        User.touch(view, MotionEvent.ACTION_MOVE, 60, 60);
        // A second pointer going down, with index 1 shifted into the action.
        pointers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 60, 70, 60);
        AppStart.drawFrame(view);
        // The fingers move from 10 px apart to 300 px apart, thirty times the size, which is
        // capped at 2500%.
        pinch(10, 60, 310, 60);
        assertEquals("2500%", scaleLabel());
        // panned far down and right, the canvas' top left corner stops at the view's
        pinch(10000, 10000, 10300, 10000);
        lift(10300, 10000);
        // one finger right after lifting two still pans, and draws nothing
        User.stroke(draw, 100, 100, 200, 200);
        idle(500);
        assertFalse(User.popup().isShowing());
        // At 25x with the canvas corner at the view's, the tap (50, 100) maps to (50 / 25, 100 /
        // 25) = (2.0, 4.0).
        User.stroke(draw, 50, 100);
        // the cut stroke ends at its last accepted point
        assertCache("2:-16777216:1", "3:3.0:1", "1:M20.0:20.0;Q20.0:20.0 40.0:40.0;:1", "1:M2.0:4.0;L2.01:4.01;:1");

        // The fingers shrink from 500 px apart to 10 px apart, a fiftieth, which is held at 100%.
        pinch(0, 100, 500, 100, 245, 100, 255, 100);
        assertEquals("100%", scaleLabel());
    }

    @Test
    public void menuButtonHidesAndShowsTheToolbarAndUndo() {
        User.stroke(draw, 20, 20, 60, 60);
        press(ui.getMenuButton());
        animate();
        assertEquals(View.GONE, ui.getDrawingToolbar().getVisibility());
        // Hiding the toolbar hides undo as well, even with a stroke to undo.
        assertEquals(View.GONE, ui.getUndoButton().getVisibility());

        press(ui.getMenuButton());
        animate();
        assertEquals(View.VISIBLE, ui.getDrawingToolbar().getVisibility());
        assertEquals(View.VISIBLE, ui.getUndoButton().getVisibility());
        // Undo returns, because the stroke is still undoable.
        assertEquals(View.GONE, ui.getRedoButton().getVisibility());

        // a second tap while the toolbar's out animation runs (drawn once) brings it back for good
        ui.getMenuButton().performClick();
        AppStart.drawFrame(draw.getWindow().getDecorView());
        press(ui.getMenuButton());
        animate();
        assertFalse(draw.getUIHelper().isFullscreenModeEnabled());
        assertEquals(View.VISIBLE, ui.getDrawingToolbar().getVisibility());
        assertEquals(View.VISIBLE, ui.getUndoButton().getVisibility());
    }

    @Test
    public void backClosesThePipetteFirstThenAsksToSaveTheNewDrawing() {
        ui.getDrawingToolbar().getChildAt(1).performClick();
        User.popup().getContentView().findViewById(R.id.pipette).performClick();
        animate();
        PipetteLayer pipette = (PipetteLayer) draw.findViewById(R.id.pipette_layer);
        assertEquals(View.VISIBLE, pipette.getVisibility());

        draw.onBackPressed();
        animate();
        assertEquals(View.GONE, pipette.getVisibility());
        // The first back only hides the pipette and opens no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        draw.onBackPressed();
        AppStart.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DialogEditText && dialog.isShowing());
        assertEquals("Save | My picture | QUIT | SAVE", AppStart.texts(dialog.getWindow().getDecorView()));
        // The second back shows the save dialog; the screen stays open until the user answers it.
        assertFalse(draw.isFinishing());
    }

    // Touches and frames

    /** Two fingers: with eight values they go down at the first pair of points and move to the second. */
    private void pinch(float... xy) {
        // Eight values first put finger 0 down, then finger 1 at the second pair, and move from
        // the rest; four values only move both fingers.
        if (xy.length == 8) {
            User.touch(view, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
            pointers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), xy[0], xy[1], xy[2], xy[3]);
            xy = Arrays.copyOfRange(xy, 4, 8);
        }
        pointers(MotionEvent.ACTION_MOVE, xy[0], xy[1], xy[2], xy[3]);
    }

    private void lift(float x, float y) {
        // Pointer 1 goes up first, then the last finger with ACTION_UP, so the view sees a full
        // release.
        pointers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, x, y);
        User.touch(view, MotionEvent.ACTION_UP, x, y);
    }

    private void pointers(int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        float[] xy = {x0, y0, x1, y1};
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Ids 0 and 1 match the pointer index that the shifted actions name.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Both the down time and the event time are now; precisions are 1 and the other fields are
        // 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static String scaleLabel() {
        // The zoom percentage is the only text in the popup that is showing.
        return AppStart.texts(User.popup().getContentView());
    }

    /** A tap on a floating button: its touch listener plays the press and clicks. */
    private void press(View button) {
        // A tap, not performClick, so the button's touch listener sees the press.
        User.tap(button, 5, 5);
        AppStart.settle();
    }

    /** Lets view animations, the menu button's fade and delayed dismissals run out. */
    private void animate() {
        // Advances the looper's clock by 500 ms for timed work, then settles what that work
        // started.
        idle(500);
        AppStart.settle();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // The session cache, written by ProjectCacheWriter's own thread

    private void assertCache(String... expected) {
        final List<String> wanted = Arrays.asList(expected);
        try {
            // Polls until the rows match, or for up to ten seconds.
            AppStart.waitFor(() -> cache().equals(wanted));
        } catch (Exception | AssertionError timedOut) {
            // On a timeout, this assert fails with both lists shown side by side.
            assertEquals(wanted, cache());
        }
    }

    private List<String> cache() {
        List<String> rows = new ArrayList<>();
        // Each row reads as type, data and then the last column, which undone rows hold as 0, in
        // entry_id order.
        Cursor cursor = Database.getInstance(draw).get().rawQuery(
                "SELECT entry_type, entry_data, entry_enabled FROM table_cache WHERE session_id = ? ORDER BY entry_id",
                new String[]{draw.getSessionId()});
        while (cursor.moveToNext()) {
            rows.add(cursor.getInt(0) + ":" + cursor.getString(1) + ":" + cursor.getInt(2));
        }
        cursor.close();
        return rows;
    }
}
