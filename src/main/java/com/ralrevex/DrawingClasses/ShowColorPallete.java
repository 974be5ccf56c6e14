/*
 * Shows a colour grid as an overlay on the drawing screen through a background task. The integer
 * given to execute becomes the grid adapter's mode. A progress indicator shows while the task
 * runs. loadGrid fills dialogLayout, lp and alertLayer, and onPostExecute then reads them, so it
 * depends on loadGrid having run first.
 */
package com.ralrevex.DrawingClasses;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.ralrevex.fingerpaintfree.R;

public class ShowColorPallete extends AsyncTask<Integer, Void, Void> {
	
	DrawingActivity activity;
	PictureSaver picSaver;
	View dialogLayout;
	RelativeLayout.LayoutParams lp;
	RelativeLayout alertLayer;
	
	public ShowColorPallete(DrawingActivity activity) {
		this.activity = activity;
		picSaver = new PictureSaver(activity);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		activity.findViewById(R.id.progress).setVisibility(View.VISIBLE);
	}

	@Override
	protected Void doInBackground(Integer... params) {
		// Only the first argument is read, so execute must be given at least one integer.
		loadGrid(params[0]);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		activity.findViewById(R.id.progress).setVisibility(View.GONE);
		// The grid is inset from the overlay by the dialog margin on every side.
		alertLayer.addView(dialogLayout, lp);
		// Alpha 160 out of 255 gives a black backdrop of roughly 63% opacity behind the grid.
		alertLayer.setBackgroundColor(Color.argb(160, 0, 0, 0));
		Animation anim_back = AnimationUtils.loadAnimation(activity, R.anim.background_show);
		alertLayer.startAnimation(anim_back);
		alertLayer.setVisibility(View.VISIBLE);
		activity.showToast(activity.getResources().getString(R.string.more_colors));
	}
	
	public void loadGrid(int mode) {
		int dialogMargin = activity.getResources().getDimensionPixelSize(R.dimen.colors_dialog_margin);
		//Add colors grid view
		dialogLayout = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.colors_grid_layout, null, false);
		GridView colorsGridView = (GridView)dialogLayout.findViewById(R.id.colorsGridView);
		// In landscape the grid is forced to ten columns; in portrait the column count comes from
		// the inflated layout.
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			colorsGridView.setNumColumns(10);
		}
		colorsGridView.setAdapter(new ColorsGridViewAdapter(mode, activity));
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		lp.setMargins(dialogMargin, dialogMargin, dialogMargin, dialogMargin);

		alertLayer = (RelativeLayout) activity.findViewById(R.id.alertLayer);
	}

}
