/*
 * Holds two view helpers: one removes a global layout listener through the call that suits the
 * running API level, the other sizes a progress dialog to the screen.
 */
package com.valvofen.paint.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

import com.valvofen.progressdialog.ProgressDialog;

public class CommonUtils {

    @SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static final void removeOGLListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (Utils.hasJellyBean()) {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        } else { 
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener); 
        }
    }

    /**
     * Height is always 96dp; width is 310dp on tablets and on landscape phones whose display width
     * minus 50dp exceeds 310dp, otherwise the display width minus 50dp. At density 1, a 360-pixel
     * portrait phone gets 310 and a 300-pixel one gets 250.
     */
    public static final void setProgressDialogSize(ProgressDialog dialog, Activity activity) {
        boolean isTablet = Utils.isTablet(activity);
        int orientation = activity.getResources().getConfiguration().orientation;

        int margin = Utils.dpToPixels(50, activity);
        Rect rect = Utils.getDisplayRect(activity);

        int width;
        int maxWidth = Utils.dpToPixels(310, activity);
        int height = Utils.dpToPixels(96, activity);
        if (isTablet) {
            width = maxWidth;
        } else {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE && (rect.width() - margin) > maxWidth) {
                width = maxWidth;
            } else {
                width = rect.width() - Utils.dpToPixels(50, activity);
            }
        }
        dialog.setSize(width, height);
    }

}
