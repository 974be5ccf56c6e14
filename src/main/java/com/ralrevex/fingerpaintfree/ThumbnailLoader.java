/*
 * Produces a grid cell's thumbnail off the UI thread and fades it in, but only if the cell still
 * shows the same row. onPreExecute records the holder's row id. doInBackground removes any legacy
 * thumbnail, then loads the stored thumbnail or builds and saves a new one through
 * ThumbnailManager, caching the result under the recorded id. onPostExecute applies the result to
 * the cell.
 */
package com.ralrevex.fingerpaintfree;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.animation.AlphaAnimation;

import com.valvofen.views.StrokeWidthView;

import java.io.File;

public class ThumbnailLoader extends AsyncTask<String, Void, Bitmap> {

	private static final int ANIMATION_DURATION = 500;

	private GridViewAdapter.ViewHolder mViewHolder;
	private Context mContext;
	private BitmapCache mBitmapCache;
	private int mRowIdBefore;
	private int mNumColumns;

	public ThumbnailLoader(GridViewAdapter.ViewHolder viewHolder,
			Context context, BitmapCache bitmapCache) {
		this.mViewHolder = viewHolder;
		this.mContext = context;
		this.mBitmapCache = bitmapCache;
		this.mNumColumns = context.getResources().getInteger(
				R.integer.activity_main_gridview_num_columns);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Captured on the UI thread before the work begins, because bindView may change rowId
		// later when the cell is recycled.
		mRowIdBefore = mViewHolder.rowId;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		File file = new File(params[0]);
		String name = file.getName();
		DisplayMetrics displayMetrics = mContext.getResources()
				.getDisplayMetrics();

		// A square display counts as portrait.
		String thumbnailsOrientation = displayMetrics.widthPixels > displayMetrics.heightPixels ? ThumbnailManager.THUMBNAIL_ORIENTATION_LANDSCAPE 
																								: ThumbnailManager.THUMBNAIL_ORIENTATION_PORTRAIT;
		
		ThumbnailManager.deleteOldThumbnailIfExists(thumbnailsOrientation, name);
		
		Bitmap result = null;

		if (ThumbnailManager.exists(thumbnailsOrientation, name)) {
			result = ThumbnailManager.loadThumbnail(thumbnailsOrientation, name);
			if (result != null) {
				mBitmapCache.addItem(mRowIdBefore, result);
			}
		} else {
			// cell width minus the borders and spacing around the columns
			int thumbnailWidth = (int) ((float) (displayMetrics.widthPixels - StrokeWidthView.Converter
					.dpToPixels((mNumColumns + 1)
							* 4
							+ mNumColumns
							* 6,
							mContext)) / mNumColumns);

			int thumbnailHeight = (int) ((float) displayMetrics.widthPixels
					/ mNumColumns - StrokeWidthView.Converter.dpToPixels(21 + 4 + 21 + 3 + 2, mContext));

			try {
				result = ThumbnailManager.saveThumbnail(thumbnailsOrientation, name,
						thumbnailWidth, thumbnailHeight);

				if (result != null) {
					mBitmapCache.addItem(mRowIdBefore, result);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		// If the cell was rebound to another row in the meantime, the bitmap stays only in the
		// cache and the cell is left alone.
		if (mViewHolder.rowId == mRowIdBefore) {
			mViewHolder.imageView.setImageBitmap(result);
			AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
			alphaAnimation.setFillAfter(false);
			alphaAnimation.setDuration(ANIMATION_DURATION);
			mViewHolder.imageView.clearAnimation();
			mViewHolder.imageView.startAnimation(alphaAnimation);
		}
	}
}
