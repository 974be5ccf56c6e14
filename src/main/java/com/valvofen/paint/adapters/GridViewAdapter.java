/*
 * Shows cursor rows of saved projects as grid cells. newView inflates a cell, keeps its child
 * views and the cursor's column indexes in a ViewHolder, and makes this adapter the click handler
 * for the options icon and the image. bindView then fills the title, the formatted date and the
 * thumbnail for each row, and stores the row id in both clickable views' tags. onClick reads that
 * tag back and passes it to whichever weakly held listener matches the view id. setThumbnailLoader
 * must be called before any row is bound, because bindView, getMemoryCache and setThumbnailSize
 * all use the loader without a null check.
 */
package com.valvofen.paint.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvofen.paint.fileutils.StorageHelper;
import com.valvofen.paint.gridviewutils.ThumbnailLoader;
import com.valvofen.paint.utils.MemoryCache;
import com.valvofen.paint.views.GridImageView;
import com.ralrevex.fingerpaintfree.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class GridViewAdapter extends CursorAdapter implements View.OnClickListener {
	public static interface OnOptionsClickListener {
		public void onOptionsClick(View view, int rowId);
	}

	public static interface OnGridImageClickListener {
		public void onGridImageClick(int recordId);
	}

	/**
	 * mCurrentDateCalendar is read only once, in the constructor, so "today" in getFormattedDate
	 * means the day the adapter was built; mCalendar is reused for every row.
	 */
	private Calendar mCalendar, mCurrentDateCalendar;
	private SimpleDateFormat mDateFormat, mCurrentDayDateFormat,
			mCurrentYearDateFormat;
	private LayoutInflater mLayoutInflater;
	/**
	 * Held weakly so the adapter does not keep its listeners alive; if a listener has been
	 * collected, onClick simply drops the tap.
	 */
	private WeakReference<OnOptionsClickListener> mWeakOptionsListener;
	private WeakReference<OnGridImageClickListener> mWeakImageListener;
	private ThumbnailLoader mThumbnailLoader;

	public GridViewAdapter(Context context, Cursor cursor) {
		super(context, cursor, 0);
		mCalendar = Calendar.getInstance();
		mCurrentDateCalendar = Calendar.getInstance();
		mCurrentDayDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
		mCurrentYearDateFormat = new SimpleDateFormat("d MMMM HH:mm", Locale.getDefault());
		mDateFormat = new SimpleDateFormat("d.MM.yyyy HH:mm", Locale.getDefault());
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setThumbnailLoader(ThumbnailLoader thumbnailLoader) {
		mThumbnailLoader = thumbnailLoader;
	}

	public ThumbnailLoader getThumbnailLoader() {
		return mThumbnailLoader;
	}

	public void setOnOptionsClickListener(OnOptionsClickListener listener) {
		mWeakOptionsListener = new WeakReference<>(listener);
	}

	public void setOnGridImageClickListener(OnGridImageClickListener listener) {
		mWeakImageListener = new WeakReference<>(listener);
	}

	public MemoryCache getMemoryCache() {
		return mThumbnailLoader.getMemoryCache();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();

		// Recycled cells are rebound to other rows, so the row id in the holder and in both tags
		// has to be refreshed on every bind, not only in newView.
		holder.rowId = cursor.getInt(holder.rowIdIndex);
		holder.titleTextView.setText(cursor.getString(holder.titleIndex));
		holder.dateTextView.setText(getFormattedDate(cursor
				.getLong(holder.dateIndex)));
		holder.options.setTag(holder.rowId);
		holder.imageView.setTag(holder.rowId);
		final String projectId = cursor.getString(holder.projectIdIndex);
		// The thumbnail is requested by project id together with that project's preview file from
		// StorageHelper, and it is delivered into this cell's image view.
		mThumbnailLoader.loadProjectThumbnail(
				projectId, StorageHelper.getProjectPreviewFile(projectId),
				holder.imageView);
	}

	@SuppressLint("NewApi")
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = mLayoutInflater.inflate(R.layout.gridview_item, parent,
				false);
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.titleTextView = (TextView) view.findViewById(R.id.title);
		viewHolder.dateTextView = (TextView) view.findViewById(R.id.date);
		viewHolder.imageView = (GridImageView) view
				.findViewById(R.id.imageView);
		viewHolder.options = (ImageView) view.findViewById(R.id.options);
		// One listener serves both clickable views; onClick tells them apart by view id.
		viewHolder.options.setOnClickListener(this);
		viewHolder.imageView.setOnClickListener(this);

		// Column indexes are looked up once per inflated cell and reused in bindView, which
		// assumes every cursor bound later has the same columns; getColumnIndex returns -1 for a
		// missing column.
		viewHolder.rowIdIndex = cursor.getColumnIndex("_id");
		viewHolder.dateIndex = cursor.getColumnIndex("date");
		viewHolder.projectIdIndex = cursor.getColumnIndex("project_id");
		viewHolder.titleIndex = cursor.getColumnIndex("title");

		viewHolder.rowId = cursor.getInt(viewHolder.rowIdIndex);
		
		view.setTag(viewHolder);
		return view;
	}

	/**
	 * Negative timestamps give an empty string. A time on the adapter's creation day prints only
	 * "HH:mm". Another day in the same calendar year adds the day and the month name. Any other
	 * year uses the full numeric "d.MM.yyyy HH:mm" form.
	 */
	private String getFormattedDate(long timeMilliseconds) {
		String result = "";
		if (timeMilliseconds >= 0) {
			mCalendar.setTimeInMillis(timeMilliseconds);
			if (mCurrentDateCalendar.get(Calendar.YEAR) == mCalendar.get(Calendar.YEAR)) {
				if (mCurrentDateCalendar.get(Calendar.DAY_OF_YEAR) == mCalendar.get(Calendar.DAY_OF_YEAR)) {
					return mCurrentDayDateFormat.format(mCalendar.getTime());
				} else {
					return mCurrentYearDateFormat.format(mCalendar.getTime());
				}
			} else {
				return mDateFormat.format(mCalendar.getTime());
			}
		}
		return result;
	}

	public void setThumbnailSize(int thumbnailSize) {
		mThumbnailLoader.setThumbnailSize(thumbnailSize);
	}

	public static class ViewHolder {
		public int rowId;
		int rowIdIndex;
		int dateIndex;
		int projectIdIndex;
		int titleIndex;
		TextView titleTextView;
		TextView dateTextView;
		public GridImageView imageView;
		ImageView options;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.options:
			if (mWeakOptionsListener != null) {
				OnOptionsClickListener listener = mWeakOptionsListener.get();
				if (listener != null) {
					// The tag is the Integer row id set in bindView, so this unboxing cast matches
					// that type.
					listener.onOptionsClick(v, (Integer) v.getTag());
				}
			}
			break;
		case R.id.imageView:
			if (mWeakImageListener != null) {
				OnGridImageClickListener listener = mWeakImageListener.get();
				if (listener != null) {
					listener.onGridImageClick((Integer) v.getTag());
				}
			}
			break;
		}

	}
}
