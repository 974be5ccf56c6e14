/*
 * A finger-painting Android View. Touches build a PaintPath, plus a mirrored path when symmetry is
 * on, and both are drawn live over mCacheBitmap. When a stroke ends, touch input is locked and
 * AppendPathRunnable is posted. It rasterizes each path alone into mServiceBitmap, takes its dirty
 * rectangle, saves the cache pixels under it for undo, merges it into mCacheBitmap, records it
 * through ProjectCacheWriter, and then unlocks. Two-finger gestures switch to pan/zoom, which
 * edits mDrawMatrix. checkBounds then clamps that matrix and rebuilds mTouchMatrix, its inverse,
 * used to map touches back to bitmap coordinates. The bitmaps are created in the first
 * onSizeChanged, which therefore must run before any drawing.
 */
package com.valvofen.paint.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.GestureDetectorCompat;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.valvofen.paint.appcomponents.DrawActivity;
import com.valvofen.paint.database.Database;
import com.valvofen.paint.dialogs.ScalePopup;
import com.valvofen.paint.gesture.GestureDetector;
import com.valvofen.paint.projectutils.IncrementalIdGenerator;
import com.valvofen.paint.projectutils.ProjectCacheWriter;
import com.valvofen.paint.projectutils.Style;
import com.valvofen.paint.projectutils.StyleObserver;
import com.valvofen.paint.utils.BitmapUtils;
import com.valvofen.paint.utils.BitmapWrapper;
import com.valvofen.paint.utils.PaintPath;
import com.valvofen.paint.utils.UndoRedoManager;
import com.valvofen.paint.utils.Utils;
import com.ralrevex.fingerpaintfree.R;

import java.lang.ref.WeakReference;

@SuppressLint("ClickableViewAccessibility")
public class DrawingView extends View {
    /**
     * Opaque white in ARGB; the default paint colour below is opaque black.
     */
    public static final int DEFAULT_CANVAS_COLOR = 0xffffffff;
    public static final int DEFAULT_PAINT_COLOR = 0xff000000;
    /**
     * Milliseconds that scroll/zoom mode stays active after the last finger lifts, so a quick new
     * touch keeps panning instead of drawing.
     */
    public static final int SCROLL_MODE_DURATION = 400;
    /**
     * onDraw and getColorAt compare mBackgroundType with == against these constants, which works
     * because the field is only ever assigned these two constants.
     */
    public static final String BG_TYPE_COLOR = "bg_type_color";
    public static final String BG_TYPE_IMAGE = "bg_type_image";

    /**
     * Only one background is active at a time, chosen by mBackgroundType. Setting a colour drops
     * the bitmap, and setting a bitmap keeps the colour only for later use.
     */
    private int mBackgroundColor = DEFAULT_CANVAS_COLOR;
    private BitmapWrapper mBackgroundBitmap;
    private String mBackgroundType = BG_TYPE_COLOR;

    /**
     * Supplies the ids for every ProjectCacheWriter entry written by appendPathOnCacheCanvas, both
     * style changes and paths.
     */
    private IncrementalIdGenerator mIdGen;
    private ProjectCacheWriter mProjectCacheWriter;

    /**
     * Transparent, view-sized layer holding every committed stroke; the background is never drawn
     * into it, so erasing reveals whatever background is active.
     */
    private Bitmap mCacheBitmap;
    /**
     * Scratch bitmap where a single path is drawn alone, so its non-transparent bounds give the
     * area the stroke changed.
     */
    private Bitmap mServiceBitmap;
    /**
     * One off-screen canvas shared by the eraser circle, the eraser proxy, path commits and redo;
     * each user re-targets it with setBitmap before drawing.
     */
    private Canvas mCanvas = new Canvas();
    private SymmetryDrawable mSymmetryDrawable;
    /**
     * Holds a menu item id: item_none, item_horizontal, or any other value, which is treated as
     * vertical mirroring.
     */
    private int mSymmetry = R.id.item_none;
    private ViewFlags mFlags = new ViewFlags();
    private CanvasHelper mCanvasHelper = new CanvasHelper();
    private Rect mDirtyRect = new Rect();

    /**
     * Current brush; its changes reach mOnChangedListener and are also recorded by mStyleObserver
     * for the project cache.
     */
    Style mStyle;
    /**
     * Paint for the stroke still being drawn; committed strokes use mAppendPaint instead.
     */
    Paint mPaint = new Paint();
    private Paint mScaledBitmapPaint = new Paint(); //scaled bitmap paint (filtering)
    /**
     * Null while not zoomed, so bitmaps are drawn unfiltered at 1:1. It points to the filtering
     * paint only while zoomed in.
     */
    private Paint mCurrentScaledBitmapPaint;
    /**
     * General scratch paint; each user resets its xfermode, mask filter, path effect or alpha
     * before drawing with it.
     */
    private Paint mSuppPaint = new Paint();
    private Paint mAppendPaint = new Paint();

    /**
     * CLEAR clears pixels for the live eraser preview. DST_OUT removes cache pixels wherever the
     * committed eraser mask is opaque. SRC copies pixels over whatever is there.
     */
    PorterDuffXfermode mClearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    private PorterDuffXfermode mDstOutMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
    private PorterDuffXfermode mSrcMode = new PorterDuffXfermode(PorterDuff.Mode.SRC);
    private BitmapDrawable mBackgroundTiles;

    private StyleObserver mStyleObserver = new StyleObserver();
    /**
     * Keeps mPaint in step with mStyle. In eraser mode the live path clears pixels and needs the
     * proxy bitmap; otherwise the proxy is freed. The eraser cursor is rebuilt on every change
     * because the stroke width may have changed.
     */
    private Style.OnChangedListener mOnChangedListener = new Style.OnChangedListener() {
        @Override
        public void onChanged(Style style) {
            mPaint.setColor(style.getColor());
            mPaint.setStrokeWidth(style.getStrokeWidth());
            mPaint.setPathEffect(style.getPathEffect());
            if (style.isErased()) {
                mPaint.setXfermode(mClearMode);
                checkEraserProxyBitmap(false);
            } else {
                mPaint.setXfermode(null);
                if (mEraserBitmap != null) {
                    mEraserBitmap.recycle();
                    mEraserBitmap = null;
                }
            }
            checkEraserCircleBitmap();
        }
    };

    /**
     * View-sized copy of the cache, made each frame, into which the live eraser path is cleared;
     * showing it previews the erase without touching mCacheBitmap. Used only when the eraser is
     * not simplified.
     */
    private Bitmap mEraserBitmap;
    /**
     * Cursor ring drawn at the end of a live eraser stroke.
     */
    private Bitmap mEraserCircleBitmap;

    /**
     * View bounds in unscaled coordinates, set in onSizeChanged; checkBounds maps it through
     * mDrawMatrix to find where the content sits on screen.
     */
    private Rect mViewRect = new Rect();
    private RectF mHelpRect = new RectF();
    /**
     * mDrawMatrix maps bitmap coordinates to the screen using uniform scale and translation only;
     * mTouchMatrix maps screen back to bitmap and is rebuilt in checkBounds.
     */
    private Matrix mDrawMatrix = new Matrix();
    private Matrix mTouchMatrix = new Matrix();

    /**
     * Live stroke and its mirror, both null between strokes; AppendPathRunnable commits and clears
     * them.
     */
    private PaintPath mPath;
    private PaintPath mSymmetryPath;
    /**
     * Scratch arrays that avoid allocating while mapping points or reading matrix values.
     */
    private float[] mPoint = new float[2];
    private float[] mMatrixValues = new float[9];
    private AppendPathRunnable mAppendPathRunnable;

    private TouchHelper mTouchHelper;
    private GestureDetector mGestureDetector;
    private GestureDetectorCompat mDetector;

    /**
     * Posted SCROLL_MODE_DURATION after the last finger lifts and removed again on a new
     * ACTION_DOWN, which is what keeps scroll mode alive across quick re-touches.
     */
    private Runnable mScrollCancelRunnable = new Runnable() {
        @Override
        public void run() {
            mFlags.useScrollDetector = false;
        }
    };
    /**
     * Pinch zoom, ignored while a stroke is being drawn. Scale is capped at 25. A gesture that
     * would bring the scale to 1 or below resets to the unzoomed identity, so the view never zooms
     * out past 1:1.
     */
    private GestureDetector.OnScaleGestureListener mOnGestureListener = new GestureDetector.OnScaleGestureListener() {
        @Override
        public boolean onScaleProgress(GestureDetector detector) {
            boolean result = false;
            boolean isDrawingInProgress = mTouchHelper.isDrawingInProgress();
            if (!isDrawingInProgress) {
                mDrawMatrix.getValues(mMatrixValues);
                float scaleFactor = detector.getScaleFactor();
                // Reading only MSCALE_X is enough because the scale is always uniform.
                float pendingScale = scaleFactor * mMatrixValues[Matrix.MSCALE_X];
                if (pendingScale > 1) {
                    // Example: at scale 20 a factor of 1.5 would give 30, so the factor becomes 25
                    // / 20 = 1.25 and lands exactly on 25.
                    if (pendingScale > 25) {
                        scaleFactor = 25 / mMatrixValues[Matrix.MSCALE_X];
                    }

                    mDrawMatrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
                    mFlags.isZoomed = true;
                    mCurrentScaledBitmapPaint = mScaledBitmapPaint;
                } else {
                    mDrawMatrix.reset();
                    mFlags.isZoomed = false;
                    mCurrentScaledBitmapPaint = null;
                }
                // checkBounds refreshes mMatrixValues through getValues, so the popup receives the
                // scale after clamping and recentring.
                checkBounds();
                mScalePreviewPopup.setScale(mMatrixValues[Matrix.MSCALE_X]);
                invalidate();
            }
            // Returns true when the zoom was applied and false while a stroke is in progress.
            return !isDrawingInProgress ? true : result;
        }

        @Override
        public boolean onScaleGestureBegin(GestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleGestureEnd(GestureDetector detector) {
        }
    };
    /**
     * Pans only in scroll mode. distanceX/Y is the previous position minus the current one, so
     * translating by its negative moves the content with the finger.
     */
    private android.view.GestureDetector.SimpleOnGestureListener mOnScrollListener = new android.view.GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!mFlags.useScrollDetector) {
                return false;
            } else {
                mDrawMatrix.postTranslate(-distanceX, -distanceY);
                checkBounds();
                invalidate();
                return true;
            }
        }
    };

    private ScalePopup mScalePreviewPopup;
    private UndoRedoManager mUndoRedoManager;

    /**
     * Sets up paints, style, helpers and detectors. Bitmaps cannot be created here because the
     * view has no size until onSizeChanged.
     */
    @SuppressLint("NewApi")
    public DrawingView(DrawActivity ctx) {
        super(ctx);

        initPaint(mPaint);
        initPaint(mSuppPaint);
        initPaint(mAppendPaint);
        mScaledBitmapPaint.setAntiAlias(true);
        mScaledBitmapPaint.setFilterBitmap(true);
        // mSuppPaint also draws bitmaps (the cache into the eraser proxy, and redo), so it filters
        // them.
        mSuppPaint.setFilterBitmap(true);

        mIdGen = new IncrementalIdGenerator();
        mProjectCacheWriter = new ProjectCacheWriter(ctx);
        mProjectCacheWriter.setSessionId(ctx.getSessionId());

        mStyle = new Style();
        mStyle.setObserver(mStyleObserver);
        mStyle.setColor(DEFAULT_PAINT_COLOR);
        mStyle.setStrokeWidth(Utils.dpToPixels(3, ctx));
        mStyle.setOnChangedListener(mOnChangedListener);
        // Pushes the initial colour and width into mPaint through the listener, so mPaint and
        // mStyle agree before the first touch.
        mStyle.notifyListener();

        mAppendPathRunnable = new AppendPathRunnable(this);
        mTouchHelper = new TouchHelper(ctx);
        setOnTouchListener(mTouchHelper);
        // The size is still zero at this point; onSizeChanged sets the tiles' bounds once the real
        // size is known.
        mBackgroundTiles = BitmapUtils.createBackgroundTiles(getContext(), getWidth(), getHeight(), null);
        setHasChanges(true);

        mGestureDetector = new GestureDetector(ctx, mOnGestureListener);
        mDetector = new GestureDetectorCompat(ctx, mOnScrollListener);

        mSymmetryDrawable = new SymmetryDrawable();

        mScalePreviewPopup = new ScalePopup(this);
        mUndoRedoManager = new UndoRedoManager(this);
    }

    /**
     * Along each axis where the zoomed content is no larger than the view, it is centred. Where it
     * is larger, any gap at an edge is closed. Example: height 1000, scale 2, top at 100 gives
     * yDelta = -100, pinning the top to 0. Top at -1200 and bottom at 800 gives yDelta 200,
     * pinning the bottom to 1000. The inverse touch matrix, touch tolerance and symmetry guide are
     * then updated to match.
     */
    protected void checkBounds() {
        mHelpRect.set(mViewRect);
        mDrawMatrix.mapRect(mHelpRect);

        float xDelta = 0;
        float yDelta = 0;

        float drawHeight = mHelpRect.height();
        float drawWidth = mHelpRect.width();

        int height = getHeight();
        if (drawHeight <= height) {
            yDelta = ((height - drawHeight) / 2) - mHelpRect.top;
        } else {
            if (mHelpRect.top > 0) {
                yDelta = -mHelpRect.top;
            } else if (mHelpRect.bottom < height) {
                yDelta = height - mHelpRect.bottom;
            }
        }

        int width = getWidth();
        if (drawWidth <= width) {
            xDelta = ((width - drawWidth) / 2) - mHelpRect.left;
        } else {
            if (mHelpRect.left > 0) {
                xDelta = -mHelpRect.left;
            } else if (mHelpRect.right < width) {
                xDelta = width - mHelpRect.right;
            }
        }
        mDrawMatrix.postTranslate(xDelta, yDelta);
        mDrawMatrix.getValues(mMatrixValues);

        // Inverts scale s and translation t: a screen point p maps to (p - t) / s, because
        // preTranslate is applied before the scale.
        float reverseScale = 1.0f / mMatrixValues[Matrix.MSCALE_X];
        mTouchMatrix.setScale(reverseScale, reverseScale);
        mTouchMatrix.preTranslate(-mMatrixValues[Matrix.MTRANS_X], -mMatrixValues[Matrix.MTRANS_Y]);

        // Dividing the tolerance by the zoom keeps the movement threshold the same number of
        // screen pixels at any zoom.
        mTouchHelper.setTouchTolleranceScale(reverseScale);
        mSymmetryDrawable.updateBitmapCoords();
    }

    /**
     * Called when a stroke ends. It detaches the touch listener so no new stroke starts, and it
     * makes undo and redo no-ops, until the posted commit calls unlock.
     */
    private void lock() {
        mFlags.isLocked = true;
        setOnTouchListener(null);
    }

    final void unlock() {
        mFlags.isLocked = false;
        setOnTouchListener(mTouchHelper);
    }

    /**
     * Ring size is twice the stroke width minus 2dp, rounded and at least 1. Example: stroke 30px
     * at density 2 gives int(60 - 4 + 0.5) = 56, and the ring of radius 15 is centred at 28. The
     * ring is rebuilt only in eraser mode and only when that size changes.
     */
    private void checkEraserCircleBitmap() {
        float drawRadiusDelta = Utils.dpToPixelsF(2, getContext());
        float strokeWidth = Utils.dpToPixelsF(1, getContext());
        int size = Math.max(1, (int) ((2 * mStyle.getStrokeWidth()) - drawRadiusDelta + .5f));

        if (mStyle.isErased()) {
            if (mEraserCircleBitmap == null || mEraserCircleBitmap.getWidth() != size) {
                if(mEraserCircleBitmap != null) {
                    mEraserCircleBitmap.recycle();
                }
                mEraserCircleBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                mCanvas.setBitmap(mEraserCircleBitmap);

                mSuppPaint.setXfermode(null);
                mSuppPaint.setMaskFilter(null);
                mSuppPaint.setPathEffect(null);

                // below circle
                mSuppPaint.setStrokeWidth(drawRadiusDelta);
                mSuppPaint.setColor(0x90ffffff);
                float lastEraserCircleBitmapRadius = mStyle.getStrokeWidth() / 2f;
                float cycleCoord = size / 2f;
                mCanvas.drawCircle(cycleCoord, cycleCoord, lastEraserCircleBitmapRadius, mSuppPaint);

                // up circle
                mSuppPaint.setStrokeWidth(strokeWidth);
                mSuppPaint.setColor(0x90000000);
                mCanvas.drawCircle(cycleCoord, cycleCoord, lastEraserCircleBitmapRadius, mSuppPaint);
            }
        }
    }

    /**
     * Round caps and joins make the quadTo segments and tap dots look like a round brush; all
     * three stroke paints share this setup.
     */
    private void initPaint(Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setAntiAlias(true);

        // Dithering is enabled only when Utils.hasGingerbread() returns false.
        if (!Utils.hasGingerbread()) {
            paint.setDither(true);
        }
    }

    public Bitmap getServiceBitmap() {
        return mServiceBitmap;
    }

    public ProjectCacheWriter getCacheWriter() {
        return mProjectCacheWriter;
    }

    public IncrementalIdGenerator getIdGenerator() {
        return mIdGen;
    }

    /**
     * When false, onDraw shows only the background and skips the strokes, live paths and symmetry
     * guide.
     */
    public void setMayDrawCacheBitmap(boolean mayDrawCacheBitmap) {
        mFlags.drawCacheBitmap = mayDrawCacheBitmap;
    }

    public void setStyle(Style style) {
        mStyle.set(style);
    }

    public Style getStyle() {
        return mStyle;
    }

    /**
     * Gates only the writes to ProjectCacheWriter; pixels and undo entries are still updated when
     * caching is off.
     */
    public void setCachingEnabled(boolean cachingEnabled) {
        mFlags.cachingEnabled = cachingEnabled;
    }

    /**
     * Commits one finished path. It draws the path alone into the cleared service bitmap and finds
     * the changed area. It saves the cache pixels there for undo, composites the service bitmap
     * onto the cache (drawing or erasing), then logs pending style changes and the path. If
     * nothing was drawn, the cache and log are left unchanged.
     */
    public void appendPathOnCacheCanvas(final PaintPath path) {
        Style style = path.getStyle();
        style.preparePaint(mAppendPaint, false);
        if (style.isErased()) {
            // An eraser stroke is rendered as opaque black, so its alpha gives a full-strength
            // mask for DST_OUT below.
            mAppendPaint.setColor(0xff000000);
        }
        mCanvas.setBitmap(mServiceBitmap);
        // SRC with transparent wipes the previous stroke from the scratch bitmap, since plain
        // drawColor would blend over it.
        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
        mCanvas.drawPath(path, mAppendPaint);
        BitmapUtils.getDirtyRect(mServiceBitmap, mDirtyRect);

        // A dirty rect of -1 means the path left no visible pixels.
        if (mDirtyRect.left != -1 && mDirtyRect.top != -1 && mDirtyRect.right != -1 && mDirtyRect.bottom != -1) {
            UndoRedoManager.UndoRedoEntry entry = new UndoRedoManager.UndoRedoEntry();
            entry.setBounds(mDirtyRect);

            int size = mDirtyRect.width() * mDirtyRect.height();
            // Example: a 100x50 dirty area is 5000 pixels, which needs 20000 bytes. If the manager
            // refuses, the stroke is still merged but gets no undo entry.
            boolean enoughMemory = mUndoRedoManager.checkSizeBeforeAddingNewEntry(size * 4); //4[bytes] = 32[bits]
            if (enoughMemory) {
                // Pixels are copied before the merge below, so they hold the state that undo must
                // restore.
                int[] undoPixels = new int[size];
                mCacheBitmap.getPixels(undoPixels, 0, mDirtyRect.width(), mDirtyRect.left, mDirtyRect.top,
                        mDirtyRect.width(), mDirtyRect.height());
                entry.setUndoPixels(undoPixels);
                entry.setRedoPath(path);
                mUndoRedoManager.add(entry);
            }

            mCanvas.setBitmap(mCacheBitmap);
            // The mask filter, dash effect and alpha are already baked into the service bitmap's
            // pixels, so they are cleared here to avoid applying them twice.
            mAppendPaint.setMaskFilter(null);
            mAppendPaint.setPathEffect(null);
            if (style.isErased()) {
                mAppendPaint.setXfermode(mDstOutMode);
            } else {
                mAppendPaint.setXfermode(null);
            }
            mAppendPaint.setAlpha(0xff);
            mCanvas.drawBitmap(mServiceBitmap, 0, 0, mAppendPaint);

            if (mFlags.cachingEnabled) {
                // Pending style changes are written before the path entry, so the log records the
                // brush before the stroke that used it.
                SparseArray<String> values = mStyleObserver.getChangedValues();
                if (values.size() > 0) {
                    for (int i = 0, size1 = values.size(); i < size1; i++) {
                        int key = values.keyAt(i);
                        String value = values.get(key);
                        mProjectCacheWriter.writeEntry(mIdGen.nextId(), key, value);
                    }
                    mStyleObserver.clearChangedValues();
                }

                path.setId(mIdGen.nextId());
                // ET_PATH marks a path entry. Its id is what undo and redo later pass to
                // setEntryEnabled.
                mProjectCacheWriter.writeEntry(path.getId(), Database.Cache.ET_PATH, path.getPathString());
            }
            path.release();
        }
    }

    /**
     * Allocates the view-sized eraser proxy only in full eraser mode. onSizeChanged forces a new
     * one; otherwise an existing proxy is reused.
     */
    private void checkEraserProxyBitmap(boolean onSizeChanged) {
        if (mStyle.isErased() && !mFlags.useSimplifiedEraser) {
            if (onSizeChanged || mEraserBitmap == null) {
                mEraserBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            }
        }
    }

    /**
     * Draws, in order: the background, then the content under the zoom matrix, then the symmetry
     * guide in screen coordinates. After recycle() it only fills white.
     */
    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        if (mFlags.isRecycled) {
            canvas.drawColor(Color.WHITE);
        } else {
            // The commit is posted rather than run here, so this frame still shows the finished
            // stroke from mPath and the merge happens after drawing.
            if (mFlags.appendPathOnCanvas) {
                post(mAppendPathRunnable);
                mFlags.appendPathOnCanvas = false;
            }
            // An image background is drawn under the zoom matrix. Translucent images get the
            // checker tiles beneath in screen space first.
            if (mBackgroundType == BG_TYPE_IMAGE) {
                if (mFlags.drawBackgroundTiles) {
                    mBackgroundTiles.draw(canvas);
                }
                mCanvasHelper.concat(canvas);
                //mScaledBitmapPaint is a filtering paint
                canvas.drawBitmap(mBackgroundBitmap.getBitmap(), 0, 0, mCurrentScaledBitmapPaint);
            } else {
                // A colour background fills the whole view in screen space; for translucent
                // colours the tiles already contain the colour.
                if (mFlags.drawBackgroundTiles) {
                    mBackgroundTiles.draw(canvas);
                } else {
                    canvas.drawColor(mBackgroundColor);
                }
                mCanvasHelper.concat(canvas);
            }

            if (!mFlags.drawCacheBitmap) {
                mCanvasHelper.unConcat(canvas);
            } else {
                // Full eraser preview: the cache is copied into the proxy with SRC, replacing last
                // frame's contents. The live path then clears pixels in that copy, and the copy is
                // shown, so the background shows through the erased area.
                if (mStyle.isErased() && !mFlags.useSimplifiedEraser && (mPath != null || mSymmetry != R.id.item_none)) {
                    mSuppPaint.setMaskFilter(null);
                    mSuppPaint.setPathEffect(null);
                    mSuppPaint.setAlpha(0xff);
                    mSuppPaint.setXfermode(mSrcMode);
                    mCanvas.setBitmap(mEraserBitmap);
                    mCanvas.drawBitmap(mCacheBitmap, 0, 0, mSuppPaint);

                    mSuppPaint.setXfermode(null);
                    drawLastPaths(mCanvas);
                    canvas.drawBitmap(mEraserBitmap, 0, 0, mCurrentScaledBitmapPaint); //filtering paint
                } else {
                    // For normal paint, and for the simplified eraser that paints with the
                    // background colour, live paths draw straight onto the screen canvas.
                    canvas.drawBitmap(mCacheBitmap, 0, 0, mCurrentScaledBitmapPaint); //filtering paint
                    drawLastPaths(canvas);
                }
                // The matrix is undone before the symmetry guide, because updateBitmapCoords
                // already places the guide in screen coordinates.
                mCanvasHelper.unConcat(canvas);
                if (mSymmetry != R.id.item_none) {
                    mSymmetryDrawable.draw(canvas);
                }
            }
        }
    }

    private void drawLastPaths(Canvas canvas) {
        if (mPath != null) {
            drawLastPath(canvas, mPath);
        }
        if (mSymmetryPath != null) {
            drawLastPath(canvas, mSymmetryPath);
        }
    }

    /**
     * In eraser mode it also centres the cursor ring on the path's last point;
     * checkEraserCircleBitmap builds that ring whenever the style switches to erasing.
     */
    private void drawLastPath(Canvas canvas, PaintPath path) {
        canvas.drawPath(path, mPaint);
        if (mStyle.isErased()) {
            PointF point = path.getLastPoint();
            float radius = mEraserCircleBitmap.getWidth() / 2f;
            canvas.drawBitmap(mEraserCircleBitmap, point.x - radius, point.y - radius, null);
        }
    }

    /**
     * Bitmaps are created only on the first call and sized to that first size; later calls only
     * update mViewRect.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (!mFlags.isInitialized) {
            mBackgroundTiles.setBounds(0, 0, w, h);
            mCacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mServiceBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            checkEraserProxyBitmap(true);
            // Re-applies the current colour now that the size is known, so tiles for a translucent
            // colour are built at full size.
            setBackgroundColor(mBackgroundColor);
            mUndoRedoManager.setDrawingViewSize(w, h);
            mFlags.isInitialized = true;
        }
        mViewRect.set(0, 0, w, h);
    }

    /**
     * Frees the bitmaps and undo history and sets the flags so onDraw only paints white.
     */
    public void recycle() {
        mFlags.isRecycled = true;
        if (mCacheBitmap != null) {
            mCacheBitmap.recycle();
            mCacheBitmap = null;
        }
        if (mEraserBitmap != null) {
            mEraserBitmap.recycle();
            mEraserBitmap = null;
        }
        if (mEraserCircleBitmap != null) {
            mEraserCircleBitmap.recycle();
            mEraserCircleBitmap = null;
        }
        if (mUndoRedoManager != null) {
            mUndoRedoManager.recycle();
            mUndoRedoManager = null;
        }
        mFlags.drawCacheBitmap = false;
        System.gc();
    }

    public String getBackgroundType() {
        return mBackgroundType;
    }

    /**
     * The wrapper is locked while it is marked released. The pixels are recycled only when the
     * wrapper reports it is saved to disk. The field is cleared in every case.
     */
    private void tryRecycleBackgroundBitmap() {
        if(mBackgroundBitmap != null) {
            synchronized (mBackgroundBitmap) {
                mBackgroundBitmap.setIsReleasedInDrawingView(true);
                if(mBackgroundBitmap.isSavedToDisk()) {
                    mBackgroundBitmap.getBitmap().recycle();
                }
            }
        }
        mBackgroundBitmap = null;
    }

    private void recycleBackgroundTiles() {
        if(mBackgroundTiles != null) {
            Bitmap bitmap = mBackgroundTiles.getBitmap();
            if(bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Switches to an image background. Tiles are needed only for images with alpha. They are
     * rebuilt only if the current tiles were made with a background colour, because raw tiles can
     * be reused. Image backgrounds always use the full eraser proxy, since painting a colour could
     * not reveal an image.
     */
    public void setBackgroundBitmap(BitmapWrapper backgroundBitmap) {
        mFlags.hasChanges = true;
        mBackgroundType = BG_TYPE_IMAGE;

        mFlags.drawBackgroundTiles = backgroundBitmap.hasAlpha();
        if (mFlags.drawBackgroundTiles) {
            if (!mFlags.backgroundTilesAreRaw) {
                mFlags.backgroundTilesAreRaw = true;
                recycleBackgroundTiles();
                mBackgroundTiles = BitmapUtils.createBackgroundTiles(getContext(), getWidth(), getHeight(), null);
            }
        }
        // The old wrapper is released before the new one is stored, because
        // tryRecycleBackgroundBitmap acts on the field and then nulls it.
        tryRecycleBackgroundBitmap();
        mBackgroundBitmap = backgroundBitmap;

        mFlags.useSimplifiedEraser = false;
        checkEraserProxyBitmap(false);
        invalidate();
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    /**
     * Example: 0xff336699 is opaque, so there are no tiles and the simplified eraser paints
     * 0xff336699. 0x80ffffff has alpha 128, so tiles are rebuilt with that colour baked in and the
     * full eraser proxy is used.
     */
    @Override
    public void setBackgroundColor(int color) {
        mFlags.hasChanges = true;
        tryRecycleBackgroundBitmap();
        mBackgroundType = BG_TYPE_COLOR;
        mFlags.drawBackgroundTiles = Color.alpha(color) < 255;
        mBackgroundColor = color;
        if (mFlags.drawBackgroundTiles) {
            // Marks the tiles as colour-baked, so a later image background rebuilds raw tiles.
            mFlags.backgroundTilesAreRaw = false;
            recycleBackgroundTiles();
            mBackgroundTiles = BitmapUtils.createBackgroundTiles(getContext(), getWidth(), getHeight(), mBackgroundColor);
        }
        mFlags.useSimplifiedEraser = !mFlags.drawBackgroundTiles;
        if (!mFlags.useSimplifiedEraser) {
            checkEraserProxyBitmap(false);
        }
        invalidate();
    }

    public void setHasChanges(boolean has) {
        mFlags.hasChanges = has;
    }

    public boolean hasChanges() {
        return mFlags.hasChanges;
    }

    public int getSymmetry() {
        return mSymmetry;
    }

    /**
     * The dashed guide bitmap is rebuilt only when the mode actually changes.
     */
    public void setSymmetry(int symmetry) {
        int lastSymmetry = mSymmetry;
        mSymmetry = symmetry;
        if (lastSymmetry != mSymmetry) {
            mSymmetryDrawable.updateSymmetryBitmap();
            invalidate();
        }
    }

    /**
     * Returns the on-screen colour at a view point. It composites the cache pixel over the
     * background colour or image pixel with source-over. Example: top 0x80ff0000 over opaque white
     * gives alpha 1, red 1, and green and blue near 127. Returns 0 when the cache has not been
     * created yet.
     */
    public int getColorAt(int x, int y) {
        mPoint[0] = x;
        mPoint[1] = y;
        // When zoomed, the point is mapped into bitmap coordinates and clamped to the bitmap
        // edges.
        if (mFlags.isZoomed) {
            mTouchMatrix.mapPoints(mPoint);
            x = Math.max(Math.min(getWidth() - 1, (int) mPoint[0]), 0);
            y = Math.max(Math.min(getHeight() - 1, (int) mPoint[1]), 0);
        }

        int lowerPixel = 0;
        int topPixel = 0;
        if (mCacheBitmap != null) {
            if (mBackgroundType == BG_TYPE_COLOR) {
                lowerPixel = mBackgroundColor;
            } else {
                if (mBackgroundBitmap != null) {
                    lowerPixel = mBackgroundBitmap.getBitmap().getPixel(x, y);
                }
            }
            topPixel = mCacheBitmap.getPixel(x, y);
        }

        // >>> keeps the alpha byte positive; >> would sign-extend it for alpha of 128 or more.
        float lowerAlpha = ((lowerPixel >>> 24)) / 255f;
        float lowerRed = ((lowerPixel >> 16) & 0xff) / 255f;
        float lowerGreen = ((lowerPixel >> 8) & 0xff) / 255f;
        float lowerBlue = (lowerPixel & 0xff) / 255f;

        float topAlpha = ((topPixel >>> 24)) / 255f;
        float topRed = ((topPixel >> 16) & 0xff) / 255f;
        float topGreen = ((topPixel >> 8) & 0xff) / 255f;
        float topBlue = (topPixel & 0xff) / 255f;

        float resultAlpha = topAlpha + ((1 - topAlpha) * lowerAlpha);
        float resultRed = topRed * topAlpha + ((1 - topAlpha) * lowerRed);
        float resultGreen = topGreen * topAlpha + ((1 - topAlpha) * lowerGreen);
        float resultBlue = topBlue * topAlpha + ((1 - topAlpha) * lowerBlue);

        int resultColor = Color.argb((int) (resultAlpha * 255), (int) (resultRed * 255),
                (int) (resultGreen * 255), (int) (resultBlue * 255));
        return resultColor;
    }

    /**
     * Ignored while a commit is pending. The manager writes the saved pixels back into the cache,
     * and the matching path entry in the project cache is disabled by its id.
     */
    public void undo() {
        if (!mFlags.isLocked) {
            UndoRedoManager.UndoRedoEntry entry = mUndoRedoManager.undo(mCacheBitmap);
            if (entry != null) {
                mProjectCacheWriter.setEntryEnabled(entry.getRedoPath().getId(), false);
            }
            invalidate();
            setHasChanges(true);
        }
    }

    /**
     * The manager re-draws the stored path using the shared mCanvas and mSuppPaint, so both may be
     * left pointing at or configured for the cache afterwards.
     */
    public void redo() {
        if (!mFlags.isLocked) {
            UndoRedoManager.UndoRedoEntry entry = mUndoRedoManager.redo(mCanvas, mSuppPaint, mCacheBitmap);
            if (entry != null) {
                mProjectCacheWriter.setEntryEnabled(entry.getRedoPath().getId(), true);
            }
            setHasChanges(true);
            invalidate();
        }
    }

    public UndoRedoManager getUndoRedoManager() {
        return mUndoRedoManager;
    }

    /**
     * Draws the same unzoomed composition as onDraw onto the given canvas. When drawTiles is
     * false, a colour background is filled even if translucent, and an image is drawn without
     * tiles.
     */
    public void getDrawingCache(Canvas canvas, boolean drawTiles) {
        if (BG_TYPE_IMAGE.equals(mBackgroundType)) {
            if (drawTiles && mFlags.drawBackgroundTiles) {
                mBackgroundTiles.draw(canvas);
            }
            if (mBackgroundBitmap != null) {
                canvas.drawBitmap(mBackgroundBitmap.getBitmap(), 0, 0, null);
            }
        } else {
            if (drawTiles && mFlags.drawBackgroundTiles) {
                mBackgroundTiles.draw(canvas);
            } else {
                canvas.drawColor(mBackgroundColor);
            }
        }
        canvas.drawBitmap(mCacheBitmap, 0, 0, null);
    }

    static public final class BackgroundType {
        public static final int COLOR = 0;
        public static final int BITMAP = 1;
    }

    private final class ViewFlags {
        boolean isInitialized = false;
        boolean isRecycled = false;
        boolean isLocked = false;
        boolean isZoomed = false;
        /**
         * Cleared by setMayDrawCacheBitmap(false) and by recycle().
         */
        boolean drawCacheBitmap = true;
        boolean drawBackgroundTiles = false;
        /**
         * True when the current tiles were built without a background colour.
         */
        boolean backgroundTilesAreRaw = true;
        /**
         * True for opaque colour backgrounds, where erasing paints the background colour instead
         * of using the proxy bitmap.
         */
        boolean useSimplifiedEraser = true;
        boolean cachingEnabled = true;
        boolean hasChanges = false;
        /**
         * Set by onTouchUp and consumed once by onDraw, which posts the commit.
         */
        boolean appendPathOnCanvas = false;
        /**
         * True from a second finger until SCROLL_MODE_DURATION after the last lift; while set,
         * moves pan and zoom instead of drawing.
         */
        boolean useScrollDetector = false;
    }

    /**
     * Turns touches into strokes. All coordinates are in bitmap space, and the mirror is computed
     * against the current view width or height.
     */
    private class TouchHelper implements OnTouchListener {
        private boolean mDrawingInProgress = false;
        private boolean mPathInitialized = false;
        private boolean mDrawDotWhenUp = true;
        private float[] mPrevTouchPoint = new float[2];
        private float[] mTouchPoint = new float[2];
        private float[] mSurfaceRightBottom = new float[2];

        /**
         * 2.75dp minimum move before a segment is added; the scaled value shrinks with zoom.
         */
        private int mInitialTouchTolerance;
        private float mScaledTouchTollerance;

        public TouchHelper(Context ctx) {
            mInitialTouchTolerance = Utils.dpToPixels(2.75f, ctx);
            mScaledTouchTollerance = mInitialTouchTolerance;
        }

        public boolean isDrawingInProgress() {
            return mDrawingInProgress;
        }

        public void setTouchTolleranceScale(float scale) {
            mScaledTouchTollerance = mInitialTouchTolerance * scale;
        }

        /**
         * Records the starting point, which initPath later uses as the path origin.
         */
        private void onTouchDown(MotionEvent event) {
            mPrevTouchPoint[0] = mTouchPoint[0];
            mPrevTouchPoint[1] = mTouchPoint[1];
        }

        /**
         * Moves under the tolerance on both axes are ignored. Each accepted move curves through
         * the previous point as control and ends at the midpoint. Example: prev (10,10), now
         * (20,30) ends at (15,20). Horizontal mirror with height 800: prev y 100 becomes 700 and y
         * 300 becomes 500, so the mirrored midpoint y is (800 - 300 + 700) / 2 = 600.
         */
        private void onTouchMove(MotionEvent event) {
            final float dx = Math.abs(mTouchPoint[0] - mPrevTouchPoint[0]);
            final float dy = Math.abs(mTouchPoint[1] - mPrevTouchPoint[1]);
            if (dx >= mScaledTouchTollerance || dy >= mScaledTouchTollerance) {
                // The path is created only on the first accepted move, so a touch that never moves
                // creates no path until onTouchUp.
                if (!mPathInitialized) {
                    initPath();
                    mPathInitialized = true;
                }
                mPath.quadTo(mPrevTouchPoint[0], mPrevTouchPoint[1], (mTouchPoint[0] + mPrevTouchPoint[0]) / 2,
                        (mTouchPoint[1] + mPrevTouchPoint[1]) / 2);
                if (mSymmetry == R.id.item_horizontal) {
                    float prevY = mSurfaceRightBottom[1] - mPrevTouchPoint[1];
                    mSymmetryPath.quadTo(mPrevTouchPoint[0], prevY, (mTouchPoint[0] + mPrevTouchPoint[0]) / 2,
                            (mSurfaceRightBottom[1] - mTouchPoint[1] + prevY) / 2);
                } else if (mSymmetry == R.id.item_vertical) {
                    float prevX = mSurfaceRightBottom[0] - mPrevTouchPoint[0];
                    mSymmetryPath.quadTo(prevX, mPrevTouchPoint[1], (mSurfaceRightBottom[0] - mTouchPoint[0] + prevX) / 2,
                            (mTouchPoint[1] + mPrevTouchPoint[1]) / 2);
                }
                mPrevTouchPoint[0] = mTouchPoint[0];
                mPrevTouchPoint[1] = mTouchPoint[1];

                mDrawingInProgress = true;
                mDrawDotWhenUp = false;
                invalidate();
            }
        }

        //MotionEvent event may be null. This happens at onTouchDown when it finishes drawing prev. path
        private void onTouchUp(MotionEvent event) {
            // A tap with no accepted move still needs a path so it can be drawn as a dot.
            if (!mPathInitialized) {
                initPath();
                mPathInitialized = true;
            }

            if (event != null) {
                // A tap draws a 0.01px line, so the round cap renders a dot where a zero-length
                // path might draw nothing.
                if (mDrawDotWhenUp) {
                    mPath.lineTo(mTouchPoint[0] + 0.01f, mTouchPoint[1] + 0.01f);
                    if (mSymmetry == R.id.item_horizontal) {
                        mSymmetryPath.lineTo(mTouchPoint[0] + 0.01f, mSurfaceRightBottom[1] - mTouchPoint[1] + 0.01f);
                    } else if (mSymmetry == R.id.item_vertical) {
                        mSymmetryPath.lineTo(mSurfaceRightBottom[0] - mTouchPoint[0] + 0.01f, mTouchPoint[1] + 0.01f);
                    }
                } else {
                    mPath.lineTo(mTouchPoint[0], mTouchPoint[1]);
                    if (mSymmetry == R.id.item_horizontal) {
                        mSymmetryPath.lineTo(mTouchPoint[0], mSurfaceRightBottom[1] - mTouchPoint[1]);
                    } else if (mSymmetry == R.id.item_vertical) {
                        mSymmetryPath.lineTo(mSurfaceRightBottom[0] - mTouchPoint[0], mTouchPoint[1]);
                    }
                }
            }

            mFlags.appendPathOnCanvas = true; //will be performed from post() in onDraw()
            mFlags.hasChanges = true;

            mPathInitialized = false;

            // Locks before invalidating, so no new stroke can start before onDraw posts the commit
            // that later unlocks.
            lock();
            invalidate();
        }

        /**
         * Starts the stroke and its mirror at the down point. For the simplified eraser, mPaint
         * paints the background colour with normal blending; AppendPathRunnable's second step
         * restores it.
         */
        private void initPath() {
            mPath = new PaintPath(true);
            if (mStyle.isErased() && mFlags.useSimplifiedEraser) {
                mPaint.setXfermode(null);
                mPaint.setColor(mBackgroundColor);
            }
            // The path keeps a clone, so later brush changes do not alter a stroke waiting to be
            // committed or stored for redo; the mirror shares that clone.
            Style style = mStyle.clone();
            mPath.setStyle(style);
            mPath.moveTo(mPrevTouchPoint[0], mPrevTouchPoint[1]);

            if (mSymmetry != R.id.item_none) {
                mSymmetryPath = new PaintPath(true);
                mSymmetryPath.setStyle(style);
                if (mSymmetry == R.id.item_horizontal) {
                    mSymmetryPath.moveTo(mPrevTouchPoint[0], mSurfaceRightBottom[1] - mPrevTouchPoint[1]);
                } else {
                    mSymmetryPath.moveTo(mSurfaceRightBottom[0] - mPrevTouchPoint[0], mPrevTouchPoint[1]);
                }
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The view size is refreshed on every event, so mirroring uses the current dimensions.
            mTouchPoint[0] = event.getX();
            mTouchPoint[1] = event.getY();
            mSurfaceRightBottom[0] = getWidth();
            mSurfaceRightBottom[1] = getHeight();

            if (mFlags.isZoomed) {
                mTouchMatrix.mapPoints(mTouchPoint);
            }

            int action = event.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    // A touch within the scroll grace period cancels the pending end, so this
                    // finger continues panning.
                    if (mFlags.useScrollDetector) {
                        removeCallbacks(mScrollCancelRunnable);
                        mScalePreviewPopup.cancelDismiss();
                        if (!mScalePreviewPopup.isShowing()) {
                            mScalePreviewPopup.show();
                        }
                    }
                    // A stroke still open from an earlier sequence is committed without a final
                    // point (null event).
                    if (mDrawingInProgress) {
                        onTouchUp(null);
                        mDrawingInProgress = false;
                    }
                    mDrawDotWhenUp = true;
                    onTouchDown(event);
                    break;
                }
                // A second finger ends any stroke, suppresses the tap dot, and switches to
                // scroll/zoom mode.
                case MotionEvent.ACTION_POINTER_DOWN: {
                    if (mDrawingInProgress) {
                        onTouchUp(null);
                        mDrawingInProgress = false;
                    }
                    mDrawDotWhenUp = false;
                    mFlags.useScrollDetector = true;
                    mScalePreviewPopup.cancelDismiss();
                    if (!mScalePreviewPopup.isShowing()) {
                        mScalePreviewPopup.show();
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (!mFlags.useScrollDetector) { //false when using 2 fingers
                        onTouchMove(event);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    if(mFlags.useScrollDetector) {
                        // If the delayed end cannot be posted, scroll mode ends at once so drawing
                        // is not blocked.
                        if (!postDelayed(mScrollCancelRunnable, SCROLL_MODE_DURATION)) {
                            mFlags.useScrollDetector = false;
                        }
                    } else {
                        // Commits a stroke that moved, or a tap that should leave a dot.
                        if (mDrawingInProgress || mDrawDotWhenUp) {
                            onTouchUp(event);
                            mDrawingInProgress = false;
                        }
                    }
                    if(mScalePreviewPopup.isShowing()) {
                        mScalePreviewPopup.dismiss();
                    }
                    break;
                }
            }

            // Both detectors receive events only in scroll mode; the returned true consumes every
            // event.
            if (mFlags.useScrollDetector) {
                mDetector.onTouchEvent(event);
                mGestureDetector.onTouchEvent(event);
            }

            return true;
        }
    }

    /**
     * Applies the zoom matrix to the screen canvas and undoes it again. unConcat restores only
     * when concat actually saved, so calls must come in pairs within one onDraw.
     */
    private final class CanvasHelper {
        private int mSaveCount = -1;
        private boolean mWasConcatenated = false;

        public CanvasHelper() {
        }

        public void concat(Canvas canvas) {
            if (mFlags.isZoomed) {
                mSaveCount = canvas.save();
                // Clipping to the view rect keeps the scaled content from drawing outside the
                // view.
                canvas.clipRect(mViewRect);
                canvas.concat(mDrawMatrix);
            }
            mWasConcatenated = mFlags.isZoomed;
        }

        public void unConcat(Canvas canvas) {
            if (mWasConcatenated) {
                canvas.restoreToCount(mSaveCount);
            }
            mWasConcatenated = false;
        }
    }

    /**
     * Draws the dashed mirror axis as a thin bitmap at the view centre. Only its position across
     * the line follows pan and zoom; along the line it always spans the full width or height.
     */
    private final class SymmetryDrawable {
        private Bitmap mBitmap;
        private int[] mNotScaledLeftTop = new int[2];
        private float[] mLeftTop = new float[2];
        private boolean mBitmapVisible = true;
        private Canvas mCanvas = new Canvas();
        private Paint mPaint = new Paint();

        public SymmetryDrawable() {
            Context ctx = getContext();
            mPaint.setColor(DEFAULT_PAINT_COLOR);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(Utils.dpToPixels(3, ctx));
        }

        /**
         * Maps the unscaled top-left through mDrawMatrix, then resets the coordinate along the
         * line. The bitmap is hidden once it is scrolled fully out of view.
         */
        public void updateBitmapCoords() {
            if (mSymmetry != R.id.item_none && mBitmap != null) {
                mLeftTop[0] = mNotScaledLeftTop[0];
                mLeftTop[1] = mNotScaledLeftTop[1];

                mDrawMatrix.mapPoints(mLeftTop);

                if (mSymmetry == R.id.item_horizontal) {
                    mLeftTop[0] = mNotScaledLeftTop[0];
                    float bottom = mLeftTop[1] + mBitmap.getHeight();
                    mBitmapVisible = (bottom > 0) && (mLeftTop[1] < mViewRect.bottom);
                } else {
                    mLeftTop[1] = mNotScaledLeftTop[1];
                    float right = mLeftTop[0] + mBitmap.getWidth();
                    mBitmapVisible = (right > 0) && (mLeftTop[0] < mViewRect.right);
                }
            }
        }

        /**
         * Dash length is fitted so the line holds a whole, odd number of dashes and gaps, starting
         * and ending with a dash. Example: 1280px with 4dp = 8px gives 160 segments of 8, which is
         * even, so the dash becomes 1280 / 159 ≈ 8.05 and gives 159. Example position: height 800
         * and 2px line gives top int(400 - 1 + 0.5) = 399.
         */
        public void updateSymmetryBitmap() {
            if (mBitmap != null) {
                mBitmap.recycle();
                mBitmap = null;
            }
            if (mSymmetry != R.id.item_none) {
                float[] lookupArray = null;
                int lineWidth = Utils.dpToPixels(1, getContext());
                int diff = Utils.dpToPixels(4, DrawingView.this.getContext());
                int lineLength;
                int segmentCount;
                if (mSymmetry == R.id.item_horizontal) {
                    lineLength = getWidth();
                } else {
                    lineLength = getHeight();
                }

                // dash interval chosen so the line has an odd number of dashes
                float dashLength = (float) lineLength / (lineLength / diff);
                segmentCount = (int) (lineLength / dashLength);
                if (segmentCount % 2 != 1) {
                    dashLength = (float) lineLength / (segmentCount - 1);
                }
                mPaint.setPathEffect(new DashPathEffect(new float[]{dashLength, dashLength}, 0));
                if (mSymmetry == R.id.item_horizontal) {
                    mNotScaledLeftTop[0] = 0;
                    mNotScaledLeftTop[1] = (int) (getHeight() / 2f - (lineWidth / 2f) + .5f);
                    mBitmap = Bitmap.createBitmap(getWidth(), lineWidth, Bitmap.Config.ARGB_8888);
                    lookupArray = new float[]{0, lineWidth / 2f, getWidth(), lineWidth / 2f};
                } else {
                    mNotScaledLeftTop[1] = 0;
                    mNotScaledLeftTop[0] = (int) (getWidth() / 2f - (lineWidth / 2f) + .5f);
                    mBitmap = Bitmap.createBitmap(lineWidth, getHeight(), Bitmap.Config.ARGB_8888);
                    lookupArray = new float[]{lineWidth / 2f, 0, lineWidth / 2f, getHeight()};
                }

                mCanvas.setBitmap(mBitmap);
                mCanvas.drawLine(lookupArray[0], lookupArray[1], lookupArray[2], lookupArray[3], mPaint);
                updateBitmapCoords();
            }
        }

        /**
         * Skipped when updateBitmapCoords found the line off screen.
         */
        public void draw(Canvas canvas) {
            if (mBitmapVisible) {
                canvas.drawBitmap(mBitmap, mLeftTop[0], mLeftTop[1], null);
            }
        }
    }

    /**
     * Commits the finished stroke and its mirror, then unlocks. The weak reference keeps a queued
     * runnable from holding a released view.
     */
    static class AppendPathRunnable implements Runnable {
        WeakReference<DrawingView> mWeakView;

        public AppendPathRunnable(DrawingView view) {
            mWeakView = new WeakReference<DrawingView>(view);
        }

        @Override
        public void run() {
            DrawingView view = mWeakView.get();
            if (view != null) {
                if (view.mPath != null) {
                    view.appendPathOnCacheCanvas(view.mPath);
                    view.mPath.release();
                    view.mPath = null;
                }

                // The mirror is committed only if symmetry is still enabled when this runs.
                if (view.mSymmetryPath != null && view.mSymmetry != R.id.item_none) {
                    view.appendPathOnCacheCanvas(view.mSymmetryPath);
                    view.mSymmetryPath.release();
                    view.mSymmetryPath = null;
                }

                //runs later on the UI thread, after the current message has finished
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        DrawingView view = mWeakView.get();
                        if (view != null) {
                            // Undoes initPath's simplified-eraser colour and blending, and only
                            // then re-enables touch.
                            view.mPaint.setXfermode(view.mStyle.isErased() ? view.mClearMode : null);
                            view.mPaint.setColor(view.mStyle.getColor());
                            view.invalidate();
                            view.unlock();
                        }
                    }
                });
            }
        }
    }
}
