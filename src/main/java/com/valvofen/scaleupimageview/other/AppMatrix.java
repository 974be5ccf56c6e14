package com.valvofen.scaleupimageview.other;

import android.graphics.Matrix;
import android.graphics.RectF;

public class AppMatrix extends Matrix {

    /**
     * Calculates a rect with the aspect ratio of MB that is centered on CS
     * and covers it entirely.
     *
     * @param MB {@link android.graphics.RectF} whose aspect ratio is used
     * @param CS {@link android.graphics.RectF} that has to be covered
     * @return {@link android.graphics.RectF} with calculated coordinates
     */
    public static RectF setRectToFitRectOutside(RectF MB, RectF CS) {
        RectF rectF = new RectF();
        float mbWidth = MB.width();
        float mbHeight = MB.height();
        float csWidth = CS.width();
        float csHeight = CS.height();
        float mbRatio = mbWidth / mbHeight;
        float csRatio = csWidth / csHeight;
        // A relatively wider MB keeps CS's height
        // and widens around its center, otherwise it keeps CS's width. E.g. MB 200x100, CS 100x100
        // gives (-50,0,150,100).
        if(mbRatio > csRatio) {
            rectF.top = CS.top;
            rectF.bottom = CS.bottom;
            float halfWidth = rectF.height() * mbRatio / 2;
            rectF.left = CS.centerX() - halfWidth;
            rectF.right = CS.centerX() + halfWidth;
        } else {
            rectF.left = CS.left;
            rectF.right = CS.right;
            float halfHeight = rectF.width() / mbRatio / 2;
            rectF.top = CS.centerY() - halfHeight;
            rectF.bottom = CS.centerY() + halfHeight;
        }
        return rectF;
    }
}
