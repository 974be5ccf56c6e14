/*
 * Extends Path so that each moveTo, lineTo and quadTo is also recorded as text, and the last end
 * point is remembered; it also carries an id, a style and a cached flag that callers set.
 * Recording happens only when the constructor argument is true, and after release() it stops for
 * good.
 */
package com.valvofen.paint.utils;

import android.graphics.Path;
import android.graphics.PointF;

import com.valvofen.paint.projectutils.Style;

public class PaintPath extends Path {
    public static final String LINE_TO = "L";
    public static final String MOVE_TO = "M";
    public static final String QUAD_TO = "Q";
    public static final String ACTION_DIVIDER = ";";
    public static final String XY_DIVIDER = ":";
    public static final String SPACE = " ";

    private StringBuilder mPathString;
    private long mId;
    private Style mStyle;
    private boolean mIsCached = false;
    private PointF mLastPoint = new PointF();

    public PaintPath(boolean needJsonRendering) {
        super();
        if (needJsonRendering) {
            mPathString = new StringBuilder();
        }
    }

    @Override
    public void moveTo(float x, float y) {
        super.moveTo(x, y);
        // Each command is a letter, the coordinates and a semicolon, e.g. moveTo(10, 20) then
        // lineTo(30, 40) gives "M10.0:20.0;L30.0:40.0;".
        if (mPathString != null) {
            mPathString.append(MOVE_TO).append(x).append(XY_DIVIDER).append(y).append(ACTION_DIVIDER);
        }
        mLastPoint.x = x;
        mLastPoint.y = y;
    }

    @Override
    public void lineTo(float x, float y) {
        super.lineTo(x, y);
        if (mPathString != null) {
            mPathString.append(LINE_TO).append(x).append(XY_DIVIDER).append(y).append(ACTION_DIVIDER);
        }
        mLastPoint.x = x;
        mLastPoint.y = y;
    }
    @Override
    public void quadTo(float x1, float y1, float x2, float y2) {
        super.quadTo(x1, y1, x2, y2);
        // A quad records the control point and the end point separated by a space, e.g. "Q1.0:2.0
        // 3.0:4.0;"; the last point becomes the end point, not the control point.
        if (mPathString != null) {
            mPathString.append(QUAD_TO).append(x1).append(XY_DIVIDER).append(y1).append(SPACE).append(x2).
            append(XY_DIVIDER).append(y2).append(ACTION_DIVIDER);
        }
        mLastPoint.x = x2;
        mLastPoint.y = y2;
    }

    public String getPathString() {
        return (mPathString == null ? null : mPathString.toString());
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public Style getStyle() {
        return mStyle;
    }

    public void setStyle(Style style) {
        mStyle = style;
    }

    /**
     * Frees only the recorded text: the geometry stays in the Path, and getPathString returns null
     * from now on.
     */
    public void release() {
        mPathString = null;
    }

    public void setIsCached(boolean isCached) {
        mIsCached = isCached;
    }

    public boolean isCached() {
        return mIsCached;
    }
    
    /**
     * Returns the live instance, which later path calls overwrite.
     */
    public PointF getLastPoint() {
        return mLastPoint;
    }
}
