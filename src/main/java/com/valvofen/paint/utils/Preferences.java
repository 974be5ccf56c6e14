/*
 * Reads and writes the canvas orientation, the order mode and the opened folder in the app's
 * default SharedPreferences through one shared instance. Each setter commits its single key
 * synchronously. When a value is unset, the getters return portrait, ORDER_BY_DATE_REVERSE and
 * Database.MAIN_FOLDER.
 */
package com.valvofen.paint.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;

import com.valvofen.paint.database.Database;

public class Preferences {

    /**
     * Stored under PREFERENCE_ORDER_MODE; when unset, ORDER_BY_DATE_REVERSE applies.
     */
    public static final int ORDER_BY_DATE = 0;
    public static final int ORDER_BY_DATE_REVERSE = 1;
    public static final int ORDER_BY_NAME = 2;
    public static final int ORDER_BY_NAME_REVERSE = 3;
    /**
     * These are the storage keys; renaming one leaves values already stored under the old name
     * unread.
     */
    public static final String PREFERENCE_ORIENTATION = "orientation";
    public static final String PREFERENCE_ORDER_MODE = "orderMode";
    public static final String PREFERENCE_OPENED_FOLDER = "openedFolder";


    private static Preferences sInstance;
    private SharedPreferences mPreferences;

    private Preferences(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Holds the application context rather than the one passed in, so the instance can outlive an
     * activity.
     */
    public static Preferences getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Preferences(context.getApplicationContext());
        }
        return sInstance;
    }

    public void setCanvasOrientation(int orientation) {
        getEditor().putInt(PREFERENCE_ORIENTATION, orientation).commit();
    }

    public int getCanvasOrientation() {
        return mPreferences.getInt(PREFERENCE_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public void setOrderMode(int mode) {
        getEditor().putInt(PREFERENCE_ORDER_MODE, mode).commit();
    }
    
    public synchronized int getOpenedFolder() {
        return mPreferences.getInt(PREFERENCE_OPENED_FOLDER, Database.MAIN_FOLDER);
    }
    
    public synchronized void setOpenedFolder(int folderId) {
    	getEditor().putInt(PREFERENCE_OPENED_FOLDER, folderId).commit();
    }
    
    public int getOrderMode() {
        return mPreferences.getInt(PREFERENCE_ORDER_MODE, ORDER_BY_DATE_REVERSE);
    }

    /**
     * Returns a fresh editor on each call, so each setter writes and commits only its own key.
     */
    private SharedPreferences.Editor getEditor() {
        return mPreferences.edit();
    }
}
