/*
 * Builds the draw callbacks a DrawingView uses to render itself: the background bitmap, then the
 * cache bitmap, then only the newest stroke, or the newest two in symmetry mode, each styled from
 * its own PaintPath. The callbacks read the bitmaps, path list, paint and divider coordinates from
 * fields at each draw rather than capturing them in getDrawInterface. So the setters must run
 * before the first draw, and later calls show up on the next one.
 */
package com.ralrevex.draw;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import com.valvofen.views.DrawingView;
import com.valvofen.views.StrokeWidthView;
import com.ralrevex.fingerpaintfree.R;

import java.util.ArrayList;

public class DrawInterfaceManager {
	
	/**
	 * Dashed, 1 dp, black stroke for the symmetry divider, configured once in the constructor from
	 * dimension resources.
	 */
	private Paint mDividerPaint = new Paint();
	private Bitmap mBackground;
	private Bitmap mCache;
	private ArrayList<PaintPath> mPaintPathArray;
	private Paint mPaint;
	private float mSymmetryDividerLineCoords[];

	public DrawInterfaceManager(Context context) {
		
		mDividerPaint.setColor(Color.BLACK);
		mDividerPaint.setStyle(Paint.Style.STROKE);
		Resources res = context.getResources();
		int interval = res.getDimensionPixelSize(R.dimen.symmetry_stroke_interval);
		int length = res.getDimensionPixelSize(R.dimen.symmetry_stroke_length);
		// The first dimension sets the drawn segment and the second sets the gap; phase 0 starts
		// each line on a segment.
		mDividerPaint.setPathEffect(new DashPathEffect(new float[] {interval, length}, 0));
		mDividerPaint.setStrokeWidth(StrokeWidthView.Converter.dpToPixels(1, context));
		
	}
	
	public void setPaintPath(ArrayList<PaintPath> paintPathArray) {
		mPaintPathArray = paintPathArray;
	}
	
	public void setBackgroundBitamp(Bitmap background) {
		mBackground = background;
	}
	
	public void setCacheBitamp(Bitmap cache) {
		mCache = cache;
	}
	
	public void setPaint(Paint paint) {
		mPaint = paint;
	}
	
	public void setSymmetryDividerLineCoords(float startX, float startY,
			float stopX, float stopY) {
		
		mSymmetryDividerLineCoords = new float[] {
			startX,
			startY,
			stopX,
			stopY,
		};
		
	}
	
	public DrawingView.DrawInterface getDrawInterface(DrawingView.DrawingSymmetry symmetry) {
		
		if(symmetry == DrawingView.DrawingSymmetry.NONE) {
			
			return new DrawingView.DrawInterface() {
				
				@Override
				public void draw(Canvas canvas) {
					canvas.drawBitmap(mBackground, 0, 0, null);
					canvas.drawBitmap(mCache, 0, 0, null);
					// Only the last path is drawn live, so anything else must already be in the
					// cache bitmap to appear. The shared paint is restyled from that path before
					// drawing.
					if(!mPaintPathArray.isEmpty()) {
						PaintPath path = mPaintPathArray.get(mPaintPathArray.size() - 1);
						path.editPaint(mPaint);
						canvas.drawPath(path, mPaint);
					}
				}
			};
			
		} else {
			
			return new DrawingView.DrawInterface() {
				
				@Override
				public void draw(Canvas canvas) {
					canvas.drawBitmap(mBackground, 0, 0, null);
					canvas.drawBitmap(mCache, 0, 0, null);
					if(!mPaintPathArray.isEmpty()) {
						// the last two paths are the stroke and its mirrored copy
						int lastIndex = mPaintPathArray.size() - 1;
						PaintPath path1 = mPaintPathArray.get(lastIndex);
						PaintPath path2 = mPaintPathArray.get(lastIndex - 1);
						path1.editPaint(mPaint);
						canvas.drawPath(path1, mPaint);
						path2.editPaint(mPaint);
						canvas.drawPath(path2, mPaint);
					}
					// The divider is drawn last so it sits above the strokes;
					// setSymmetryDividerLineCoords must have been called first, since that is the
					// only place the array is created.
					canvas.drawLine(mSymmetryDividerLineCoords[0],
							mSymmetryDividerLineCoords[1],
							mSymmetryDividerLineCoords[2],
							mSymmetryDividerLineCoords[3],
							mDividerPaint);
					
				}
			};
		}
		
	}


}
