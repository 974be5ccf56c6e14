/*
 * Grid adapter that shows a fixed palette as round swatches and applies a tapped color according
 * to the picker mode stored as the tab host's tag. Cell sizes come from the width of the
 * activity's drawing area, so that view must already be laid out when the adapter is built. A tap
 * does one of three things: sets the paint color, sets a plain background color, or clears all
 * paths and restarts with the new background. Each branch refreshes the matching action-bar icon,
 * and every tap ends by hiding the tab host.
 */
package com.ralrevex.draw;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ralrevex.fingerpaintfree.R;

public class ColorsAdapter extends BaseAdapter implements View.OnClickListener {
	public enum PickerMode {
		PAINT_COLOR, BACKGROUD_COLOR, CLEAR_COLOR
	};

	private int gridItemSize = 0;
	private int colorSircleSize = 0;
	private int padding = 0;
	private int chosenColor = -1;
	private DrawingActivity c;
	private BitmapCreator bc;
	private int[] colors1 = { Color.rgb(229, 0, 0), Color.rgb(3, 67, 223), Color.rgb(21, 176, 26),
			Color.rgb(255, 129, 192), Color.rgb(126, 30, 156), Color.rgb(249, 115, 6), Color.rgb(255, 255, 20),
			Color.rgb(117, 187, 253), Color.rgb(209, 178, 111), Color.rgb(0, 255, 255), Color.rgb(101, 55, 0),
			Color.rgb(6, 90, 12), Color.rgb(146, 149, 145), Color.rgb(255, 255, 255), Color.rgb(0, 0, 0),
			Color.rgb(154, 14, 234), Color.rgb(6, 194, 172), Color.rgb(110, 117, 14), Color.rgb(255, 121, 108),
			Color.rgb(199, 253, 181), Color.rgb(173, 129, 80), Color.rgb(199, 253, 181), Color.rgb(206, 162, 253),
			Color.rgb(193, 198, 252), Color.rgb(254, 47, 74), Color.rgb(1, 77, 78), Color.rgb(255, 2, 141),
			Color.rgb(142, 130, 254), Color.rgb(1, 101, 252), Color.rgb(4, 216, 178), Color.rgb(219, 180, 12),
			Color.rgb(143, 255, 159), Color.rgb(107, 139, 164), Color.rgb(213, 182, 10), Color.rgb(81, 101, 114),
			Color.rgb(199, 159, 239), Color.rgb(4, 2, 115), Color.rgb(255, 207, 220), Color.rgb(4, 133, 209),
			Color.rgb(255, 71, 76), Color.rgb(210, 189, 10), Color.rgb(255, 255, 132), Color.rgb(237, 13, 217),
			Color.rgb(216, 220, 214), Color.rgb(92, 169, 4), Color.rgb(126, 244, 204), Color.rgb(205, 253, 2),
			Color.rgb(75, 1, 1), Color.rgb(254, 178, 9), Color.rgb(168, 143, 89) };

	public ColorsAdapter(DrawingActivity c) {
		this.c = c;
		getItemSize();
		bc = new BitmapCreator(c);
	}

	@Override
	public int getCount() {
		return colors1.length;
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
	public View getView(int pos, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = new ImageView(c);
			convertView.setPadding(padding, padding, padding, padding);
			convertView.setLayoutParams(new AbsListView.LayoutParams(gridItemSize, gridItemSize));
		}
		// The swatch color rides on the view's tag so that onClick can read it back. Recycled
		// views get a new tag and a freshly drawn bitmap on each bind.
		convertView.setTag(colors1[pos]);
		convertView.setOnClickListener(this);
		((ImageView) convertView).setImageBitmap(bc.getPaletteIcon(colors1[pos], colorSircleSize));

		return convertView;
	}

	/**
	 * Landscape uses eight columns and portrait five, and each cell is a square of that fraction
	 * of the parent's width. For example, a 1000 px wide parent in portrait with 20 px padding
	 * gives 200 px cells and 160 px circles. A parent width of 0 gives cells of size 0.
	 */
	private void getItemSize() {
		int maxSize = c.getResources().getDimensionPixelSize(R.dimen.maxCircleSize);
		if (c.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			gridItemSize = c.surfaceParent.getWidth() / 8;
			c.colorsPicker.setNumColumns(8);
		} else {
			gridItemSize = c.surfaceParent.getWidth() / 5;
		}
		padding = c.getResources().getDimensionPixelSize(R.dimen.colorPadding);
		colorSircleSize = gridItemSize - padding * 2;
		if (colorSircleSize > maxSize) {
			padding = (gridItemSize - maxSize) / 2;
		}
	}

	@Override
	public void onClick(View v) {
		chosenColor = (Integer) v.getTag();
		// Swatch taps always apply full alpha, 255.
		setColor((PickerMode) c.tabHost.getTag(), chosenColor, 255);
	}

	/**
	 * Paint mode updates the activity's paint and its icon. Background mode drops any background
	 * bitmap so the plain color shows. Any other mode also wipes every path and the cache.
	 */
	public void setColor(PickerMode mode, int color, int alpha) {
		if (mode == PickerMode.PAINT_COLOR) {
			c.paintColor = color;
			c.paint.setColor(c.paintColor);
			c.paintImage.setImageBitmap(c.bc.getActionBarIcon(c.paintColor));
			c.paintColorAlpha = alpha;
		} else if (mode == PickerMode.BACKGROUD_COLOR) {
			c.backgroundColor = color;
			c.backgroundImage.setImageBitmap(c.bc.getActionBarIcon(c.backgroundColor));
			c.backgroundBitmap = null;
			c.backgroundColorAlpha = alpha;
		} else {
			c.backgroundColor = color;
			c.backgroundColorAlpha = alpha;
			// The path list and background bitmap are cleared under the pathArray lock, the same
			// lock the drawing thread holds while it reads the path list.
			synchronized (c.pathArray) {
				c.pathArray.clear();
				c.backgroundBitmap = null;
			}
			// A fresh, fully transparent bitmap the size of the drawing area replaces the old
			// cache, discarding whatever was drawn into it.
			c.backgroundCache = Bitmap.createBitmap(c.surfaceParent.getWidth(), c.surfaceParent.getHeight(),
					Bitmap.Config.ARGB_8888);
			c.backgroundImage.setImageBitmap(c.bc.getActionBarIcon(c.backgroundColor));

		}
		// Every mode ends by hiding the picker.
		c.tabHost.setVisibility(View.GONE);
	}
}
