/*
 * Creates, loads and animates a single smart-banner AdView that follows network connectivity.
 * setAdUnitIdResource must be called before setAdHelperListener, which runs the first connectivity
 * check. start and stop register and unregister a receiver that repeats the check on each
 * connectivity change. A connected or connecting state creates the view once and hands it to the
 * listener for attaching; only a connected state loads an ad, at most once per helper. showAdView
 * and hideAdView switch visibility, optionally through the in and out animations loaded in the
 * constructor.
 */
package com.valvofen.paint.utils;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.ralrevex.fingerpaintfree.R;

public class AdHelper {

    public interface AdHelperListener {
        void onAdViewShouldBeAttached(AdView adView, int adViewHeight);
    }

    private Context mContext;
    private AdView mAdView;
    private AdHelperListener mAdHelperListener;

    private int mAdUnitResId = 0;
    /**
     * Set by loadAd and never reset, so later reconnections do not request a new ad.
     */
    private boolean mAdLoadedForTheFirstTime = false;
    /**
     * Computed once in the constructor for the context's display, then used both as the view's
     * minimum height and as the height passed to the listener.
     */
    private int mAdViewHeight;

    private Animation mOutAnimation;
    private Animation mInAnimation;

    public AdHelper(Context context) {
        mContext = context;
        mAdViewHeight = AdSize.SMART_BANNER.getHeightInPixels(context);

        mInAnimation = AnimationUtils.loadAnimation(context, R.anim.adview_in);
        mOutAnimation = AnimationUtils.loadAnimation(context, R.anim.adview_out);

        mOutAnimation.setAnimationListener(mOutAnimationListener);
    }


    /**
     * Only the out animation has a listener. Once the fade-out ends, the view is made invisible,
     * so it stays hidden instead of snapping back.
     */
    private Animation.AnimationListener mOutAnimationListener = new Animation.AnimationListener() {

        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            mAdView.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * A CONNECTING state creates the view without loading. The load waits for a later CONNECTED
     * broadcast. Any other state changes nothing.
     */
    private void checkState() {
        final NetworkInfo.State state = Utils.getConnectivitySate(mContext);
        if (state == NetworkInfo.State.CONNECTED) {
            if (mAdView == null) {
                createAndAttachAdView();
            }
            if (!mAdLoadedForTheFirstTime) {
                loadAd();
            }
        } else if (state == NetworkInfo.State.CONNECTING) {
            if (mAdView == null) {
                createAndAttachAdView();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void createAndAttachAdView() {
        mAdView = new AdView(mContext);
        if (Utils.hasKitKat() && Build.VERSION.RELEASE != null &&
                       ("4.4.4".equals(Build.VERSION.RELEASE) || "4.4.3".equals(Build.VERSION.RELEASE))) {
            mAdView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        mAdView.setBackgroundColor(Color.rgb(50, 50, 50));
        // Reads mAdUnitResId, so setAdUnitIdResource must have been called before the first check;
        // the default is 0.
        mAdView.setAdUnitId(mContext.getResources().getString(mAdUnitResId));
        mAdView.setAdSize(AdSize.SMART_BANNER);
        mAdView.setMinimumHeight(mAdViewHeight);
        // With no listener the view is still created but never attached. Because mAdView is no
        // longer null, later checks will not create it again.
        if (mAdHelperListener != null) {
            mAdHelperListener.onAdViewShouldBeAttached(mAdView, mAdViewHeight);
        }
    }

    private void loadAd() {
        final AdRequest.Builder builder = new AdRequest.Builder();
        mAdView.loadAd(builder.build());
        mAdLoadedForTheFirstTime = true;
    }

    /**
     * Runs a connectivity check at once, so the view can be created and handed over within this
     * call.
     */
    public void setAdHelperListener(AdHelperListener listener) {
        mAdHelperListener = listener;
        checkState();
    }

    public void setAdUnitIdResource(int resid) {
        mAdUnitResId = resid;
    }

    public int getAdViewHeight() {
        return mAdViewHeight;
    }

    /**
     * True once the view has been created, whether or not the listener actually added it to a
     * layout.
     */
    public boolean adViewIsAttached() {
        return mAdView != null;
    }

    //register broadcast receiver
    public void start() {
        mContext.registerReceiver(mBroadcastReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    //unregister broadcast receiver
    public void stop() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. Catching it lets stop be called without a matching start.
        try {
            mContext.unregisterReceiver(mBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public void showAdView(final boolean withAnimation) {
        if (mAdView != null) {
            mAdView.setVisibility(View.VISIBLE);
            if (withAnimation) {
                mAdView.clearAnimation();
                mAdView.startAnimation(mInAnimation);
            }
        }
    }

    public void hideAdView(final boolean withAnimation) {
        if (mAdView != null) {
            mAdView.clearAnimation();
            if (withAnimation) {
                // The view is made visible first so the out animation can be seen;
                // mOutAnimationListener hides it when the animation ends.
                mAdView.setVisibility(View.VISIBLE);
                mAdView.startAnimation(mOutAnimation);
            } else {
                // INVISIBLE keeps the view's space in the layout, unlike GONE.
                mAdView.setVisibility(View.INVISIBLE);
            }
        }
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
                checkState();
            }
        }
    };
}
