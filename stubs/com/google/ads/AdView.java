/*
 * Stand-in for the old AdMob banner view (com.google.ads), which is not rebuilt here: an empty
 * RelativeLayout that keeps the last request and shows no ad.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout {

    private AdRequest mLastRequest;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        mLastRequest = request;
    }

    public void destroy() {
        mLastRequest = null;
    }
}
