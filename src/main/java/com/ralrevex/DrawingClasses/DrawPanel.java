/*
 * A SurfaceView that is redrawn continuously on its own thread from the activity's shared drawing
 * state. resume starts the loop; pause stops it and joins the thread, so each pause follows a
 * resume. Each frame fills black, then the background color and optional background bitmap, then
 * every stored path with its paint, or in the background color when flagged as erased. pathArray,
 * paintArray and cleanArray are parallel lists indexed together and read under pathArray's lock.
 */
package com.ralrevex.DrawingClasses;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

@SuppressLint("WrongCall")
public class DrawPanel extends SurfaceView  implements Runnable {
		
	/**
	 * Volatile because pause and resume write it on the UI thread while the loop reads it.
	 */
	volatile boolean isRunning = false;
	Thread drawThred = null;
	SurfaceHolder panelHolder;
	DrawingActivity activity;
    Paint eraserPaint;
    int index = 0;
	
	public DrawPanel(Context context, DrawingActivity activity) {
		super(context);
		this.activity = activity;
		panelHolder = getHolder();	
	}

	@Override
	public void run() {
		while (isRunning) {
			// The surface may not exist yet or may already be destroyed; the loop keeps spinning
			// until it is valid again.
			if (panelHolder.getSurface().isValid()) {
				Canvas cna = panelHolder.lockCanvas();
				cna.drawARGB(255, 0, 0, 0);
				onDraw(cna);
				panelHolder.unlockCanvasAndPost(cna);
			}
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

        canvas.drawColor(activity.BACKGROUND_COLOR);
        if(activity.backgroundBitmap != null) {
            canvas.drawBitmap(activity.backgroundBitmap, 0, 0, null);
        }
        synchronized (activity.pathArray) {
            for (Path path : activity.pathArray) {
                // The path's position selects its entries in the two parallel lists.
                index = activity.pathArray.indexOf(path);
                if (!activity.cleanArray.get(index)) {
                    canvas.drawPath(path, activity.paintArray.get(index));
                } else {
                    // The stored paint itself is recolored to the current background, so erased
                    // strokes match whatever background is now set.
                    eraserPaint = activity.paintArray.get(index);
                    eraserPaint.setColor(activity.BACKGROUND_COLOR);
                    canvas.drawPath(path, eraserPaint);
                }
            }
        }

	}
	
	public void pause(){
		isRunning = false;
		try {
			// Waits for the current frame to be posted so the surface is not used after pause
			// returns.
			drawThred.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		drawThred = null;
	}
	
	public void resume(){
		isRunning = true;
		drawThred = new Thread (this);
		drawThred.start();
	}
}
