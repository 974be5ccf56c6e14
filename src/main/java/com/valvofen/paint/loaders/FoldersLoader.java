/*
 * Loads the folders cursor from the shared database and tags it with id 1.
 */
package com.valvofen.paint.loaders;

import android.content.Context;
import android.database.Cursor;

public class FoldersLoader extends CursorLoader {

    public static final int ID = 1;

    public FoldersLoader(Context context) {
        super(context);
    }

    @Override
    protected Cursor loadCursor() {
        return mDatabase.getFoldersCursor();
    }

    @Override
    protected int getId() {
        return ID;
    }

}
