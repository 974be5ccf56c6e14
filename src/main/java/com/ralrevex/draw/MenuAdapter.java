/*
 * Adapter for the drawing options menu grid: it supplies one ImageView per entry of mIcons, reuses
 * recycled views and tags each one with its position. Positions 0 and 1 show circle swatches
 * generated from the DrawingView's background and paint colors, and position 3 switches between
 * pencil and eraser icons according to the view's mode. A touch dims an item at once and release
 * or cancel restores it. A click forwards the tagged position to the registered
 * OnMenuItemClickListener.
 */
package com.ralrevex.draw;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.valvofen.views.DrawingView;
import com.valvofen.views.StrokeWidthView;
import com.ralrevex.fingerpaintfree.R;

public class MenuAdapter extends BaseAdapter implements View.OnTouchListener,
		View.OnClickListener {

	/**
	 * One icon per menu position, and its length is the adapter's count. getView replaces the
	 * entries at positions 0, 1 and 3, so those entries only hold their indices.
	 */
	private int[] mIcons = {
			R.drawable.ic_draw_options_menu_color,
			R.drawable.ic_draw_options_menu_color,
			R.drawable.ic_draw_options_menu_stroke_width,
			R.drawable.ic_draw_options_menu_pencil,
			R.drawable.ic_draw_options_menu_symetry,
			R.drawable.ic_draw_options_menu_effects,
			R.drawable.ic_draw_options_menu_add_picture,
			R.drawable.ic_draw_options_menu_share,
			R.drawable.ic_draw_options_menu_save,
			R.drawable.ic_draw_options_menu_delete,
			R.drawable.ic_draw_options_menu_undo,
			R.drawable.ic_draw_options_menu_redo, };

	private static final int STROKE_COLOR = 0xFFE5E5E5;

	public interface OnMenuItemClickListener {
		public void onMenuItemClick(int position);
	}

	public interface OnDismissInUndoModeListener {
		public void onDismissInUndoMode();
	}

	private DrawingView mDrawingView;
	/**
	 * setMenuItemSize must run before the first getView, because new item views take these params
	 * when they are created.
	 */
	private AbsListView.LayoutParams mParams;
	/**
	 * One paint shared by every swatch render; getColorIcon sets its style, alpha, shader and
	 * color before each circle.
	 */
	private Paint mPaint;
	private OnMenuItemClickListener mOnMenuItemClickListener;

	public MenuAdapter(DrawingView drawingView) {
		mDrawingView = drawingView;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStrokeWidth(StrokeWidthView.Converter.dpToPixels(1,
				drawingView.getContext()));
	}

	public void setOnMenuItemClickListener(
			OnMenuItemClickListener onMenuItemClickListener) {
		mOnMenuItemClickListener = onMenuItemClickListener;
	}

	public void setMenuItemSize(int widht, int height) {
		mParams = new AbsListView.LayoutParams(widht, height);
	}

	@Override
	public int getCount() {
		return mIcons.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int pos, View imageView, ViewGroup parent) {

		// Only newly created views get listeners, layout params and a scale type; recycled views
		// keep theirs, so only the tag and image are refreshed below.
		if (imageView == null) {
			imageView = new ImageView(mDrawingView.getContext());
			imageView.setLayoutParams(mParams);
			imageView.setOnTouchListener(this);
			imageView.setOnClickListener(this);
			((ImageView) imageView).setScaleType(ImageView.ScaleType.CENTER);
		}
		// onClick reads this tag back as the position.
		imageView.setTag(pos);

		if (pos == 0) {
			((ImageView) imageView).setImageBitmap(getColorIcon(mDrawingView
					.getBackgroundColor()));
		} else if (pos == 1) {
			((ImageView) imageView).setImageBitmap(getColorIcon(mDrawingView
					.getPaintColor()));
		} else if (pos == 3) {
			// The icon tracks the mode only when this view is rebuilt, for example after
			// notifyDataSetChanged.
			if (mDrawingView.isEraserModeEnabled()) {
				((ImageView) imageView)
						.setImageResource(R.drawable.ic_draw_options_menu_eraser);
			} else {
				((ImageView) imageView)
						.setImageResource(R.drawable.ic_draw_options_menu_pencil);
			}
		} else {
			((ImageView) imageView).setImageResource(mIcons[pos]);
		}

		return imageView;
	}

	@SuppressLint("NewApi")
	private Bitmap getColorIcon(int color) {

		Bitmap bm;
		// decodeResource gives an immutable bitmap unless inMutable is set, which needs API 11.
		// Older devices copy into a mutable ARGB_8888 bitmap instead, because a Canvas can only
		// draw into a mutable bitmap.
		if (Build.VERSION.SDK_INT >= 11) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inMutable = true;
			bm = BitmapFactory.decodeResource(mDrawingView.getResources(),
					R.drawable.ic_draw_options_menu_color, options);
		} else {
			bm = BitmapFactory.decodeResource(mDrawingView.getResources(),
					R.drawable.ic_draw_options_menu_color).copy(
					Bitmap.Config.ARGB_8888, true);
		}

		Canvas canvas = new Canvas(bm);

		BitmapDrawable backgroundDrawable = new BitmapDrawable(
				mDrawingView.getResources(), BitmapFactory.decodeResource(
						mDrawingView.getResources(),
						R.drawable.transparency_tile));

		BitmapShader backgroundBitmapShader = new BitmapShader(
				backgroundDrawable.getBitmap(), Shader.TileMode.REPEAT,
				Shader.TileMode.REPEAT);
		// Three circles share the centre and a 20.5 dp radius. The tiled pattern goes first, then
		// the color over it so translucent colors let the pattern show through, then the outline.
		// setAlpha(255) stops an earlier translucent color from fading the pattern.
		int fillRadius = StrokeWidthView.Converter.dpToPixels(20.5f,
				mDrawingView.getContext());

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setAlpha(255);
		mPaint.setShader(backgroundBitmapShader);
		canvas.drawCircle(bm.getWidth() / 2.0f, bm.getHeight() / 2.0f,
				fillRadius, mPaint);

		mPaint.setShader(null);
		mPaint.setColor(color);
		canvas.drawCircle(bm.getWidth() / 2.0f, bm.getHeight() / 2.0f,
				fillRadius, mPaint);

		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(STROKE_COLOR);
		canvas.drawCircle(bm.getWidth() / 2.0f, bm.getHeight() / 2.0f,
				fillRadius, mPaint);

		return bm;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// ACTION_DOWN snaps the view to 0.6 alpha, and up or cancel snaps it back to 1. A
		// zero-duration animation with fill-after holds its end alpha until the next one starts.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			v.clearAnimation();
			v.startAnimation(getOnTouchAnimation(1f, 0.6f));
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			v.clearAnimation();
			v.startAnimation(getOnTouchAnimation(0, 1));
			break;
		}
		// Passing the event back to the view keeps its own click handling, so onClick still fires.
		return v.onTouchEvent(event);
	}

	private AlphaAnimation getOnTouchAnimation(float fromAlpha, float toAlpha) {
		AlphaAnimation alpha = new AlphaAnimation(fromAlpha, toAlpha);
		alpha.setDuration(0);
		alpha.setFillAfter(true);
		return alpha;
	}

	@Override
	public void onClick(View v) {
		// The tag set in getView is an Integer position; when no listener is set, the click is
		// ignored.
		int position = (Integer) v.getTag();

		if (mOnMenuItemClickListener != null) {
			mOnMenuItemClickListener.onMenuItemClick(position);
		}
	}

}
