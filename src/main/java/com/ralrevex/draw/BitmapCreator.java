/*
 * Renders small bitmaps for the color UI: round palette swatches with a gray rim, action-bar color
 * icons over a checkerboard and cut to a nine-patch shape, and the checkerboard tile itself. The
 * tile is built once in the constructor, and that one BitmapDrawable instance is both drawn by
 * getActionBarIcon and handed out by getTiledBackground, so its bounds and tile modes are shared
 * state. The output, canvas and paint fields are overwritten on each call, so only the returned
 * bitmap carries the result.
 */
package com.ralrevex.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;

import com.ralrevex.fingerpaintfree.R;

public class BitmapCreator {
	Bitmap output;
	Canvas canvas;
	Paint paint;

	float radius = 0;
	float borderSize = 0;
	Context c;
	BitmapDrawable tile;

	public BitmapCreator(Context c) {
		this.c = c;
		borderSize = c.getResources().getDimensionPixelSize(R.dimen.color_border_size);
		createTile();
	}

	/**
	 * Draws a light gray disc filling the square, then the color disc inset by borderSize, which
	 * leaves a gray ring; e.g. size 100 with a 4 px border gives radius 50 and inner radius 46.
	 * Integer division rounds the radius down for odd sizes.
	 */
	public Bitmap getPaletteIcon(int color, int size) {
		radius = size / 2;
		output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(output);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setColor(Color.rgb(208, 208, 208));
		canvas.drawCircle(radius, radius, radius, paint);
		paint.setColor(color);
		canvas.drawCircle(radius, radius, radius - borderSize, paint);
		return output;
	}

	public Bitmap getActionBarIcon(int color) {
		int width = c.getResources().getDimensionPixelSize(R.dimen.instrumentsIconWidth);
		int height = c.getResources().getDimensionPixelSize(R.dimen.instrumentsIconHeight);
		output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setDither(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		Rect bounds = new Rect(0, 0, width, height);
		// The checkerboard is laid down first so that a translucent color drawn over it lets the
		// pattern show through.
		tile.setTileModeX(Shader.TileMode.REPEAT);
		tile.setTileModeY(Shader.TileMode.REPEAT);
		tile.setBounds(bounds);
		tile.draw(canvas);
		paint.setColor(color);
		canvas.drawRect(bounds, paint);
		// Opaque white keeps the paint's own alpha from weakening the mask, so only the nine-patch
		// bitmap's alpha decides which pixels survive.
		paint.setColor(Color.WHITE);
		NinePatchDrawable matrix = (NinePatchDrawable) c.getResources()
				.getDrawable(R.drawable.color_background_matrix);
		Bitmap matrixBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		matrix.setBounds(bounds);
		matrix.draw(new Canvas(matrixBitmap));
		// DST_IN keeps the icon's existing pixels only where the matrix bitmap is opaque, cutting
		// the icon to that shape; the mode is cleared again before the frame is drawn on top.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawBitmap(matrixBitmap, 0, 0, paint);

		NinePatchDrawable top = (NinePatchDrawable) c.getResources().getDrawable(R.drawable.color_background);
		top.setBounds(bounds);
		paint.setXfermode(null);
		top.draw(canvas);
		return output;
	}

	public BitmapDrawable getTiledBackground(int width, int height) {
		tile.setTileModeX(Shader.TileMode.REPEAT);
		tile.setTileModeY(Shader.TileMode.REPEAT);
		return tile;
	}

	/**
	 * Builds a two-by-two checkerboard: white, with gray top-left and bottom-right quarters. For
	 * odd sizes the quarter size rounds down.
	 */
	private void createTile() {
		int size = c.getResources().getDimensionPixelSize(R.dimen.opacityTileSize);
		Bitmap opacityTile = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas cn = new Canvas(opacityTile);
		Paint p = new Paint();
		cn.drawColor(Color.WHITE);
		p.setAntiAlias(true);
		p.setColor(Color.parseColor("#cccccc"));
		cn.drawRect(0, 0, size / 2, size / 2, p);
		cn.drawRect(size / 2, size / 2, size, size, p);
		tile = new BitmapDrawable(c.getResources(), opacityTile);

	}
}
