package com.valvofen.paint;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.ralrevex.fingerpaintfree.R;
import com.valvofen.paint.appcomponents.DrawActivity;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** What a user does on the app's screens: taps, strokes and picks from the drawing toolbar. */
final class User {

    private User() {
    }

    /** Taps the home screen's floating button, lets its circle run (up to 5 s) and opens the new drawing. */
    static DrawActivity newDrawing(Activity home) {
        home.findViewById(R.id.create).performClick();
        for (int i = 0; i < 100 && shadowOf(home).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return (DrawActivity) AppStart.open(home);
    }

    /** Taps the drawing toolbar's item with that title, in the bar or through the overflow button in its menu. */
    static void tapToolbar(DrawActivity draw, int title) {
        ViewGroup bar = draw.getUIHelper().getToolbar();
        String text = draw.getString(title);
        View item = item(bar, text);
        if (item == null) {
            bar.getChildAt(bar.getChildCount() - 1).performClick();
            item = item((ViewGroup) ((ViewGroup) popup().getContentView()).getChildAt(0), text);
        }
        if (item == null) {
            throw new AssertionError("no toolbar item " + text);
        }
        item.performClick();
        AppStart.settle();
    }

    /** The bar icon, or the menu row whose icon, is described by that text. */
    private static View item(ViewGroup items, String text) {
        for (int i = 0; i < items.getChildCount(); i++) {
            View item = items.getChildAt(i);
            View icon = item instanceof ViewGroup ? ((ViewGroup) item).getChildAt(0) : item;
            if (text.equals(icon.getContentDescription())) {
                return item;
            }
        }
        return null;
    }

    /** The popup window shown last. */
    static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** One finger event at (x, y) of the view. */
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A finger down and up at (x, y). */
    static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /** A finger down at the first (x, y) pair, moved to each following pair and lifted at the last. */
    static void drag(View view, float... xy) {
        touch(view, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) {
            touch(view, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        }
        touch(view, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
    }

    /**
     * A drag on the drawing view, then a frame of that view, which commits the stroke. Only the
     * view is drawn: view animations drawn from the decor would start at time 0.
     */
    static void stroke(DrawActivity draw, float... xy) {
        drag(draw.getDrawingView(), xy);
        AppStart.drawFrame(draw.getDrawingView());
    }
}
