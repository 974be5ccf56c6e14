/*
 * Shows a live sample of the current drawing tool. For a FillTool, a decoded sample image is
 * flood-filled from its bottom-right pixel into a separate overlay bitmap, and both are scaled to
 * the view by one matrix. For other tools, the tool is stepped along a fixed wave path inside a
 * layer that tints the dabs or, for erasers, cuts them out of the background. The color, thickness
 * and background setters redraw the view, and for the fill tool they also refill the overlay.
 * setDrawingTool must run before setThickness or getThickness, because both dereference the tool.
 */
package com.valvofen.paint.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.valvofen.paint.drawing.strokes.BrushStroke;
import com.valvofen.paint.drawing.tools.DrawingTool;
import com.valvofen.paint.drawing.tools.FillTool;
import com.valvofen.paint.utils.DensityUtils;
import com.valvofen.paint.utils.FloodFiller;
import com.ralrevex.fingerpaintfree.R;

public class DrawingToolPreviewView extends View {

    private DrawingTool tool;
    private BrushStroke brush;
    private int backgroundColor = Color.WHITE;
    private int paintColor = Color.BLACK;

    private final Paint strokePaint = new Paint();
    private final Paint erasePaint = new Paint();
    private final Paint fillPaint = new Paint();
    private final NinePatchDrawable overlayDrawable;
    private final BitmapDrawable tileDrawable;
    private final Path path = new Path();
    private final PathMeasure pathMeasure = new PathMeasure();
    /**
     * Length of the wave path, recomputed on each size change; it stays zero until the first one,
     * so drawStrokes then samples only distance 0.
     */
    private float pathLength = 0f;
    private final float[] position = new float[2];
    private final float[] tangent = new float[2];
    private final Matrix matrix = new Matrix();
    /**
     * The sample image with a gradient behind it, and a same-size overlay that receives the fill;
     * both are created for the first FillTool and kept after that.
     */
    private Bitmap previewBitmap, overlayBitmap;

    public DrawingToolPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        strokePaint.setAntiAlias(true);
        erasePaint.setAntiAlias(true);
        // DST_OUT removes the destination wherever the source is drawn, so a layer composited with
        // this paint cuts the strokes' shape out of whatever lies below it.
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        fillPaint.setAntiAlias(true);
        fillPaint.setFilterBitmap(true);

        Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.drawable.tile);
        tileDrawable = new BitmapDrawable(getResources(), b);
        overlayDrawable = (NinePatchDrawable) android.support.v4.content.ContextCompat.getDrawable(getContext(), R.drawable.stroke_view_overlay);
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        invalidate();
    }

    public void setDrawingTool(DrawingTool tool) {
        this.tool = tool;
        brush = this.tool.getBrush();

        if (this.tool instanceof FillTool) {
            if (previewBitmap == null) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inMutable = true;
                previewBitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.fill_preview_image, opts);
                Canvas c = new Canvas(previewBitmap);
                // The gradient is centred on the bottom-right pixel, and its radius is the
                // diagonal to the top-left one, so it spans the image: on a 100x80 image the
                // centre is (99,79) and the radius is hypot(99,79) ≈ 126.7.
                final int w = c.getWidth() - 1;
                final int h = c.getHeight() - 1;
                float radius = (float) Math.hypot(0 - w, 0 - h);
                RadialGradient gradient = new RadialGradient(w, h, radius,
                        new int[]{0xfff2f9ff, 0xff011429}, null, Shader.TileMode.CLAMP);
                fillPaint.setShader(gradient);
                fillPaint.setDither(true);
                // DST_OVER paints the gradient only behind what the image already holds, so it
                // shows through transparent pixels and leaves opaque ones as they are.
                fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
                c.drawPaint(fillPaint);
                // Shader and xfermode are cleared because onDraw reuses fillPaint to draw the two
                // bitmaps.
                fillPaint.setShader(null);
                fillPaint.setXfermode(null);
                overlayBitmap = Bitmap.createBitmap(previewBitmap.getWidth(),
                        previewBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                // The matrix needs the bitmap size, so it is set here as well as on size change,
                // whichever comes first.
                updateMatrix();
            }

            refillPreview();
        }

        invalidate();
    }

    public void setPaintColor(int color) {
        paintColor = color;
        // Alpha is stripped so the SRC_ATOP filter paints opaque RGB onto the strokes' shape. The
        // chosen transparency comes back through the paint alpha when the layer is composited.
        color = Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
        strokePaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        strokePaint.setAlpha(Color.alpha(paintColor));

        if (tool instanceof FillTool) {
            refillPreview();
        }

        invalidate();
    }

    public void setThickness(float thickness) {
        // The cast truncates toward zero, so 12.9 becomes 12.
        tool.setThickness((int) thickness);

        if (tool instanceof FillTool) {
            refillPreview();
        }

        invalidate();
    }

    public float getThickness() {
        return tool.getThickness();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (tool instanceof FillTool) {
            // Image first, then the overlay holding the fill, both through the same scale matrix.
            canvas.drawBitmap(previewBitmap, matrix, fillPaint);
            canvas.drawBitmap(overlayBitmap, matrix, fillPaint);
        } else if (tool != null) {
            boolean erase = tool.isErase();
            // The checkerboard tile shows under a see-through background, and always for erasers,
            // whose strokes punch holes in the background.
            if (Color.alpha(backgroundColor) < 255 || erase) {
                tileDrawable.draw(canvas);
            }

            if (erase) {
                // The outer layer holds the background color. The inner layer, drawn with
                // erasePaint, collects the strokes and cuts them out when composited; restoring to
                // l pops both layers.
                int l = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
                canvas.drawColor(backgroundColor);
                canvas.saveLayer(0, 0, getWidth(), getHeight(), erasePaint, Canvas.ALL_SAVE_FLAG);
                drawStrokes(canvas);
                canvas.restoreToCount(l);
            } else {
                canvas.drawColor(backgroundColor);
                // Strokes go to their own layer so strokePaint's tint and alpha apply once to the
                // whole set, not to each overlapping dab.
                canvas.saveLayer(0, 0, getWidth(), getHeight(), strokePaint, Canvas.ALL_SAVE_FLAG);
                drawStrokes(canvas);
                canvas.restore();
            }
        }

        // The overlay frame is drawn in every case, also when no tool is set.
        overlayDrawable.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // The height spec is ignored and the height follows the width at 3:8: a width of 400 px
        // gives (400 / 4) * 1.5 = 150 px.
        setMeasuredDimension(w, computeHeight(w));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The path, the tile and overlay bounds, and the matrix all depend on the size, so they
        // are rebuilt here.
        buildPath(w, h);
        pathMeasure.setPath(path, false);
        pathLength = pathMeasure.getLength();

        tileDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        tileDrawable.setBounds(0, 0, w, h);

        overlayDrawable.setBounds(0, 0, w, h);

        updateMatrix();
    }

    private int computeHeight(int width) {
        return (int) ((width / 4f) * 1.5f);
    }

    private void updateMatrix() {
        final float vw = getWidth();
        final float vh = getHeight();
        // Does nothing until the view has a size and a preview bitmap exist.
        if (vw > 0 && vh > 0 && previewBitmap != null) {
            matrix.setScale(vw / previewBitmap.getWidth(), vh / previewBitmap.getHeight());
        }
    }

    private void buildPath(int w, int h) {
        // paddingY sets how far the wave reaches from the top and bottom edges, and paddingX insets both ends
        // from the sides.
        final float paddingY = DensityUtils.dpToPixels(20, getContext());
        final float paddingX = DensityUtils.dpToPixels(30, getContext());

        final int wh = w / 2;
        final int hh = h / 2;

        // Wave across the view: from the left edge up through p1, the center, down through p3, to the right edge
        final float[] px = {paddingX, wh - wh / 2, wh, wh + wh / 2, w - paddingX};
        final float[] py = {hh, paddingY, hh, h - paddingY, hh};

        path.reset();
        // Each cubic's first control point sits on its start point, so only the second control
        // point bends the curve toward the top or bottom padding line.
        path.moveTo(px[0], py[0]);
        path.cubicTo(px[0], py[0], px[1], py[1], px[2], py[2]);
        path.cubicTo(px[2], py[2], px[3], py[3], px[4], py[4]);
    }

    private void drawStrokes(Canvas canvas) {
        // Places dabs at every multiple of the tool's step that does not exceed pathLength, so the
        // last dab can fall short of the path's end.
        for (float distance = 0; distance <= pathLength; distance += tool.getStep()) {
            // Samples a tiny distance past the start instead of exactly 0, capped by pathLength
            // for a zero-length path; the tool still receives 0 as the distance.
            float sampleDistance = distance == 0f ? (float) Math.min(Math.pow(10, -10), pathLength) : distance;

            pathMeasure.getPosTan(sampleDistance, position, tangent);
            float scale = brush.computeScale(tangent);
            // applyAt gets each sample before drawAt paints it at the same position and scale.
            tool.applyAt(position[0], position[1], scale, distance);
            tool.drawAt(canvas, position[0], position[1], scale, distance);
        }
    }

    private void refillPreview() {
        // Clears the previous fill so only the new one shows.
        overlayBitmap.eraseColor(Color.TRANSPARENT);
        // The fill is seeded at the bottom-right pixel, which is the centre of the gradient.
        int x = previewBitmap.getWidth() - 1, y = previewBitmap.getHeight() - 1;
        // Thickness doubles as the fill tolerance: a thickness of 25 out of a maximum of 100 gives
        // 0.25.
        float tolerance = tool.getThickness() / (float) tool.getMaxThickness();
        FloodFiller.floodFill(previewBitmap, overlayBitmap, x, y, paintColor, tolerance);
    }
}
