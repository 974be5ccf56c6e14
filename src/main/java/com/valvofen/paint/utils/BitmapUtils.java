/*
 * Static bitmap helpers for scaling, reading image bounds without decoding pixels, choosing a
 * power-of-two sample size, saving as PNG, recycling, building a tiled background from
 * R.drawable.tile, measuring memory use and fitting a centered square. Two methods are native and
 * come from the BitmapUtils library, which the static initializer loads on first use of the class.
 */
package com.valvofen.paint.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;

import com.ralrevex.fingerpaintfree.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitmapUtils {

    static {
        // If the library cannot be loaded, System.loadLibrary throws UnsatisfiedLinkError and
        // class initialization fails. No method of this class, native or not, can then be called.
        System.loadLibrary("BitmapUtils");
    }

    /**
     * Stretches the whole source into a new width by height ARGB_8888 bitmap with bilinear
     * filtering; aspect ratio is not preserved. With needRecycleSource true, the caller must not
     * use source afterwards.
     */
    public static final Bitmap scaleBitmap(final Bitmap source, final int width,
                                           final int height, boolean needRecycleSource) {
        final Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(result);
        final RectF rectF = new RectF(0, 0, width, height);
        canvas.drawBitmap(source, null, rectF, new Paint(Paint.FILTER_BITMAP_FLAG));
        if (needRecycleSource) {
            source.recycle();
        }
        return result;
    }

    private static native boolean nativeHasTransparentPixels(final Bitmap bitmap);

    public native static void getDirtyRect(final Bitmap bitmap, final Rect rect);

    public static final Point getBitmapSize(final int rotation, final Uri fileUri, final Context context) throws FileNotFoundException {
        InputStream stream = null;
        try {
            stream = context.getContentResolver().openInputStream(fileUri);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);
            final Point point;
            // Only 0 and 180 keep the decoded order. Any other value swaps it, so a 4000x3000
            // image at rotation 90 gives (3000, 4000).
            switch (rotation) {
                case 0:
                case 180:
                    point = new Point(options.outWidth, options.outHeight);
                    break;
                default:
                    point = new Point(options.outHeight, options.outWidth);
                    break;
            }
            return point;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A missing file leaves the result at {0, 0}, which getRectInCenterOfImage treats as empty. An
     * unreadable image gives the -1 values BitmapFactory reports on a decode error.
     */
    public static final int[] getBitmapSize(File srcFile) {
        final int[] result = new int[2];
        InputStream stream = null;
        try {
            stream = new FileInputStream(srcFile);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);
            result[0] = options.outWidth;
            result[1] = options.outHeight;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Doubles the factor while both half dimensions, divided by it, still exceed the request. For
     * 4000x3000 and a 1000x1000 request: halves are 2000 and 1500; at factor 1 both exceed 1000,
     * so it becomes 2; at 2, 2000/2 = 1000 is not greater, so 2 is returned and decoding yields
     * 2000x1500.
     */
    public static final int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * createNewFile does not create missing parent directories. Flush and close failures are only
     * printed, so the caller sees exceptions from creating or opening the file alone.
     */
    public static void saveBitmapToFile(final Bitmap bitmap, final File file) throws IOException {
        if (!file.exists()) {
            file.createNewFile();
        }
        OutputStream outStream = null;
        try {
            outStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
        } finally {
            if (outStream != null) {
                try {
                    outStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The drawable must not be drawn after this call, since its bitmap is recycled. Null or
     * non-bitmap drawables are ignored.
     */
    public static final void recyclePotentialBitmapDrawable(Drawable drawable) {
        if (drawable != null && drawable instanceof BitmapDrawable) {
            final Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    public static final boolean hasTransparentPixels(final Bitmap bitmap) {
        return nativeHasTransparentPixels(bitmap);
    }

    public static final BitmapDrawable createBackgroundTiles(final Context context,
                                                             final int width, final int height, final Integer extraColor) {
        final Resources resources = context.getResources();
        final int originalTileDimension = Utils.dpToPixels(16.0F, context);

        // The tile edge is a whole multiple of the 16 dp pattern and is about a quarter of the
        // shorter side. If that converts to 32 px, then for 1080x1920: 1080 / 4 = 270, 270 / 32 =
        // 8, so the tile is 256 px. Below 128 px the count is 0, and the next line falls back to
        // 32.
        final int sourcePatternCount = Math.min(width, height) / 4 / originalTileDimension;
        final int tileDimension = sourcePatternCount * originalTileDimension;

        final int finalTileDimension = Math.max(tileDimension, originalTileDimension);

        final Bitmap tile = Bitmap.createBitmap(finalTileDimension, finalTileDimension,
                                                       Bitmap.Config.ARGB_8888);

        final Canvas tileCanvas = new Canvas(tile);

        final Bitmap tilePattern = BitmapFactory.decodeResource(context.getResources(), R.drawable.tile);

        final BitmapDrawable tileDrawable = new BitmapDrawable(resources, tilePattern);

        tileDrawable.setBounds(0, 0, finalTileDimension, finalTileDimension);
        tileDrawable.setTileModeX(Shader.TileMode.REPEAT);
        tileDrawable.setTileModeY(Shader.TileMode.REPEAT);

        tileDrawable.draw(tileCanvas);
        if (extraColor != null) {
            // drawColor blends over the pattern, so a translucent extraColor tints it rather than
            // covering it.
            tileCanvas.drawColor(extraColor);
        }

        final BitmapDrawable result = new BitmapDrawable(resources, tile);
        result.setBounds(0, 0, width, height);
        result.setTileModeX(Shader.TileMode.REPEAT);
        result.setTileModeY(Shader.TileMode.REPEAT);

        return result;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static int getBitmapSize(final BitmapDrawable bitmapDrawable) {
        final Bitmap bitmap = bitmapDrawable.getBitmap();

        // On KitKat and later the allocation size is reported, which can exceed getByteCount for a
        // reused bitmap. Older levels fall back to the byte count, then to rowBytes times height.
        if (Utils.hasKitKat()) {
            return bitmap.getAllocationByteCount();
        } else if (Utils.hasHoneycombMR1()) {
            return bitmap.getByteCount();
        } else {
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
    }

    /**
     * Writes the largest centered square into rect. For 400x300: top 0, bottom 300, half-width
     * 150, left 200 - 150 = 50, right 350. Top and bottom must be set before rect.height() is
     * read, and likewise left and right before rect.width().
     */
    public static void getRectInCenterOfImage(int[] imageSize, Rect rect) {
        if (imageSize[0] == 0 && imageSize[1] == 0) {
            rect.setEmpty();
        } else {
            if ((float) imageSize[0] / (float) imageSize[1] > 1) {
                rect.top = 0;
                rect.bottom = imageSize[1];
                float halfRectWidth = (float) rect.height() / 2;
                rect.left = (int) ((float) imageSize[0] / 2 - halfRectWidth);
                rect.right = (int) ((float) imageSize[0] / 2 + halfRectWidth);
            } else {
                rect.left = 0;
                rect.right = imageSize[0];
                float halfRectHeight = (float) rect.width() / 2;
                rect.top = (int) ((float) imageSize[1] / 2 - halfRectHeight);
                rect.bottom = (int) ((float) imageSize[1] / 2 + halfRectHeight);
            }
        }
    }

    public static void getRectInCenterOfImage(File imageFile, Rect rect) {
        int[] imageSize = getBitmapSize(imageFile);
        getRectInCenterOfImage(imageSize, rect);
    }

}
