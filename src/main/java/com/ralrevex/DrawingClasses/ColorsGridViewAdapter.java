/*
 * Fills a grid with tappable color swatches, one per entry of the Colors array, and applies the
 * tapped color to the activity in one of three modes fixed at construction. The cell size is
 * computed once in the constructor from screen width, orientation and dimension resources, so each
 * cell is square. Position 0 shows the color picker drawable and opens the activity's picker in
 * the current mode instead of applying a color. The ViewHolder set as each view's tag carries its
 * position, so the single onClick can tell which swatch was tapped; each click ends by hiding the
 * colors dialog.
 */
package com.ralrevex.DrawingClasses;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.ralrevex.fingerpaintfree.Colors;
import com.ralrevex.fingerpaintfree.R;

public class ColorsGridViewAdapter extends BaseAdapter implements View.OnClickListener {

	/**
	 * The activity whose paint, background and stroke lists are changed by clicks.
	 */
	DrawingActivity activity;

	LayoutInflater inflater;

	/**
	 * 0 sets the paint color, 1 sets the background color and keeps strokes, 2 sets the background
	 * and clears every stroke; any other value only hides the dialog.
	 */
	int mode = -1;

	AbsListView.LayoutParams layoutParams;

	Colors colors = new Colors();

	int[] colorsArray = colors.getColors();

	int gridItemSize = 0;

	RelativeLayout bottomLayer;
	RelativeLayout gridViewItem;

	/**
	 * Stored as the view's tag so onClick can read the bound position from the clicked view.
	 */
	static class ViewHolder {						//insted of findViewById
		RelativeLayout parent;
		int position;
	}

	public ColorsGridViewAdapter(int mode, DrawingActivity activity) {

		this.mode = mode;
		this.activity = activity;

		// Has to come before layoutParams, which it sizes, and after activity is assigned, since
		// it reads the activity's resources and display.
		gridItemSize = getThumbnailSize();

		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		layoutParams = new AbsListView.LayoutParams(gridItemSize, gridItemSize);

	}

	@Override
	public int getCount() {
		return colorsArray.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder; // fast view holder

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.colors_grid_item, null);
			// Set only on inflation; recycled views keep the square size already applied.
			convertView.setLayoutParams(layoutParams);
			holder = new ViewHolder();
			holder.parent = (RelativeLayout) convertView;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Position 0 is the picker slot, so its colorsArray entry is never shown.
		if (position != 0) {
			convertView.setBackgroundColor(colorsArray[position]);
		} else {
			convertView.setBackgroundResource(R.drawable.color_picker);
		}

		// Rewritten on every bind because a recycled view may now stand for a different position.
		holder.position = position;

		convertView.setOnClickListener(this);
		// The touch listener returns false, so the click listener still fires.
		convertView.setOnTouchListener(mListener);

		return convertView;
	}

	@Override
	public void onClick(View v) {

		ViewHolder hl = (ViewHolder) v.getTag();
		int colorPosition = hl.position;

		switch (mode) {
		case 0:
			if (colorPosition != 0) {
				// Stored on both the activity and its paint so later strokes use it, then the
				// preview thumbnail is rebuilt.
				activity.PAINT_COLOR = colorsArray[colorPosition];
				activity.paint.setColor(activity.PAINT_COLOR);
				activity.paintImage.setImageBitmap(new BitmapCreator(activity)
						.getColorBitmap(activity.PAINT_COLOR));
			} else
				activity.showColorPicker(0);
			break;
		case 1:
			if (colorPosition != 0) {
				activity.BACKGROUND_COLOR = colorsArray[colorPosition];
				activity.backgroundImage
						.setImageBitmap(new BitmapCreator(activity)
								.getColorBitmap(activity.BACKGROUND_COLOR));
				// Drops any loaded image so the panel draws the solid color.
				activity.backgroundBitmap = null;
			} else
				activity.showColorPicker(1);
			break;
		case 2:
			if (colorPosition != 0) {
				activity.BACKGROUND_COLOR = colorsArray[colorPosition];

				// Locks the same monitor that DrawPanel.onDraw holds, so the render thread never
				// sees the three parallel lists part-way through clearing.
				synchronized (activity.pathArray) {
					activity.cleanArray.clear();
					activity.paintArray.clear();
					activity.pathArray.clear();
					activity.backgroundBitmap = null;
				}

				activity.backgroundImage
						.setImageBitmap(new BitmapCreator(activity)
								.getColorBitmap(activity.BACKGROUND_COLOR));
			} else
				activity.showColorPicker(2);
			break;
		}

		activity.hideColorsDialog();
	}

	View.OnTouchListener mListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Equal start and end alpha with zero duration and fillAfter dims the swatch at
				// once and keeps it dimmed while pressed; up or cancel restores full opacity.
				AlphaAnimation animation = new AlphaAnimation(0.5f, 0.5f);
				animation.setDuration(0);
				animation.setFillAfter(true);
				v.startAnimation(animation);
			} else if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {
				AlphaAnimation animation = new AlphaAnimation(1.0f, 1.0f);
				animation.setDuration(0);
				v.startAnimation(animation);
			}

			return false;
		}
	};

	@SuppressLint("NewApi")
	public int getThumbnailSize() {
		// Spacing gaps are one fewer than columns: 6 and 5 in portrait, 10 and 9 in landscape.
		int columnNum = 6;
		int gridSpacingCount = 5;

		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			columnNum = 10;
			gridSpacingCount = 9;
		}

		int gridItemSpacing = activity.getResources().getDimensionPixelSize(
				R.dimen.grid_view_spacing)
				* gridSpacingCount;

		int colorsPaddingX2 = activity.getResources().getDimensionPixelSize(
				R.dimen.dialog_padding) * 2;

		int colorsDialogMargin = activity.getResources().getDimensionPixelSize(
				R.dimen.colors_dialog_margin);

		int size = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			// for devices API LEVEL >= 13
			Display display = activity.getWindowManager().getDefaultDisplay();
			Point size1 = new Point();
			display.getSize(size1);
			int width1 = size1.x;
			// E.g. width 1080, spacing 4×5=20, padding 16×2=32, margin 28 gives (1080−80)/6 = 166
			// px; the remainder is dropped.
			width1 -= gridItemSpacing + colorsPaddingX2 + colorsDialogMargin;
			size = width1 / columnNum;
		} else {
			// for devices API LEVEL < 13
			Display display = activity.getWindowManager().getDefaultDisplay();
			// The older Display.getWidth path for devices without getSize; the arithmetic matches
			// the branch above.
			int width1 = display.getWidth();
			width1 -= gridItemSpacing + colorsPaddingX2 + colorsDialogMargin;
			size = width1 / columnNum;
		}

		return size;
	}
}
