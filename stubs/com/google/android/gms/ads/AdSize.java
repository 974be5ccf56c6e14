/*
 * Stand-in for the Google Mobile Ads banner size: only the smart banner, whose height follows the
 * screen height (32 dp up to 400 dp, 50 dp up to 720 dp, 90 dp above).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {

    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }

    public int getHeightInPixels(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float screenHeightDp = metrics.heightPixels / metrics.density;
        int heightDp = screenHeightDp <= 400 ? 32 : screenHeightDp <= 720 ? 50 : 90;
        return (int) (heightDp * metrics.density + 0.5f);
    }
}
