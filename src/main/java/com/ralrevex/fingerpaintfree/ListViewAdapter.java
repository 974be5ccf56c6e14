/*
 * Lists folders from a cursor with _id, folderName and picturesCount columns. The row whose id
 * matches the current folder id is drawn in bold with a highlighted count badge. newView and
 * bindView apply the same styling, so a recycled row is restyled for its new folder. Binding the
 * selected row also records its name, which getCurrentFolderName then returns.
 */
package com.ralrevex.fingerpaintfree;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ListViewAdapter extends CursorAdapter
{
	private LayoutInflater mLayoutInflater;
	/**
	 * Starts at 1, so folder id 1 is shown as selected until setCurrentFolderId is called.
	 */
	private int mCurrentFolderId = 1;
	private String mCurrentFolderName;

	public ListViewAdapter(Context context, Cursor c)
	{
		super(context, c, 0);
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Placeholder name, used until the row for the current folder is bound and overwrites it.
		mCurrentFolderName = context.getResources().getString(R.string.main_folder);
	}

	/**
	 * Only stores the id. Rows already on screen keep their old styling, and getCurrentFolderName
	 * keeps its old value, until the list binds rows again.
	 */
	public void setCurrentFolderId(int folderId)
	{
		mCurrentFolderId = folderId;
	}

	public String getCurrentFolderName()
	{
		return mCurrentFolderName;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		FoldersViewHolder viewHolder = (FoldersViewHolder) view.getTag();
		viewHolder.folderId = cursor.getInt(viewHolder.idCollumnIndex);
		viewHolder.folderName = cursor.getString(viewHolder.nameCollumnIndex);

		// Each branch sets the typeface, badge background and text colour, so a recycled view
		// never keeps styling from a previously selected folder.
		if (mCurrentFolderId == viewHolder.folderId)
		{
			viewHolder.title.setTypeface(Typeface.DEFAULT_BOLD);
			viewHolder.count.setBackgroundResource(R.drawable.listview_count_background_selected);
			viewHolder.count.setTextColor(0xD3FFFFFF);

			mCurrentFolderName = viewHolder.folderName;
		}
		else
		{
			viewHolder.title.setTypeface(Typeface.DEFAULT);
			viewHolder.count.setBackgroundResource(R.drawable.listview_count_background);
			viewHolder.count.setTextColor(0xFFAAAAAA);
		}

		viewHolder.title.setText(viewHolder.folderName);

		int picturesCount = cursor.getInt(viewHolder.countCollumnIndex);
		// The badge is hidden when the count is zero or negative and shows the number otherwise.
		if (picturesCount > 0)
		{
			viewHolder.count.setVisibility(TextView.VISIBLE);
			viewHolder.count.setText(String.valueOf(picturesCount));
		}
		else
		{
			viewHolder.count.setVisibility(TextView.GONE);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		View view = mLayoutInflater.inflate(R.layout.listview_item, parent, false);

		FoldersViewHolder viewHolder = new FoldersViewHolder();
		viewHolder.title = (TextView) view.findViewById(R.id.textView);
		viewHolder.count = (TextView) view.findViewById(R.id.counrTextView);
		// Column indexes are cached in the holder so bindView can read a recycled row without
		// looking them up again.
		viewHolder.idCollumnIndex = cursor.getColumnIndex("_id");
		viewHolder.nameCollumnIndex = cursor.getColumnIndex("folderName");
		viewHolder.countCollumnIndex = cursor.getColumnIndex("picturesCount");
		viewHolder.folderId = cursor.getInt(viewHolder.idCollumnIndex);
		viewHolder.folderName = cursor.getString(viewHolder.nameCollumnIndex);

		view.setTag(viewHolder);

		if (mCurrentFolderId == viewHolder.folderId)
		{
			viewHolder.title.setTypeface(Typeface.DEFAULT_BOLD);
			viewHolder.count.setBackgroundResource(R.drawable.listview_count_background_selected);
			viewHolder.count.setTextColor(0xD3FFFFFF);

			mCurrentFolderName = viewHolder.folderName;
		}
		else
		{
			viewHolder.title.setTypeface(Typeface.DEFAULT);
			viewHolder.count.setBackgroundResource(R.drawable.listview_count_background);
			viewHolder.count.setTextColor(0xFFAAAAAA);
		}

		viewHolder.title.setText(viewHolder.folderName);

		int picturesCount = cursor.getInt(viewHolder.countCollumnIndex);
		if (picturesCount > 0)
		{
			viewHolder.count.setVisibility(TextView.VISIBLE);
			viewHolder.count.setText(String.valueOf(picturesCount));
		}
		else
		{
			viewHolder.count.setVisibility(TextView.GONE);
		}

		return view;
	}

	public static class FoldersViewHolder
	{
		String folderName;
		int folderId;
		TextView title;
		TextView count;
		int idCollumnIndex;
		int nameCollumnIndex;
		int countCollumnIndex;
	}
}
