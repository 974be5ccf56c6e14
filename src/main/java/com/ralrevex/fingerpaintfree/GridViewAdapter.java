/*
 * Fills each grid cell with a picture's title, a reformatted date and a thumbnail, taken from a
 * cursor whose rows carry _id, date, path and title columns. newView inflates the cell, caches the
 * column indexes in a ViewHolder and binds the cell; bindView rebinds a recycled cell through that
 * holder. A thumbnail comes from the shared BitmapCache when present; otherwise a ThumbnailLoader
 * is started, which later checks the holder's rowId to decide whether the cell still shows that
 * row. Taps on a cell's options icon go to the registered listener along with the row id.
 */
package com.ralrevex.fingerpaintfree;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.CursorAdapter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GridViewAdapter extends CursorAdapter implements View.OnTouchListener,
		View.OnClickListener {

	private AbsListView.LayoutParams mItemLayoutParams;

	private LayoutInflater mLayoutInflater;
	private SimpleDateFormat mSimpleDateFormat;
	private BitmapCache mBitmapCache;

	private OnOptionsClicListener mOnOptionsClicListener;

	public GridViewAdapter(Context context, Cursor c) {
		// Flags 0 means the adapter registers no content observer and does no automatic requery.
		super(context, c, 0);
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Pattern of the stored date strings: seconds, minutes, hour, day, month and year packed
		// together with no separators.
		mSimpleDateFormat = new SimpleDateFormat("ssmmHHddMMyyyy",
				Locale.getDefault());
		mBitmapCache = new BitmapCache();
		calculateLayoutParams();
	}

	public void calculateLayoutParams() {
		DisplayMetrics displayMetrics = mContext.getResources()
				.getDisplayMetrics();
		int numColumns = mContext.getResources().getInteger(
				R.integer.activity_main_gridview_num_columns);
		// Cell height equals the screen width split evenly across the columns. On a
		// 1080-pixel-wide screen with 3 columns, each cell is 360 pixels tall; the width is left
		// to the grid.
		int itemHeight = (int) ((float) displayMetrics.widthPixels / numColumns);
		mItemLayoutParams = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
	}

	public void setOnOptionsClicListener(
			OnOptionsClicListener onOptionsClicListener) {
		this.mOnOptionsClicListener = onOptionsClicListener;
	}

	public BitmapCache getBitmapCache() {
		return mBitmapCache;		
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		viewHolder.rowId = cursor.getInt(viewHolder.idIndex);
		viewHolder.titleTextView.setText(cursor
				.getString(viewHolder.titleIndex));
		viewHolder.dateTextView.setText(getFormattedDate(cursor
				.getString(viewHolder.dateIndex)));
		// The options icon carries the row id as a boxed Integer, which onClick unboxes.
		viewHolder.options.setTag(viewHolder.rowId);
		Bitmap thumbnail = mBitmapCache.getItem(viewHolder.rowId);
		// Stops a fade-in left over from an earlier load before the cell shows this row. A cache
		// miss sets a null image, which clears the cell until the loader finishes.
		viewHolder.imageView.clearAnimation();
		viewHolder.imageView.setImageBitmap(thumbnail);
		if (thumbnail == null) {
			new ThumbnailLoader(viewHolder, context, mBitmapCache)
					.execute(cursor.getString(viewHolder.pathIndex));
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = mLayoutInflater.inflate(R.layout.gridview_item, parent,
				false);
		view.setLayoutParams(mItemLayoutParams);
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.titleTextView = (TextView) view.findViewById(R.id.title);
		viewHolder.dateTextView = (TextView) view.findViewById(R.id.date);
		viewHolder.imageView = (ImageView) view.findViewById(R.id.imageView);
		viewHolder.options = (ImageView) view.findViewById(R.id.options);
		viewHolder.options.setOnClickListener(this);
		viewHolder.options
				.setOnTouchListener(this);
		// Column indexes are looked up once per created cell and reused by every later bindView on
		// it.
		viewHolder.idIndex = cursor.getColumnIndex("_id");
		viewHolder.dateIndex = cursor
				.getColumnIndex("date");
		viewHolder.pathIndex = cursor
				.getColumnIndex("path");
		viewHolder.titleIndex = cursor
				.getColumnIndex("title");
		viewHolder.rowId = cursor.getInt(viewHolder.idIndex);
		viewHolder.options.setTag(viewHolder.rowId);
		view.setTag(viewHolder);

		viewHolder.titleTextView.setText(cursor
				.getString(viewHolder.titleIndex));
		viewHolder.dateTextView.setText(getFormattedDate(cursor
				.getString(viewHolder.dateIndex)));
		Bitmap thumbnail = mBitmapCache.getItem(viewHolder.rowId);
		viewHolder.imageView.clearAnimation();
		viewHolder.imageView.setImageBitmap(thumbnail);
		if (thumbnail == null) {
			new ThumbnailLoader(viewHolder, context, mBitmapCache)
					.execute(cursor.getString(viewHolder.pathIndex));
		}
		return view;
	}

	/**
	 * Reparses the packed date into a "d MMMM yyyy HH:mm" string in the default locale. An
	 * unparseable value is logged and shown as an empty string.
	 */
	private String getFormattedDate(String date) {
		String result = "";
		SimpleDateFormat formatter = new SimpleDateFormat(
				"d MMMM yyyy HH:mm", Locale.getDefault());
		try {
			Date inner = mSimpleDateFormat.parse(date);
			result = formatter.format(inner);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static class ViewHolder {
		int rowId;
		int idIndex;
		TextView titleTextView;
		int titleIndex;
		TextView dateTextView;
		int dateIndex;
		ImageView imageView;
		int pathIndex;
		ImageView options;
	}

	public interface OnOptionsClicListener {
		public void onOptionsClick(View view, int pictureId);
	}

	@Override
	public void onClick(View view) {
		if (mOnOptionsClicListener != null) {
			mOnOptionsClicListener.onOptionsClick(view, (Integer)view.getTag());
		}
	}

	/**
	 * Returning false leaves the touch unconsumed, so the click still reaches onClick.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
}
