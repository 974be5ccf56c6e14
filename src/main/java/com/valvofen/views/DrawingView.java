/*
 * A finger-painting canvas view. Touches build PaintPath strokes, which are previewed live in
 * onDraw; on finger up, each stroke is drawn permanently into an off-screen cache bitmap and kept
 * in mPaintPathArray. setDrawingSymmetry swaps the touch listener and the DrawInterface used by
 * onDraw together, so in a symmetry mode each stroke is mirrored into a second path across the
 * view's middle. Undo and redo move paths between mPaintPathArray and mBufferPaintPathArray,
 * rebuild the cache on a worker thread and swap it in on the UI thread. The background is a color,
 * with translucent colors shown over a tiled pattern, or a bitmap; getDrawingCache lays it under
 * the cached strokes on a caller's canvas.
 */
package com.valvofen.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ralrevex.draw.PaintPath;
import com.ralrevex.fingerpaintfree.R;

import java.util.ArrayList;

public class DrawingView extends View {

    /**
     * Both constants are in dp. The constructor and setStrokeWidth turn them into pixels through
     * StrokeWidthView.Converter.
     */
    private static final float DEFAULT_STROKE_WIDTH_DP = 10;
    private static final float TOUCH_TOLERANCE_DP = 2.75f;

    /**
     * Redo stack holding paths removed by undo, the most recent at the end. It stays null until
     * the first undo.
     */
    public ArrayList<PaintPath> mBufferPaintPathArray;
    /**
     * Every path drawn so far, oldest first, including live paths added at ACTION_DOWN. The cache
     * rebuild replays it in this order.
     */
    public ArrayList<PaintPath> mPaintPathArray;

    /**
     * A separate paint for cache rebuilds, so replaying old paths leaves mPaint, which the live
     * preview uses, untouched.
     */
    private Paint mUndoRedoPaint;
    private Paint mPaint;

    /**
     * The path under the finger; mSymmetryPaintPath is its mirror in symmetry modes. Both are
     * replaced by fresh objects once a stroke is committed.
     */
    private PaintPath mPaintPath;
    private PaintPath mSymmetryPaintPath;
    /**
     * Holds all committed strokes on a transparent ARGB_8888 bitmap, so erased pixels can be
     * cleared to show the view background beneath.
     */
    private Bitmap mCacheBitmap;
    private Canvas mCacheCanvas;

    /**
     * Minimum movement in pixels, on either axis, before a move event extends the path.
     */
    private int mTouchTolerancePx;
    private float mSymmetryY;
    private float mSymmetryX;
    private float mStrokeWidth;
    /**
     * Last point accepted into the path; the next quadTo uses it as its control point.
     */
    private float mX;
    private float mY;

    private DrawInterface mDrawInterface;
    private MaskFilter mMaskFilter;
    private PathEffect mPathEffect;

    private BackgroundType mBackgroundType;
    private DrawingSymmetry mDrawingSymmetry;

    private int mBackgroundColor;
    private int mPaintColor;

    private boolean mEraserModeEnabled;
    /**
     * False while a cache rebuild runs, so undo and redo are ignored until it posts back. This
     * keeps mPaintPathArray from shrinking during a rebuild.
     */
    private boolean mUndoRedoAvailable;

    /**
     * Set in onSizeChanged and used as the mirror axes: x becomes mSurfaceWidth - x, and y becomes
     * mSurfaceHeight - y.
     */
    private int mSurfaceWidth;
    private int mSurfaceHeight;

    private PorterDuffXfermode mClearXfermode;

    @SuppressLint("NewApi")
    public DrawingView(final Context context, AttributeSet attr) {

        super(context, attr);

        mClearXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

        mPaintPathArray = new ArrayList<PaintPath>();

        mBackgroundColor = Color.WHITE;
        mPaintColor = Color.BLACK;
        mEraserModeEnabled = false;

        mPaintPath = new PaintPath();
        mSymmetryPaintPath = new PaintPath();

        mBackgroundType = BackgroundType.COLOR;
        mDrawingSymmetry = DrawingSymmetry.NONE;

        mSurfaceHeight = 0;
        mSurfaceWidth = 0;

        mUndoRedoAvailable = true;

        mTouchTolerancePx = StrokeWidthView.Converter.dpToPixels(
                TOUCH_TOLERANCE_DP, context);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            mPaint.setDither(true);
        }

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setColor(mPaintColor);

        // mUndoRedoPaint starts with a copy of mPaint's style, cap, join and antialias settings.
        mUndoRedoPaint = new Paint(mPaint);

        // The NONE strategy and listener match the initial mDrawingSymmetry; setDrawingSymmetry
        // replaces both later.
        mDrawInterface = getDrawInterface(mDrawingSymmetry);
        setOnTouchListener(getOnTouchListener(DrawingSymmetry.NONE));
        // Must follow the creation of mPaint, because setStrokeWidth writes to it; the value is in
        // dp.
        setStrokeWidth(DEFAULT_STROKE_WIDTH_DP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mDrawInterface.draw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // These must be set before setBackgroundColor below, since a translucent color builds a
        // bitmap of mSurfaceWidth by mSurfaceHeight.
        mSurfaceWidth = w;
        mSurfaceHeight = h;
        // A new cache is created on every size change, and strokes in the old cache are copied
        // into it. Bitmap.createBitmap rejects a zero width or height.
        Bitmap oldCache = mCacheBitmap;
        mCacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCacheCanvas = new Canvas(mCacheBitmap);
        if (oldCache != null) {
            mCacheCanvas.drawBitmap(oldCache, 0, 0, null);
        }
        // Reapplied so a translucent background is rebuilt at the new size.
        setBackgroundColor(mBackgroundColor);
    }

    public boolean isEraserModeEnabled() {
        return mEraserModeEnabled;
    }

    public Canvas getCacheCanvas() {
        return mCacheCanvas;
    }

    /**
     * Fills dstPaint with the settings of the next stroke. It copies mPaint's stroke, cap and
     * join, then takes mPaintColor instead of the background color mPaint may hold in eraser mode.
     * It also sets the current path effect and mask filter and removes any xfermode, then returns
     * the same dstPaint.
     */
    public Paint setPaintToCurrent(Paint dstPaint) {
        dstPaint.set(mPaint);
        dstPaint.setColor(mPaintColor);
        dstPaint.setPathEffect(mPathEffect);
        dstPaint.setMaskFilter(mMaskFilter);
        dstPaint.setXfermode(null);
        return dstPaint;
    }

    /**
     * Only stored here. The mask filter goes onto mPaint when a stroke is committed and is removed
     * right after, so the live preview draws without it.
     */
    public void setMaskFilter(MaskFilter mask) {
        mMaskFilter = mask;
    }

    /**
     * Unlike the mask filter, the path effect goes onto mPaint at once, so it also shows in the
     * live preview.
     */
    public void setPathEffect(PathEffect pathEffect) {
        mPathEffect = pathEffect;
        mPaint.setPathEffect(pathEffect);
    }

    /**
     * Rebuilds the cache from a copy of mPaintPathArray into a new bitmap on a worker thread. The
     * swap, invalidate and the flag reset are posted back to the UI thread.
     */
    private void createCacheBitmap() {
        // The copy fixes the list the worker iterates, while the UI thread may keep adding paths.
        final ArrayList<PaintPath> paths = new ArrayList<PaintPath>(mPaintPathArray);
        // The new bitmap takes the current cache's size; the old cache stays in use until the
        // swap.
        final Bitmap bitmap = Bitmap.createBitmap(mCacheBitmap.getWidth(),
                mCacheBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Clear the cache and redraw the remaining paths, erased ones with CLEAR mode
                canvas.drawColor(Color.TRANSPARENT,
                        PorterDuff.Mode.CLEAR);
                for (PaintPath p : paths) {

                    // editPaint receives mUndoRedoPaint before each draw. The xfermode is then
                    // chosen from isErased, so erased paths clear pixels instead of painting them.
                    p.editPaint(mUndoRedoPaint);

                    if (p.isErased()) {
                        mUndoRedoPaint.setXfermode(mClearXfermode);
                    } else {
                        mUndoRedoPaint.setXfermode(null);
                    }
                    canvas.drawPath(p, mUndoRedoPaint);
                }

                post(new Runnable() {

                    @Override
                    public void run() {
                        // The swap runs on the UI thread only after the worker has finished
                        // drawing, so onDraw only ever sees a complete bitmap.
                        mCacheBitmap = bitmap;
                        mCacheCanvas = canvas;
                        // Strokes committed during the rebuild went into the old cache canvas, so
                        // they are drawn again here. Undo and redo stay blocked until this runs,
                        // so the list has only grown since the copy. Example: copy size 5, list
                        // size 7, index 6 being the live mPaintPath. Index 5 is drawn and index 6
                        // is skipped, since onDraw draws live paths itself.
                        for (int i = paths.size(); i < mPaintPathArray.size(); i++) {
                            PaintPath p = mPaintPathArray.get(i);
                            if (p != mPaintPath && p != mSymmetryPaintPath) {
                                p.editPaint(mUndoRedoPaint);
                                mUndoRedoPaint.setXfermode(p.isErased() ? mClearXfermode : null);
                                canvas.drawPath(p, mUndoRedoPaint);
                            }
                        }
                        invalidate();
                        // Undo and redo reopen only once the new cache is in place.
                        mUndoRedoAvailable = true;
                    }
                });
            }
        }).start();
    }

    /**
     * Moves the newest path onto the redo stack and rebuilds the cache without it. It does nothing
     * when there is no path or a rebuild is still running. In symmetry modes each stroke adds two
     * entries, so each undo removes one half of a mirrored pair.
     */
    public void undo() {

        if (mBufferPaintPathArray == null) {
            mBufferPaintPathArray = new ArrayList<PaintPath>();
        }

        if (!mPaintPathArray.isEmpty() && mUndoRedoAvailable) {
            mUndoRedoAvailable = false;
            int index = mPaintPathArray.size() - 1;
            mBufferPaintPathArray.add(mPaintPathArray.get(index));
            mPaintPathArray.remove(index);
            createCacheBitmap();
        }

    }

    /**
     * Mirrors undo: moves the top of the redo stack back to the end of mPaintPathArray and
     * rebuilds. Nothing happens before the first undo creates the buffer, while the buffer is
     * empty, or during a rebuild.
     */
    public void redo() {
        if (mBufferPaintPathArray != null) {
            if (!mBufferPaintPathArray.isEmpty() && mUndoRedoAvailable) {
                mUndoRedoAvailable = false;
                int index = mBufferPaintPathArray.size() - 1;
                mPaintPathArray.add(mBufferPaintPathArray.get(index));
                mBufferPaintPathArray.remove(index);
                createCacheBitmap();
            }
        }
    }

    /**
     * Draws the background, then the stroke cache, onto canvas. For a BITMAP background, the
     * background drawable is drawn if it is a BitmapDrawable. For a COLOR background,
     * saveBackground false paints plain mBackgroundColor. True draws the background only when it
     * is a BitmapDrawable, which is the tiled translucent version; an opaque color leaves a
     * ColorDrawable, so nothing goes under the strokes.
     */
    public void getDrawingCache(final Canvas canvas,
                                final boolean saveBackground) {
        Drawable bg = getBackground();

        if (mBackgroundType == BackgroundType.BITMAP) {
            if (bg != null && bg instanceof BitmapDrawable) {
                ((BitmapDrawable) bg).draw(canvas);
            }
        } else {
            if (!saveBackground) {
                canvas.drawColor(mBackgroundColor);
            } else if (bg != null && bg instanceof BitmapDrawable) {
                ((BitmapDrawable) bg).draw(canvas);
            }
        }
        canvas.drawBitmap(mCacheBitmap, 0, 0, null);
    }

    /**
     * Wraps the bitmap in a BitmapDrawable and sets it as the background, through setBackground on
     * JELLY_BEAN and later and setBackgroundDrawable before. The type is recorded afterwards, so
     * setBackgroundColor passes COLOR to keep its generated bitmap marked as a color.
     */
    @SuppressLint("NewApi")
    public void setBackgroundBitmap(Bitmap bgBitmap, BackgroundType backgroundType) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(new BitmapDrawable(getContext().getResources(), bgBitmap));
        } else {
            setBackgroundDrawable(new BitmapDrawable(getContext().getResources(), bgBitmap));
        }
        invalidate();
        mBackgroundType = backgroundType;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    /**
     * A color with alpha below 255 is drawn over a repeating transparency_tile on a bitmap of the
     * surface size, which becomes the background, so see-through areas show the tile pattern.
     * Bitmap.createBitmap rejects zero sizes, so this branch needs mSurfaceWidth and
     * mSurfaceHeight above zero, as set by onSizeChanged. An opaque color goes straight to
     * View.setBackgroundColor.
     */
    @SuppressLint("NewApi")
    @Override
    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
        if (Color.alpha(color) < 255) {
            Bitmap bitmap = Bitmap.createBitmap(mSurfaceWidth, mSurfaceHeight,
                    Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            BitmapDrawable tile = new BitmapDrawable(getResources(),
                    BitmapFactory.decodeResource(getResources(),
                            R.drawable.transparency_tile));
            tile.setTileModeX(Shader.TileMode.REPEAT);
            tile.setTileModeY(Shader.TileMode.REPEAT);
            // The tile bounds use the view's current size, and the tile repeats to fill them.
            Rect tileBounds = new Rect(0, 0, getWidth(), getHeight());
            tile.setBounds(tileBounds);
            tile.draw(c);
            c.drawColor(color);
            setBackgroundBitmap(bitmap, BackgroundType.COLOR);
        } else {
            super.setBackgroundColor(color);
            invalidate();
        }
        // Both branches leave the type as COLOR.
        mBackgroundType = BackgroundType.COLOR;
    }

    public int getPaintColor() {
        return mPaintColor;
    }

    /**
     * Only stored. mPaint takes the color at the next ACTION_DOWN, so a stroke in progress keeps
     * its color.
     */
    public void setPaintColor(int color) {
        mPaintColor = color;
    }

    public float getStrokeWidth() {
        // mPaint holds the width in pixels; converting back returns it in dp, the unit
        // setStrokeWidth takes.
        return StrokeWidthView.Converter.pixelsToDp(mPaint.getStrokeWidth(), getContext());
    }

    public void setStrokeWidth(float strokeWidth) {
        // The input is in dp. The pixel value is stored in mStrokeWidth, which is saved with each
        // new path, and on mPaint.
        strokeWidth = StrokeWidthView.Converter.dpToPixels(strokeWidth, getContext());
        mStrokeWidth = strokeWidth;
        mPaint.setStrokeWidth(strokeWidth);
    }

    /**
     * The listeners read this at ACTION_DOWN for the preview color and saved parameters, and again
     * at ACTION_UP to choose CLEAR mode.
     */
    public void setEraserModeEnabled(boolean enabled) {
        mEraserModeEnabled = enabled;
    }

    public DrawingSymmetry getDrawingSymmetry() {
        return mDrawingSymmetry;
    }

    public void setDrawingSymmetry(DrawingSymmetry symmetry) {
        // The listener and draw strategy are swapped together, so the second path is both built
        // and shown.
        mDrawingSymmetry = symmetry;
        setOnTouchListener(getOnTouchListener(symmetry));
        mDrawInterface = getDrawInterface(symmetry);
    }

    /**
     * Returns a listener for one mode: NONE, HORIZONTAL, or any other value handled as VERTICAL.
     * The three differ only in mirroring and in how paths are created.
     */
    private OnTouchListener getOnTouchListener(DrawingSymmetry symmetry) {
        if (symmetry == DrawingSymmetry.NONE) {
            return new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    float x = event.getX();
                    float y = event.getY();

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mX = x;
                            mY = y;
                            // The path enters the list before it has any points. The rebuild's
                            // post-back skips it by identity while it is still the live path.
                            mPaintPathArray.add(mPaintPath);
                            // In eraser mode the preview is drawn in the background color; the
                            // actual erasing happens at commit through CLEAR mode.
                            if (mEraserModeEnabled) {
                                mPaint.setColor(mBackgroundColor);
                            } else {
                                mPaint.setColor(mPaintColor);
                            }
                            // The path keeps the settings it was started with, for later cache
                            // rebuilds. In eraser mode the paint color is saved together with the
                            // eraser flag.
                            mPaintPath.saveParams(mStrokeWidth, mPaintColor,
                                    mPathEffect, mMaskFilter,
                                    mEraserModeEnabled);
                            mPaintPath.moveTo(event.getX(), event.getY());
                            invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // When the up point equals the last accepted point, as in a tap, the
                            // 0.01 offset gives the path a segment of non-zero length, so the
                            // round cap draws a dot.
                            if (mX == event.getX() && mY == event.getY()) {
                                mPaintPath.lineTo(event.getX() + 0.01f, event.getY()
                                        + 0.01f);
                            } else {
                                mPaintPath.lineTo(event.getX(), event.getY());
                            }
                            if (mEraserModeEnabled) {
                                // CLEAR mode turns the stroke's pixels in the cache transparent,
                                // showing the background beneath.
                                mPaint.setXfermode(mClearXfermode);
                            }
                            mPaint.setMaskFilter(mMaskFilter);
                            mCacheCanvas.drawPath(mPaintPath, mPaint);
                            // The xfermode and mask filter are reset so the live preview of the
                            // next stroke draws without them.
                            mPaint.setXfermode(null);
                            mPaint.setMaskFilter(null);
                            // A fresh path for the next stroke; the committed one stays in
                            // mPaintPathArray for undo.
                            mPaintPath = new PaintPath();
                            invalidate();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Example with a 3 px tolerance and last point (10, 20). A move to
                            // (12, 24) has dy 4, so a curve is added with control (10, 20) ending
                            // at the midpoint (11, 22), and (12, 24) becomes the new last point. A
                            // move to (11, 21) is skipped, leaving mX and mY unchanged.
                            float dx = Math.abs(x - mX);
                            float dy = Math.abs(y - mY);
                            if (dx >= mTouchTolerancePx || dy >= mTouchTolerancePx) {
                                mPaintPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                                mX = x;
                                mY = y;
                            }
                            invalidate();
                            break;
                    }
                    return true;
                }
            };
        } else if (symmetry == DrawingSymmetry.HORIZONTAL) {
            return new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    float x = event.getX();
                    float y = event.getY();

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mX = x;
                            mY = y;
                            // Both paths start fresh at each stroke and are listed as two separate
                            // entries.
                            mPaintPath = new PaintPath();
                            mSymmetryPaintPath = new PaintPath();
                            mPaintPathArray.add(mPaintPath);
                            mPaintPathArray.add(mSymmetryPaintPath);
                            if (mEraserModeEnabled) {
                                mPaint.setColor(mBackgroundColor);
                            } else {
                                mPaint.setColor(mPaintColor);
                            }
                            mPaintPath.saveParams(mStrokeWidth, mPaintColor,
                                    mPathEffect, mMaskFilter,
                                    mEraserModeEnabled);
                            mSymmetryPaintPath.saveParams(mStrokeWidth, mPaintColor,
                                    mPathEffect, mMaskFilter,
                                    mEraserModeEnabled);
                            mPaintPath.moveTo(x, y);
                            // Mirrors across the horizontal middle: with a height of 800, y = 100
                            // maps to 700.
                            mSymmetryPaintPath.moveTo(x, mSurfaceHeight - y);
                            invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            if (mX == x && mY == y) {
                                mPaintPath.lineTo(x + 0.01f, y + 0.01f);
                                mSymmetryPaintPath.lineTo(x + 0.01f,
                                        mSurfaceHeight - y + 0.01f);
                            } else {
                                mPaintPath.lineTo(x, y);
                                mSymmetryPaintPath.lineTo(x, mSurfaceHeight - y);
                            }
                            if (mEraserModeEnabled) {
                                mPaint.setXfermode(mClearXfermode);
                            }
                            mPaint.setMaskFilter(mMaskFilter);
                            mCacheCanvas.drawPath(mPaintPath, mPaint);
                            // Both halves are committed with the same paint and erase mode.
                            mCacheCanvas.drawPath(mSymmetryPaintPath, mPaint);
                            mPaint.setXfermode(null);
                            mPaint.setMaskFilter(null);
                            mPaintPath = new PaintPath();
                            mSymmetryPaintPath = new PaintPath();
                            invalidate();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            float dx = Math.abs(x - mX);
                            float dy = Math.abs(y - mY);
                            if (dx >= mTouchTolerancePx || dy >= mTouchTolerancePx) {
                                mPaintPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                                // The mirrored control point is the previous point flipped. The
                                // end ((H - y) + (H - mY)) / 2 equals H minus the main curve's end
                                // y, so the two curves stay exact mirror images.
                                mSymmetryY = mSurfaceHeight - mY;
                                mSymmetryPaintPath.quadTo(mX, mSymmetryY,
                                        (x + mX) / 2, ((mSurfaceHeight - y) + mSymmetryY) / 2);
                                mX = x;
                                mY = y;
                            }
                            invalidate();
                            break;
                    }
                    return true;
                }
            };
        } else {
            // This branch serves VERTICAL and mirrors across the vertical middle: with a width of
            // 600, x = 100 maps to 500.
            return new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    float x = event.getX();
                    float y = event.getY();

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mX = x;
                            mY = y;
                            mPaintPath = new PaintPath();
                            mSymmetryPaintPath = new PaintPath();
                            mPaintPathArray.add(mPaintPath);
                            mPaintPathArray.add(mSymmetryPaintPath);
                            if (mEraserModeEnabled) {
                                mPaint.setColor(mBackgroundColor);
                            } else {
                                mPaint.setColor(mPaintColor);
                            }
                            mPaintPath.saveParams(mStrokeWidth, mPaintColor,
                                    mPathEffect, mMaskFilter,
                                    mEraserModeEnabled);
                            mSymmetryPaintPath.saveParams(mStrokeWidth, mPaintColor,
                                    mPathEffect, mMaskFilter,
                                    mEraserModeEnabled);
                            mPaintPath.moveTo(x, y);
                            mSymmetryPaintPath.moveTo(mSurfaceWidth - x, y);
                            invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            if (mX == x && mY == y) {
                                mPaintPath.lineTo(x + 0.01f, y + 0.01f);
                                mSymmetryPaintPath.lineTo(mSurfaceWidth - x + 0.01f,
                                        y + 0.01f);
                            } else {
                                mPaintPath.lineTo(x, y);
                                mSymmetryPaintPath.lineTo(mSurfaceWidth - x, y);
                            }
                            if (mEraserModeEnabled) {
                                mPaint.setXfermode(mClearXfermode);
                            }
                            mPaint.setMaskFilter(mMaskFilter);
                            mCacheCanvas.drawPath(mPaintPath, mPaint);
                            mCacheCanvas.drawPath(mSymmetryPaintPath, mPaint);
                            mPaint.setXfermode(null);
                            mPaint.setMaskFilter(null);
                            mPaintPath = new PaintPath();
                            mSymmetryPaintPath = new PaintPath();
                            invalidate();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            float dx = Math.abs(x - mX);
                            float dy = Math.abs(y - mY);
                            if (dx >= mTouchTolerancePx || dy >= mTouchTolerancePx) {
                                mPaintPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                                // As in HORIZONTAL, the end x ((W - x) + (W - mX)) / 2 equals W
                                // minus the main curve's end x.
                                mSymmetryX = mSurfaceWidth - mX;
                                mSymmetryPaintPath.quadTo(mSymmetryX, mY,
                                        ((mSurfaceWidth - x) + mSymmetryX) / 2, (y + mY) / 2);
                                mX = x;
                                mY = y;
                            }
                            invalidate();
                            break;
                    }
                    return true;
                }
            };
        }
    }

    /**
     * Each strategy paints the committed cache first, then the live path or paths on top with
     * mPaint, so unfinished strokes show without touching the cache.
     */
    private DrawInterface getDrawInterface(DrawingSymmetry symmetry) {
        if (symmetry == DrawingSymmetry.NONE) {
            return new DrawInterface() {

                @Override
                public void draw(Canvas c) {
                    c.drawBitmap(mCacheBitmap, 0, 0, null);
                    c.drawPath(mPaintPath, mPaint);
                }

            };
        } else {
            // Used for both HORIZONTAL and VERTICAL.
            return new DrawInterface() {

                @Override
                public void draw(Canvas c) {
                    c.drawBitmap(mCacheBitmap, 0, 0, null);
                    c.drawPath(mPaintPath, mPaint);
                    c.drawPath(mSymmetryPaintPath, mPaint);
                }

            };
        }
    }

    /**
     * HORIZONTAL flips y, mirroring top to bottom; VERTICAL flips x, mirroring left to right.
     */
    public static enum DrawingSymmetry {
        HORIZONTAL, VERTICAL, NONE
    }

    public static enum BackgroundType {
        COLOR, BITMAP
    }

    public static enum DrawingTool {
        PENCIL, ERASER
    }

    /**
     * The strategy onDraw delegates to, chosen by getDrawInterface from the symmetry mode.
     */
    public static interface DrawInterface {
        public void draw(Canvas c);
    }
}
