/*
 * Image view that overlays a draggable crop rectangle with the aspect ratio of a requested output
 * size. setImageBitmap calls update, which centres the largest such rectangle that fits the
 * bitmap, spanning either its full height or its full width. Touch drags then slide the rectangle
 * along the remaining axis only, clamped to the bitmap. getCropRegion reports the rectangle as
 * fractions of the bitmap size. setOutputSize has to be called before the bitmap is set, because
 * update reads the output size.
 */
package com.valvofen.paint.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valvofen.paint.utils.Utils;

public class ImageCropView extends ImageView {
	/**
	 * Records the bitmap dimension in which the crop rectangle is smaller than the bitmap, which
	 * is also the axis it moves along.
	 */
	public final static int SCALED_SIDE_HEIGHT = 0;
	public final static int SCALED_SIDE_WIDTH = 1;
	private Context mContext;
	private int mCropLineWidth = 0;
	private float mCropLineCenter;
	private RectF mCropRect;
	private RectF mStrokeRect;
	private int mSide;
	private Paint mPaint;
	private float mTouchDownPoint = 0f;
	private int mBitmapWidth = 0;
	private int mBitmapHeight = 0;
	private Bitmap mBitmap;
	private int mOutputHeight;
	private int mOutputWidth;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public ImageCropView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.STROKE);
		mCropLineWidth = Utils.dpToPixels(2.0f, mContext);
		mPaint.setStrokeWidth(mCropLineWidth);
		if(Utils.hasHoneycomb()){
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}
	
	public void setOutputSize(int outputWidth, int outputHeight) {
		mOutputWidth = outputWidth;
		mOutputHeight = outputHeight;
	}
	
	private void setCropRectangle(float left, float top, float right, float bottom, int side) {
		mSide = side;
		// The rectangle is stored inset by half the line width, so the stroke drawn on it lies
		// inside the crop area.
		mCropLineCenter = (float) mCropLineWidth / 2;
		mCropRect = new RectF(left + mCropLineCenter,
				top + mCropLineCenter,
				right - mCropLineCenter,
				bottom - mCropLineCenter);
	}
	
	public int getScaledSide() {
		// Returns the opposite constant, which is the dimension the crop rectangle spans in full.
		return (mSide == SCALED_SIDE_HEIGHT) ? SCALED_SIDE_WIDTH : SCALED_SIDE_HEIGHT;
	}
	
	public RectF getCropRegion() {
				// Undoes the half-line inset and divides by the bitmap size. For a 1000x500
				// bitmap, square output and a 2 px line, the rectangle 251..749 x 1..499 is
				// reported as 0.25, 0, 0.75, 1.
				return new RectF((mCropRect.left - mCropLineCenter) / (float) mBitmapWidth,
						(mCropRect.top - mCropLineCenter) / (float) mBitmapHeight,
						(mCropRect.right + mCropLineCenter) / (float) mBitmapWidth,
						(mCropRect.bottom + mCropLineCenter) / (float) mBitmapHeight);
	}
	
	public void update(int bitmapWidth, int bitmapHeight) {
		mBitmapHeight = bitmapHeight;
		mBitmapWidth = bitmapWidth;
		float margin = (float) mCropLineWidth / 2;
				mStrokeRect = new RectF(margin,
						margin,
						bitmapWidth - margin,
						bitmapHeight - margin);
		
		float bitmapAspect = (float) bitmapWidth / (float) bitmapHeight;
		float outputAspect = (float) mOutputWidth / (float) mOutputHeight;
			// Worked example for a 1000x500 bitmap and square output: bitmapAspect 2 ≥ 1, so
			// scaledX = 500 and left = 250, giving a rectangle that moves horizontally.
			if (bitmapAspect >= outputAspect) {
				/* The crop rectangle takes the full bitmap height
				 * and moves horizontally.
				 */
				float scaledX = (float) bitmapHeight * outputAspect;
				float left = (bitmapWidth - scaledX) / 2;
				setCropRectangle(left, 0, left + scaledX, bitmapHeight, SCALED_SIDE_WIDTH);
			} else {
				/* The crop rectangle takes the full bitmap width
				 * and moves vertically.
				 */
				float scaledY = (float) bitmapWidth / outputAspect;
				float top = (bitmapHeight - scaledY) / 2;
				setCropRectangle(0, top, bitmapWidth, top + scaledY, SCALED_SIDE_HEIGHT);
			}
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		mBitmap = bitmap;
		if(bitmap != null){
			update(mBitmap.getWidth(), mBitmap.getHeight());
			// The layout params are replaced with WRAP_CONTENT, centred FrameLayout params; the
			// crop and touch math treats view coordinates as bitmap pixels.
			FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			lParams.gravity = Gravity.CENTER;
			setLayoutParams(lParams);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
@Override
	public boolean onTouchEvent(MotionEvent event) {
	// Only DOWN and MOVE are consumed; other actions return false. DOWN stores the offset between
	// the crop edge and the finger, so dragging keeps the grab point under the finger instead of
	// jumping the edge to it.
	int action = event.getAction();
	boolean result = false;
	switch (action) {
	case MotionEvent.ACTION_DOWN:
		if(mSide == SCALED_SIDE_WIDTH) {
			mTouchDownPoint = mCropRect.left - event.getX();
		} else {
			mTouchDownPoint = mCropRect.top - event.getY();
		}
		result = true;
		break;
	case MotionEvent.ACTION_MOVE:
		if(mSide == SCALED_SIDE_WIDTH) {
			float left = event.getX() + mTouchDownPoint;
			// Keeps left between mCropLineCenter and bitmapWidth - width - mCropLineCenter so the
			// stroke stays on the bitmap. For a 1000 px bitmap, a rectangle 498 px wide and a
			// centre of 1, left stays within 1..501.
			if(left < mCropLineCenter) {
				left = mCropLineCenter;
			}
			if(mCropRect.width() + left + mCropLineCenter > mBitmap.getWidth()) {
				left = mBitmap.getWidth() - mCropRect.width() - mCropLineCenter;
			}
			mCropRect.offsetTo(left, mCropRect.top);
		} else {
			float top = event.getY() + mTouchDownPoint;
			if(top < mCropLineCenter) {
				top = mCropLineCenter;
			}
			if(mCropRect.height() + top + mCropLineCenter > mBitmap.getHeight()) {
				top = mBitmap.getHeight() - mCropRect.height() - mCropLineCenter;
			}
			mCropRect.offsetTo(mCropRect.left, top);
		}
		result = true;
		invalidate();
		break;
	}
	return result;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Draws a light grey frame around the whole bitmap, then the blue crop rectangle over it;
		// both rectangles are null until a bitmap is set.
		if(mStrokeRect != null) {
			mPaint.setColor(0xffd3d3d3);
			canvas.drawRect(mStrokeRect, mPaint);
		}
		if(mCropRect != null) {
			mPaint.setColor(0xff2175cd);
			canvas.drawRect(mCropRect, mPaint);
		}
	}
	
}
