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
        float cswidth = MB.width();
        float csheight = MB.height();
        float MBwidth = CS.width();
        float MBheight = CS.height();
        float cs = cswidth / csheight;
        float MB1 = MBwidth / MBheight;
        // cs is MB's width/height ratio and MB1 is CS's. A relatively wider MB keeps CS's height
        // and widens around its center, otherwise it keeps CS's width. E.g. MB 200x100, CS 100x100
        // gives (-50,0,150,100).
        if(cs > MB1) {
            rectF.top = CS.top;
            rectF.bottom = CS.bottom;
            float i = rectF.height() * cs / 2;
            rectF.left = CS.centerX() - i;
            rectF.right = CS.centerX() + i;
        } else {
            rectF.left = CS.left;
            rectF.right = CS.right;
            float i = rectF.width() / cs / 2;
            rectF.top = CS.centerY() - i;
            rectF.bottom = CS.centerY() + i;
        }
        return rectF;
    }
}
