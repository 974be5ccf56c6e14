/*
 * Adapts a folders cursor to drawer list rows, showing each folder's name and a picture-count
 * badge, and draws the row whose id matches the selected folder in bold with the selected colours.
 * newView inflates a row and stores a holder, with its text views and the cursor's column indices,
 * as the view tag. bindView then reads that holder for every row it fills, recycled rows included.
 * The selected row's name is recorded while binding, so getCurrentFolderName reflects the last
 * bind of that row.
 */
package com.valvofen.paint.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvofen.paint.database.Database;
import com.ralrevex.fingerpaintfree.R;

public class DrawerListViewAdapter extends CursorAdapter {


    /**
     * Column indices are resolved once per inflated row and reused on every later bind, which
     * relies on each bound cursor having the same column layout.
     */
    public static class FoldersViewHolder {
        public int folderId;
        TextView title;
        TextView count;
        String folderName;
        int idCollumnIndex;
        int nameCollumnIndex;
        int countCollumnIndex;
    }

    /**
     * Id of the selected folder; the main folder until setFolder is called.
     */
    private int mFolder = Database.MAIN_FOLDER;
    private int mItemTextColor;
    private int mSelectedItemTextColor;
    /**
     * Starts as the main folder label and changes only when bindView binds the row whose id equals
     * mFolder.
     */
    private String mCurrentFolderName;
    private LayoutInflater mLayoutInflater;

    public DrawerListViewAdapter(Context context, Cursor c) {
        super(context, c, 0);
        mLayoutInflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCurrentFolderName = context.getResources().getString(R.string.main_folder);
        mItemTextColor = context.getResources().getColor(R.color.nd_item_text_color);
        mSelectedItemTextColor = context.getResources().getColor(R.color.nd_selected_item_text_color);
    }

    /**
     * Only stores the id; rows keep their old styling until they are bound again.
     */
    public void setFolder(int newFolderId) {
        mFolder = newFolderId;
    }

    public String getCurrentFolderName() {
        return mCurrentFolderName;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        FoldersViewHolder viewHolder = (FoldersViewHolder) view.getTag();
        // A recycled row may have shown another folder, so the id and name are read again at the
        // current cursor position.
        viewHolder.folderId = cursor.getInt(viewHolder.idCollumnIndex);
        viewHolder.folderName = cursor.getString(viewHolder.nameCollumnIndex);
        if (mFolder == viewHolder.folderId) {
            viewHolder.title.setTypeface(Typeface.DEFAULT_BOLD);
            viewHolder.title.setTextColor(mSelectedItemTextColor);
            viewHolder.count.setBackgroundResource(R.drawable.listview_count_background_selected);
            viewHolder.count.setTextColor(Color.WHITE);
            mCurrentFolderName = viewHolder.folderName;
        } else {
            viewHolder.title.setTypeface(Typeface.DEFAULT);
            viewHolder.title.setTextColor(mItemTextColor);
            viewHolder.count.setBackgroundResource(R.drawable.listview_count_background);
            viewHolder.count.setTextColor(0xFFAAAAAA);
        }
        viewHolder.title.setText(viewHolder.folderName);
        int count = cursor.getInt(viewHolder.countCollumnIndex);
        // A count of 0 hides the badge with GONE so it takes no space; a count of 3 shows "3".
        if (count > 0) {
            viewHolder.count.setVisibility(View.VISIBLE);
            viewHolder.count.setText(String.valueOf(count));
        } else {
            viewHolder.count.setVisibility(View.GONE);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View listItem = mLayoutInflater.inflate(R.layout.listview_item, parent, false);
        DrawerListViewAdapter.FoldersViewHolder viewHolder = new DrawerListViewAdapter.FoldersViewHolder();
        viewHolder.title = (TextView) listItem.findViewById(R.id.textview);
        viewHolder.count = (TextView) listItem.findViewById(R.id.count_textview);
        // The cursor must provide these three columns; getColumnIndex returns -1 for a column it
        // lacks.
        viewHolder.idCollumnIndex = cursor.getColumnIndex("_id");
        viewHolder.nameCollumnIndex = cursor.getColumnIndex("folder_name");
        viewHolder.countCollumnIndex = cursor.getColumnIndex("pictures_count");
        // These two values are overwritten by bindView, which CursorAdapter runs on the new row
        // right after newView.
        viewHolder.folderId = cursor.getInt(viewHolder.idCollumnIndex);
        viewHolder.folderName = cursor.getString(viewHolder.nameCollumnIndex);
        listItem.setTag(viewHolder);
        return listItem;
    }
}
