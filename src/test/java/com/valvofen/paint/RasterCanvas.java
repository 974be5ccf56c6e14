package com.valvofen.paint;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's default graphics only record what a canvas draws. This shadow also puts pixels in
 * the target bitmap, coarsely: a path fills its bounds widened by half the stroke, a colour with a
 * mode fills the bitmap, and a bitmap drawn at a point copies its opaque pixels (or cuts them out
 * under a DST_OUT xfermode). That is enough for the app's dirty rectangles, undo pixels and
 * pipette.
 */
@Implements(Canvas.class)
public class RasterCanvas extends ShadowLegacyCanvas {

    private static final Object DST_OUT = ReflectionHelpers.getField(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT), "porterDuffMode");

    private Bitmap target() {
        return ReflectionHelpers.getField(this, "targetBitmap");
    }

    @Implementation
    protected void drawColor(int color, PorterDuff.Mode mode) {
        super.drawColor(color);
        if (target() != null) {
            target().eraseColor(color);
        }
    }

    @Override
    @Implementation
    protected void drawPath(Path path, Paint paint) {
        super.drawPath(path, paint);
        Bitmap target = target();
        if (target == null) {
            return;
        }
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        float half = Math.max(paint.getStrokeWidth() / 2f, 0.5f);
        Rect area = new Rect((int) Math.floor(bounds.left - half), (int) Math.floor(bounds.top - half),
                (int) Math.ceil(bounds.right + half), (int) Math.ceil(bounds.bottom + half));
        if (area.intersect(0, 0, target.getWidth(), target.getHeight())) {
            for (int y = area.top; y < area.bottom; y++) {
                for (int x = area.left; x < area.right; x++) {
                    target.setPixel(x, y, paint.getColor());
                }
            }
        }
    }

    @Override
    @Implementation
    protected void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
        Bitmap target = target();
        if (target == null || target == bitmap) {
            return;
        }
        boolean cut = paint != null && paint.getXfermode() instanceof PorterDuffXfermode
                && DST_OUT.equals(ReflectionHelpers.getField(paint.getXfermode(), "porterDuffMode"));
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int tx = x + (int) left;
                int ty = y + (int) top;
                int pixel = bitmap.getPixel(x, y);
                if ((pixel >>> 24) != 0 && tx >= 0 && ty >= 0 && tx < target.getWidth() && ty < target.getHeight()) {
                    target.setPixel(tx, ty, cut ? 0 : pixel);
                }
            }
        }
    }
}
