/*
 * These are stateless helpers; apart from the shared touch listener, no call depends on another.
 * dp and pixel conversion goes to StrokeWidthView.Converter, except dpToPixelsF, which multiplies
 * by the display density itself. The version checks compare Build.VERSION.SDK_INT with a named
 * level, and setBackground uses one of them to pick its platform call. The rest wrap platform
 * calls for text, drawables, intents, display size and connectivity.
 */
package com.valvofen.paint.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.ralrevex.fingerpaintfree.R;
import com.valvofen.dialogs.DeviceSizeType;
import com.valvofen.paint.appcomponents.MainActivity;
import com.valvofen.paint.drawables.BottomStrokeDrawable;
import com.valvofen.views.StrokeWidthView;

import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers shared by the screens: unit conversion, platform version checks and small view
 * utilities.
 */
public class Utils {

    /**
     * A short vibration on touch down. It returns false, so the view still gets its click.
     */
    public static final View.OnTouchListener VIRBATE_ONTOUCH_LISTENER = new View.OnTouchListener() {

        // Lint expects touch listeners to call performClick, but returning false leaves the click
        // to the view. MissingPermission concerns the vibrate call below.
        @SuppressLint({"ClickableViewAccessibility", "MissingPermission"})
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Unmasked getAction() equals ACTION_DOWN only for the first finger, so a second
            // finger going down does not vibrate.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Vibrator vibrator = (Vibrator) v.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    // The duration is in milliseconds, so this is a 20 ms tick.
                    vibrator.vibrate(20);
                }
            }
            return false;
        }
    };

    /**
     * The result is an int from the converter; use dpToPixelsF when the unrounded value is needed.
     */
    public static int dpToPixels(float dp, Context context) {
        return StrokeWidthView.Converter.dpToPixels(dp, context);
    }

    public static float dpToPixelsF(float dp, Context context) {
        // For example, 24 dp at density 2.0 gives 48.0 px, with no conversion to int.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float pixelsToDp(float px, Context context) {
        // This is the inverse of dpToPixels and uses the same converter.
        return StrokeWidthView.Converter.pixelsToDp(px, context);
    }

    /**
     * Each check is true on the named level and every later one, so hasHoneycomb() also holds on
     * Jelly Bean.
     */
    public static boolean hasGingerbread() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    public static boolean hasGingerbreadMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean hasHoneycombMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    public static boolean hasIceCreamSandwich() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean hasJellyBeanMR2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * The size type comes from a resource chosen by smallest width, so it does not change with
     * the orientation.
     */
    public static boolean isTablet(Context context) {
        // Any value other than DeviceSizeType.TABLET counts as not a tablet.
        return context.getResources().getInteger(R.integer.device_size_type) == DeviceSizeType.TABLET;
    }

    /**
     * A random UUID: lower-case hex digits and '-', usable as a folder name, a database id and a
     * disk-cache key.
     */
    public static String generateUniqueId() {
        return UUID.randomUUID().toString();
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static void setBackground(View view, Drawable drawable) {
        // setBackground exists only from Jelly Bean, and this check guards it, which is why NewApi
        // is suppressed. Older levels use the deprecated call.
        if (hasJellyBean()) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    public static void setTextUpperCase(TextView textView, int resId) {
        // Case mapping follows the default locale, so letters such as i convert according to the
        // user's language.
        textView.setText(textView.getContext().getString(resId).toUpperCase(Locale.getDefault()));
    }

    public static void setTextUpperCase(View parent, int viewId, int resId) {
        // The view with viewId must exist and be a TextView, or this call fails.
        setTextUpperCase((TextView) parent.findViewById(viewId), resId);
    }

    /**
     * Animations are removed while switching, so the child changes without animating, and are
     * then restored.
     */
    public static void setDisplayedChildNoAnimation(ViewAnimator animator, int child) {
        Animation inAnim = animator.getInAnimation();
        Animation outAnim = animator.getOutAnimation();

        animator.setInAnimation(null);
        animator.setOutAnimation(null);

        animator.setDisplayedChild(child);

        // The saved animations are put back so later switches still animate; a saved null leaves
        // none.
        animator.setInAnimation(inAnim);
        animator.setOutAnimation(outAnim);
    }

    /**
     * Lets the user pick the app that shares the picture. Its result arrives as
     * MainActivity.SHARE_REQUEST_CODE.
     */
    public static void sendShareIntent(Activity activity, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Only apps that accept image/png are offered in the chooser.
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The share string is the chooser title, and the caller's onActivityResult receives
        // SHARE_REQUEST_CODE.
        activity.startActivityForResult(Intent.createChooser(intent, activity.getText(R.string.share)),
                MainActivity.SHARE_REQUEST_CODE);
    }

    @SuppressWarnings("deprecation")
    public static Rect getDisplayRect(Activity activity) {
        Rect rect = new Rect();
        // The rect starts at 0,0, and its width and height follow the display's current rotation.
        activity.getWindowManager().getDefaultDisplay().getRectSize(rect);
        return rect;
    }

    /**
     * Transparent, darkened while pressed. A selected tab also gets a bottom stroke.
     */
    public static Drawable createTabBackgroundDrawable(Context context, boolean selected) {
        StateListDrawable drawable = new StateListDrawable();
        // A state list uses its first matching entry, so the pressed state must come before the
        // empty catch-all. 0x33000000 is black at alpha 0x33, about 20%.
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0x33000000));
        // A selected tab gets a 2 dp stroke in the primary color over a transparent fill.
        drawable.addState(new int[]{}, selected
                ? createBottomStrokeDrawable(context, Color.TRANSPARENT, context.getResources().getColor(R.color.color_primary), 2.0f)
                : new ColorDrawable(Color.TRANSPARENT));
        return drawable;
    }

    public static Drawable createBottomStrokeDrawable(Context context, int mainColor, int strokeColor, float strokeSizeDp) {
        BottomStrokeDrawable drawable = new BottomStrokeDrawable(context);
        drawable.setMainColor(mainColor);
        drawable.addBottomStroke(strokeColor, strokeSizeDp);
        return drawable;
    }

    /**
     * The alpha is kept by an animation that stays after it ends; clearAnimation() undoes it.
     */
    public static void setAlpha(View view, float alpha) {
        // Start and end alpha are equal, so the zero-length run jumps straight to the value; 0.5,
        // for example, keeps the view at half opacity. The view's own alpha property is not
        // changed.
        AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
        animation.setDuration(0);
        animation.setFillAfter(true);
        view.startAnimation(animation);
    }

    public static void removeOGLListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        CommonUtils.removeOGLListener(view, listener);
    }

    /**
     * The toolbar's title view, or null before a title is set.
     */
    public static TextView getToolbarTextView(Toolbar toolbar) {
        // The first TextView child is returned, so a custom TextView added before the title would
        // be returned instead.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView) {
                return (TextView) child;
            }
        }
        return null;
    }

    /**
     * The state of the active network, DISCONNECTED when there is none.
     */
    public static NetworkInfo.State getConnectivitySate(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Any other state, such as CONNECTING, is returned as reported.
        return info == null ? NetworkInfo.State.DISCONNECTED : info.getState();
    }
}
