/*
 * Holds one path's coordinate string, id and style id in memory. The enabled flag starts as true.
 * An unset id or style id reads 0, and an unset coordinate string reads null.
 */
package com.valvofen.paint.projectutils;

public class PathCacheEntry {

    public static final String COORDS_DATA = "coords_data";

    private String mCoordsData;
    private long mId;
    private long mStyleId;
    /**
     * Starts enabled, so only an explicit setEnabled(false) turns an entry off.
     */
    private boolean mEnabled = true;

    public void setCoordsData(String coordinates) {
        mCoordsData = coordinates;
    }

    public String getCoordsData() {
        return mCoordsData;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getId() {
        return mId;
    }

    public void setStyleId(long id) {
        mStyleId = id;
    }

    public long getStyleId() {
        return mStyleId;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

}
