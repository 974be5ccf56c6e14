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

    private Bitmap mTarget;

    @Override
    @Implementation
    protected void __constructor__(Bitmap bitmap) {
        super.__constructor__(bitmap);
        mTarget = bitmap;
    }

    @Override
    @Implementation
    protected void setBitmap(Bitmap bitmap) {
        super.setBitmap(bitmap);
        mTarget = bitmap;
    }

    @Implementation
    protected void drawColor(int color, PorterDuff.Mode mode) {
        super.drawColor(color);
        if (mTarget != null) {
            mTarget.eraseColor(color);
        }
    }

    @Override
    @Implementation
    protected void drawPath(Path path, Paint paint) {
        super.drawPath(path, paint);
        if (mTarget == null) {
            return;
        }
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        float half = Math.max(paint.getStrokeWidth() / 2f, 0.5f);
        Rect area = new Rect((int) Math.floor(bounds.left - half), (int) Math.floor(bounds.top - half),
                (int) Math.ceil(bounds.right + half), (int) Math.ceil(bounds.bottom + half));
        if (area.intersect(0, 0, mTarget.getWidth(), mTarget.getHeight())) {
            for (int y = area.top; y < area.bottom; y++) {
                for (int x = area.left; x < area.right; x++) {
                    mTarget.setPixel(x, y, paint.getColor());
                }
            }
        }
    }

    @Override
    @Implementation
    protected void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
        super.drawBitmap(bitmap, left, top, paint);
        if (mTarget == null || mTarget == bitmap) {
            return;
        }
        boolean cut = paint != null && paint.getXfermode() instanceof PorterDuffXfermode
                && ReflectionHelpers.getField(paint.getXfermode(), "porterDuffMode") == PorterDuff.Mode.DST_OUT;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int tx = x + (int) left;
                int ty = y + (int) top;
                int pixel = bitmap.getPixel(x, y);
                if ((pixel >>> 24) != 0 && tx >= 0 && ty >= 0 && tx < mTarget.getWidth() && ty < mTarget.getHeight()) {
                    mTarget.setPixel(tx, ty, cut ? 0 : pixel);
                }
            }
        }
    }
}
