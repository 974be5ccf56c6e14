/*
 * Loads the projects cursor for the currently opened folder, sorted by the saved order mode, and
 * tags it with id 2.
 */
package com.valvofen.paint.loaders;

import android.content.Context;
import android.database.Cursor;

import com.valvofen.paint.utils.Preferences;

public class PicturesLoader extends CursorLoader {

    public static final int ID = 2;

    private Preferences mPreferences;

    public PicturesLoader(Context context) {
        super(context);

        mPreferences = Preferences.getInstance(context);
    }

    @Override
    protected Cursor loadCursor() {
        // Both preferences are read on the background thread at each load, so a reload picks up a
        // changed folder or order.
        return mDatabase.getProjectsCursor(mPreferences.getOrderMode(),
                mPreferences.getOpenedFolder());
    }

    @Override
    protected int getId() {
        return ID;
    }

}
