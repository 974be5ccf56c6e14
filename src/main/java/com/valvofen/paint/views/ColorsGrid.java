/*
 * Lays out a grid of round color swatches supplied by an Adapter and reports the tapped color.
 * onSizeChanged computes the swatch size and renders one shared overlay bitmap: a light square
 * with a round transparent hole and a faint blurred ring. It then builds the items, each with its
 * own bounds; setAdapter rebuilds items only after that first size change. On a press, the touched
 * item is drawn faded, and a release inside the same item fires performClick and the listener.
 * mPaint is shared between onSizeChanged and onDraw, so its style, mask and xfermode must be reset
 * after each use.
 */
package com.valvofen.paint.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valvofen.paint.appcomponents.DrawActivity;
import com.valvofen.paint.utils.Utils;
import com.ralrevex.fingerpaintfree.R;

import java.util.ArrayList;

public class ColorsGrid extends View {
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mNumColumns = 6;
	private int mNumRows = 2;
	/**
	 * Gap in pixels between swatches and around the grid edge.
	 */
	private float mMargin = 0.0f;
	/**
	 * Items cannot be positioned before the width is known, so setAdapter waits for this flag.
	 */
	private boolean mFirstLayoutOccured = false;
	private Adapter mAdapter;
	private ArrayList<ColorItem> mColorItems = new ArrayList<>();
	/**
	 * Set to -1 when no press is in progress.
	 */
	private int mSelectedItemIndex = -1;
	private OnColorPickedListener mListener;
	private Bitmap mTopLayer;
	private int mItemSize = 1;
	private Canvas mCanvas = new Canvas();
	private BitmapDrawable mTransparencyTiles;

	public interface OnColorPickedListener {
		public void onColorPicked(int color);
	}

	public static abstract class Adapter {
		public abstract int getSize();

		public abstract int getColor(int position);
	}

	public ColorsGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTransparencyTiles = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.tile));
		mTransparencyTiles.setTileModeX(Shader.TileMode.REPEAT);
		mTransparencyTiles.setTileModeY(Shader.TileMode.REPEAT);

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// plug click listener so that no click events will be set in
				// activity's layout
			}
		});
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		float x = event.getX();
		float y = event.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// The first matching item wins. A press outside every swatch still returns true and
			// leaves the index at -1.
			for (int i = 0; i < mColorItems.size(); i++) {
				ColorItem colorItem = mColorItems.get(i);
				if (contains(colorItem.bounds, x, y)) {
					colorItem.selected = true;
					mSelectedItemIndex = i;
					invalidate();
					break;
				}
			}
			return true;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// The size check guards against the item list being rebuilt smaller between DOWN and
			// UP.
			if (mSelectedItemIndex != -1 && mSelectedItemIndex < mColorItems.size()) {
				ColorItem colorItem = mColorItems.get(mSelectedItemIndex);
				colorItem.selected = false;
				// A release outside the pressed swatch, or a cancel, clears the highlight without
				// picking a color.
				if (contains(colorItem.bounds, x, y)) {
					if (action != MotionEvent.ACTION_CANCEL) {
						performClick();
						if (mListener != null) {
							mListener.onColorPicked(colorItem.color);
						}
					}
				}
			}
			mSelectedItemIndex = -1;
			invalidate();
			return true;
		}
		return false;
	}

	private boolean contains(Rect r, float x, float y) {
		// Edges are inclusive, so a pixel on a shared border matches the first item in list order.
		return (r.left <= x && r.right >= x) && (r.top <= y && r.bottom >= y);
	}

	private class ColorItem {
		public Rect bounds;
		public int color;
		public boolean selected;

		public ColorItem() {
			bounds = new Rect();
			selected = false;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// For example, a width of 360, a margin of 12 and 6 columns give (360 - 84) / 6 = 46.
		float colorItemSize = (w - mMargin * (mNumColumns + 1)) / mNumColumns;

		// Rounds the size and adds 2px; 46 becomes 48.
		mItemSize = (int) (colorItemSize + 0.5f) + 2;
		// The context must be a DrawActivity. Its drawing view's service bitmap is used as scratch
		// space, and its top-left mItemSize square is overwritten.
		Bitmap servicebitmap = ((DrawActivity) getContext()).getDrawingView().getServiceBitmap();
		mCanvas.setBitmap(servicebitmap);

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(0xfff5f5f5);
		mCanvas.drawRect(0, 0, mItemSize, mItemSize, mPaint);

		// CLEAR punches a transparent circle into the light square, so the swatch color shows only
		// inside the circle.
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		mCanvas.drawCircle(mItemSize / 2.0f, mItemSize / 2.0f, colorItemSize / 2.0f, mPaint);
		mPaint.setXfermode(null);

		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(Utils.dpToPixelsF(1, getContext()));
		// Draws a 1dp ring in translucent black, softened by a blur of one third of a dp.
		mPaint.setMaskFilter(new BlurMaskFilter(Utils.dpToPixelsF(1.0f / 3.0f, getContext()), BlurMaskFilter.Blur.NORMAL));

		mPaint.setColor(0x30000000);
		if (mTopLayer != null) {
			// The previous overlay is recycled before it is replaced.
			mTopLayer.recycle();
		}
		mTopLayer = Bitmap.createBitmap(mItemSize, mItemSize, Bitmap.Config.ARGB_8888);
		mCanvas.setBitmap(mTopLayer);
		mCanvas.drawCircle(mItemSize / 2.0f, mItemSize / 2.0f, colorItemSize / 2.0f, mPaint);
		mPaint.setMaskFilter(null);
		// The square with its hole is drawn over the ring; only its top-left mItemSize area fits
		// into mTopLayer.
		mCanvas.drawBitmap(servicebitmap, 0, 0, null);
		// FILL is restored because onDraw draws the swatch rectangles with this paint.
		mPaint.setStyle(Paint.Style.FILL);

		// Items need the width, so they are built here on every size change. Later adapter changes go through
		// setAdapter.
		if (mAdapter != null) {
			setAdapterInternal();
		}
		mFirstLayoutOccured = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (ColorItem colorItem : mColorItems) {
			mPaint.setColor(colorItem.color);
			if (colorItem.selected) {
				// The selected item is drawn at alpha 100 of 255, and the alpha is reset at the
				// end of each iteration.
				mPaint.setAlpha(100);
			}
			
			if (Color.alpha(colorItem.color) < 255){
				mTransparencyTiles.setBounds(colorItem.bounds);
				mTransparencyTiles.draw(canvas);
			}

			canvas.drawRect(colorItem.bounds, mPaint);
			// The overlay covers the rectangle's corners, leaving a round swatch.
			canvas.drawBitmap(mTopLayer, colorItem.bounds.left, colorItem.bounds.top, null);
			mPaint.setAlpha(255);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int measuredWidth = getMeasuredWidth();
		setMeasuredDimension(measuredWidth, getHeight(measuredWidth, mMargin, mNumColumns, mNumRows));
	}

	private void setAdapterInternal() {
		if (mAdapter != null){
			int size = mAdapter.getSize();
			
			if (size != 0){
				int curPos = 0;
				// Integer halving truncates odd sizes.
				int itemRadius = mItemSize / 2;
	
				mColorItems = new ArrayList<ColorItem>();
				float colorItemSize = (getWidth() - mMargin * (mNumColumns + 1)) / mNumColumns;
				float x = mMargin + colorItemSize / 2.0f;
				float y = mMargin + colorItemSize / 2.0f;
	
				// Cells are filled row by row. Filling stops at the adapter size or at rows times
				// columns, whichever comes first; with 12 cells and 14 colors, the last two colors
				// are ignored.
				outterloop: for (int row = 0; row < mNumRows; row++) {
					for (int col = 0; col < mNumColumns; col++) {
						ColorItem item = new ColorItem();
						mColorItems.add(item);
						// For example, with a margin of 12, a size of 46 and a radius of 24, the
						// first center is at 35, so left = 11 and right = 59.
						item.bounds.left = (int) (x - itemRadius + 0.5f);
						item.bounds.right = item.bounds.left + mItemSize;
						item.bounds.top = (int) (y - itemRadius + 0.5f);
						item.bounds.bottom = item.bounds.top + mItemSize;
						item.color = mAdapter.getColor(curPos);
	
						curPos++;
	
						if (curPos == size) {
							break outterloop;
						}
	
						x += mMargin + colorItemSize;
					}
					y += mMargin + colorItemSize;
					x = mMargin + colorItemSize / 2.0f;
				}
				invalidate();
				return;
			}
		}
		// A missing adapter, or one with no colors, empties the grid.
		mColorItems.clear();
		invalidate();
	}

	public static int getHeight(int viewWidth, float margin, int col, int row) {
		float colorItemSize = (viewWidth - (col + 1) * margin) / col;
		// For example, 360 wide, a margin of 12, 6 columns and 2 rows give 46 * 2 + 3 * 12 = 128.
		return (int) (row * colorItemSize + (row + 1) * margin);
	}

	/**
	 * The margin, row and column setters do not re-lay out the view; they take effect at the next
	 * measure or size change.
	 */
	public void setMargin(int margin) {
		mMargin = margin;
	}

	public void setNumRows(int numRows) {
		mNumRows = numRows;
	}

	public void setNumColumns(int numColumns) {
		mNumColumns = numColumns;
	}

	public void setOnColorPickedListener(OnColorPickedListener listener) {
		mListener = listener;
	}

	public void setAdapter(final Adapter adapter) {
		mAdapter = adapter;
		// Before the first size change, the adapter is only stored and onSizeChanged builds the
		// items.
		if (mFirstLayoutOccured) {
			setAdapterInternal();
		}
	}

	public void notifyDatasetChanged() {
		setAdapter(mAdapter);
	}
}
