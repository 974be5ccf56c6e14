/*
 * Draws a ring of a given color into the caller's icon bitmap, adding a soft shadow for
 * translucent or near-white colors and showing a repeated tile pattern through translucent ones.
 * One Paint, Canvas and Matrix are reused across calls, and the canvas is switched between the
 * icon and the drawing view's service bitmap, so calls must not overlap. The bounds set by
 * setTransparencyTileSize decide both the tile size and how the tiles are centered.
 */
package com.valvofen.paint.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader.TileMode;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;

import com.valvofen.paint.appcomponents.DrawActivity;
import com.valvofen.paint.views.DrawingView;
import com.ralrevex.fingerpaintfree.R;

public class ColorCircleCreator {
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Xfermode mSrcInMode = new PorterDuffXfermode(Mode.SRC_IN);
    private Canvas mCanvas = new Canvas();
    private Matrix mMatrix = new Matrix();

    private BlurMaskFilter mShadow;
    private BitmapDrawable mTiles;
    private DrawingView mView;

    public ColorCircleCreator(Context context) {
        mView = ((DrawActivity)context).getDrawingView();
        mTiles = (BitmapDrawable) context.getResources().getDrawable(R.drawable.tile);
        // SRC_IN lets the tiles appear only where pixels already exist, which is the black ring
        // drawn just before them.
        mTiles.getPaint().setXfermode(mSrcInMode);
        mTiles.setTileModeX(TileMode.REPEAT);
        mTiles.setTileModeY(TileMode.REPEAT);
        mShadow = new BlurMaskFilter(Utils.dpToPixelsF(1, context), BlurMaskFilter.Blur.NORMAL);
    }

    public void setTransparencyTileSize(int size) {
        mTiles.setBounds(0, 0, size, size);
    }

    public Bitmap makeIcon(Bitmap iconBitmap, int color, float innerRadius, float outerRadius) {
        mCanvas.setBitmap(iconBitmap);
        float mid = iconBitmap.getWidth() / 2f;
        // Near-white means an RGB average above 200, e.g. 0xFFE0E0E0 averages 224 and takes the
        // shadow path.
        boolean isWhite = (Color.red(color) + Color.green(color) + Color.blue(color)) / 3f > 200;
        // With inner 10 and outer 16 the stroke is 6 wide, drawn at
        // radius 13.
        float strokeWidth = (outerRadius - innerRadius);
        mPaint.setStyle(Style.STROKE);
        mPaint.setStrokeWidth(strokeWidth);
        float radius = innerRadius + strokeWidth / 2;

        boolean hasAlpha = false;
        if (Color.alpha(color) < 255) {
            hasAlpha = true;
        }

        // SRC with a transparent color wipes the icon, so pixels from a previous call do not show
        // through.
        mCanvas.drawColor(0x00000000, Mode.SRC);
        if(hasAlpha || isWhite) {

            // A blurred black ring at alpha 0x42 goes underneath as a shadow; the mask filter is
            // removed right after so the colored ring stays sharp.
            mPaint.setMaskFilter(mShadow);
            mPaint.setColor(0x42000000);
            mCanvas.drawCircle(mid, mid, radius, mPaint);
            mPaint.setMaskFilter(null);

            // The colored ring is composed on the separate service bitmap so the SRC_ATOP tint
            // below cannot touch the shadow; the result is then copied over the shadow.
            Bitmap serviceBitmap = mView.getServiceBitmap();
            mCanvas.setBitmap(serviceBitmap);
            mCanvas.drawColor(0x00000000, Mode.CLEAR);

            mPaint.setStrokeWidth(strokeWidth);

            if (hasAlpha) {
                mPaint.setColor(Color.BLACK);
                mCanvas.drawCircle(mid, mid, radius, mPaint);

                mCanvas.save();
                // Moves the tile bounds' center onto the icon center, e.g. 20-pixel tiles on a
                // 48-pixel icon are shifted by 14.
                mMatrix.setTranslate(mid-mTiles.getBounds().exactCenterX(), mid-mTiles.getBounds().exactCenterY());
                mCanvas.concat(mMatrix);
                mTiles.draw(mCanvas);
                mCanvas.restore();
                // SRC_ATOP tints only pixels that already exist, so the translucent color covers
                // the tiled ring and nothing outside it.
                mCanvas.drawColor(color, Mode.SRC_ATOP);
            } else {
                mPaint.setColor(color);
                mCanvas.drawCircle(mid, mid, radius, mPaint);
            }
            mCanvas.setBitmap(iconBitmap);
            mCanvas.drawBitmap(serviceBitmap, 0, 0, null);
        } else {
            mPaint.setColor(color);
            mCanvas.drawCircle(mid, mid, radius, mPaint);
        }

        return iconBitmap;
    }
}
