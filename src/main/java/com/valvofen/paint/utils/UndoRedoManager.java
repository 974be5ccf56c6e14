package com.valvofen.paint.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;

import com.valvofen.paint.views.DrawingView;

import java.util.ArrayDeque;

/**
 * Undo and redo history of the drawing view's cache bitmap. An undo writes back the pixels that a
 * stroke covered; a redo draws the stroke's path again. Entries are added from the loader tasks'
 * background threads too, so the public methods are synchronized and the availability listener is
 * always called on the UI thread.
 */
public class UndoRedoManager {
    /**
     * The undo pixels may take up to this many screens of ARGB_8888 pixels. For example, a
     * 1080x1920 view gives 1080 * 1920 * 4 * 3 bytes, about 24 MB.
     */
    private static final int BUDGET_SCREENS = 3;

    private ArrayDeque<UndoRedoEntry> mUndoStack = new ArrayDeque<UndoRedoEntry>();
    private ArrayDeque<UndoRedoEntry> mRedoStack = new ArrayDeque<UndoRedoEntry>();
    private int mMaxBytes;
    private int mUsedBytes;

    private Handler mHandler;
    private UndoRedoAvailabilityListener mListener;
    private boolean mUndoAvailable = false;
    private boolean mRedoAvailable = false;

    public interface UndoRedoAvailabilityListener {
        public void onUndoAvailabbilityChanged(boolean available);

        public void onRedoAvailabbilityChanged(boolean available);
    }

    public UndoRedoManager(DrawingView view) {
        mHandler = new Handler(view.getContext().getMainLooper());
    }

    public void setUndoRedoAvailabilityListener(UndoRedoAvailabilityListener listener) {
        mListener = listener;
    }

    public void setDrawingViewSize(int width, int height) {
        mMaxBytes = width * height * 4 * BUDGET_SCREENS;
    }

    /**
     * The redo entries are dropped first, since a new stroke makes them void anyway, then the
     * oldest undo entries until the new one fits. An entry larger than the whole budget drops all
     * entries: the stroke is drawn without undo, and older entries would otherwise restore pixels
     * from before it.
     */
    public synchronized boolean checkSizeBeforeAddingNewEntry(int bytes) {
        clear(mRedoStack);
        boolean fits = bytes <= mMaxBytes;
        while (!mUndoStack.isEmpty() && (!fits || mUsedBytes + bytes > mMaxBytes)) {
            mUsedBytes -= mUndoStack.pollFirst().getSize();
        }
        notifyAvailability();
        return fits;
    }

    public synchronized void add(UndoRedoEntry entry) {
        clear(mRedoStack);
        mUndoStack.addLast(entry);
        mUsedBytes += entry.getSize();
        notifyAvailability();
    }

    /**
     * Writes the pixels from before the last stroke back into the cache and moves the entry to
     * the redo stack. Returns null when there is nothing to undo.
     */
    public synchronized UndoRedoEntry undo(Bitmap cache) {
        UndoRedoEntry entry = mUndoStack.pollLast();
        if (entry != null) {
            Rect b = entry.mBounds;
            cache.setPixels(entry.mUndoPixels, 0, b.width(), b.left, b.top, b.width(), b.height());
            mRedoStack.addLast(entry);
            notifyAvailability();
        }
        return entry;
    }

    /**
     * Draws the last undone path on the cache with its own style; an eraser path clears. The
     * entry's undo pixels still hold the cache from before the stroke, so it goes back to the undo
     * stack as it is. Returns null when there is nothing to redo.
     */
    public synchronized UndoRedoEntry redo(Canvas canvas, Paint paint, Bitmap cache) {
        UndoRedoEntry entry = mRedoStack.pollLast();
        if (entry != null) {
            PaintPath path = entry.mRedoPath;
            path.getStyle().preparePaint(paint, true);
            canvas.setBitmap(cache);
            canvas.drawPath(path, paint);
            mUndoStack.addLast(entry);
            notifyAvailability();
        }
        return entry;
    }

    public synchronized boolean isUndoAvailable() {
        return !mUndoStack.isEmpty();
    }

    public synchronized boolean isRedoAvailable() {
        return !mRedoStack.isEmpty();
    }

    public synchronized void recycle() {
        mHandler.removeCallbacksAndMessages(null);
        clear(mUndoStack);
        clear(mRedoStack);
        mListener = null;
    }

    private void clear(ArrayDeque<UndoRedoEntry> stack) {
        for (UndoRedoEntry entry : stack) {
            mUsedBytes -= entry.getSize();
        }
        stack.clear();
    }

    /**
     * Posts only the values that changed since the last call; posting keeps them in order.
     */
    private void notifyAvailability() {
        final boolean undo = !mUndoStack.isEmpty();
        final boolean redo = !mRedoStack.isEmpty();
        if (undo != mUndoAvailable) {
            mUndoAvailable = undo;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onUndoAvailabbilityChanged(undo);
                    }
                }
            });
        }
        if (redo != mRedoAvailable) {
            mRedoAvailable = redo;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onRedoAvailabbilityChanged(redo);
                    }
                }
            });
        }
    }

    /**
     * One stroke: its bounds on the cache, the cache pixels inside them from before the stroke,
     * and the path that draws it again.
     */
    public static class UndoRedoEntry {
        private Rect mBounds = new Rect();
        private int[] mUndoPixels;
        private PaintPath mRedoPath;

        public UndoRedoEntry() {
        }

        public void setBounds(Rect bounds) {
            mBounds.set(bounds);
        }

        public void setUndoPixels(int[] undoPixels) {
            mUndoPixels = undoPixels;
        }

        public void setRedoPath(PaintPath redoPath) {
            mRedoPath = redoPath;
        }

        public PaintPath getRedoPath() {
            return mRedoPath;
        }

        /**
         * Size in bytes; only the ARGB_8888 pixels count.
         */
        private int getSize() {
            return mUndoPixels.length * 4;
        }
    }
}
