/*
 * Surface view that repaints the drawing on its own thread between resume and pause. Each frame
 * layers the background color, the background bitmap and the cache bitmap held by the activity,
 * then the newest path. It reads the activity's fields directly and holds the path list's lock
 * while it touches that list. A checkerboard from the activity's BitmapCreator is drawn first
 * whenever the background alpha is not 255.
 */
package com.ralrevex.draw;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class DrawPanel extends SurfaceView implements Runnable {
	SurfaceHolder panelHolder;
	BitmapDrawable background;
	Rect bounds;
	/**
	 * Written by the UI thread and read by the drawing thread, hence volatile, so that pause()
	 * stops the loop.
	 */
	volatile boolean isRunning = false;
	Thread drawThred = null;
	int index = 0;
	Eraser eraser = new Eraser();
	private Paint mPaint = new Paint();
	DrawingActivity activity;

	@SuppressLint("NewApi")
	public DrawPanel(DrawingActivity activity) {
		super(activity);
		this.activity = activity;
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setDither(true);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setAntiAlias(true);
		drawBackground();
		panelHolder = getHolder();
	}

	@SuppressLint("WrongCall")
	public void run() {
		while (isRunning) {
			if (panelHolder.getSurface().isValid()) {
				Canvas cna = panelHolder.lockCanvas();
				if (activity.backgroundColorAlpha != 255) {
					// Bounds are set every frame because the tile drawable is shared, and
					// getActionBarIcon resets its bounds to icon size.
					background.setBounds(bounds);
					background.draw(cna);
				}
				onDraw(cna);
				panelHolder.unlockCanvasAndPost(cna);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(activity.backgroundColor);
		if (activity.backgroundBitmap != null) {
			canvas.drawBitmap(activity.backgroundBitmap, 0, 0, null);
		}
		if (activity.backgroundCache != null) {
			canvas.drawBitmap(activity.backgroundCache, 0, 0, null);
		}
		synchronized (activity.pathArray) {
			// Only the latest path is drawn, and only while drawLastPath is set. Once the finger
			// has stopped, the path is drawn one final time and the flag is cleared.
			if (!activity.pathArray.isEmpty() && activity.drawLastPath) {
				int index = activity.pathArray.size() - 1;
				PaintPath path = activity.pathArray.get(index);
				if (activity.drawingMode == mOnClickListener.DrawingMode.ERASER) {
					eraser.paint.setStrokeWidth(activity.strokeWidth);
					// The eraser strokes in the background color at the current stroke width.
					eraser.paint.setColor(activity.backgroundColor);
					canvas.drawPath(path, eraser.paint);
				} else {
					path.editPaint(mPaint);
					canvas.drawPath(path, mPaint);
				}
				// A non-normal path has its mirror stored just before it in the list, and the
				// mirror is drawn the same way.
				if (path.getPathMode() != PaintPath.PathMode.NORMAL) {
					PaintPath mirrorPath = activity.pathArray.get(index - 1);
					if (activity.drawingMode == mOnClickListener.DrawingMode.ERASER) {
						eraser.paint.setStrokeWidth(activity.strokeWidth);
						eraser.paint.setColor(activity.backgroundColor);
						canvas.drawPath(mirrorPath, eraser.paint);
					} else {
						mirrorPath.editPaint(mPaint);
						canvas.drawPath(mirrorPath, mPaint);
					}
				}
				if (!activity.fingerIsMoving) {
					activity.drawLastPath = false;
				}
			}
		}
	}

	/**
	 * Requires a prior resume(). The join waits for the loop to finish its current frame before
	 * the thread reference is dropped.
	 */
	public void pause() {
		isRunning = false;
		try {
			drawThred.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		drawThred = null;

	}

	public void resume() {
		isRunning = true;
		drawThred = new Thread(this);
		drawThred.start();
	}

	/**
	 * Runs from the constructor, so activity.bc must already exist. The bounds cover the whole
	 * display, whatever the view's own size.
	 */
	private void drawBackground() {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		background = activity.bc.getTiledBackground(metrics.widthPixels, metrics.heightPixels);
		bounds = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);

	}

}
