/*
 * Builds and runs the drawing screen's toolbar, its overflow popup and the floating menu, undo and
 * redo buttons, sizing all of them from the parent view's width. init() removes the views from any
 * earlier layout and picks one of three layouts. It records the geometry in ToolbarInfo, fills the
 * bar through fillToolbar and getView, then loads the show and hide animations and registers for
 * undo/redo availability. A single click listener sends the menu button to the toolbar toggle,
 * undo and redo to the drawing view, the last item to the popup, and every other item to
 * DialogsHelper. ColorIconCreator redraws the canvas and paint colour swatches into two reused
 * bitmaps, so init must run after the parent is laid out and before any icon update method.
 */
package com.valvofen.paint.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valvofen.paint.appcomponents.DrawActivity;
import com.valvofen.paint.dialogs.DialogsHelper;
import com.valvofen.paint.drawables.DrawingToolbarBackground;
import com.valvofen.paint.utils.UndoRedoManager;
import com.valvofen.paint.utils.Utils;
import com.nineoldandroids.animation.ValueAnimator;
import com.ralrevex.fingerpaintfree.R;

public class ToolbarAdapter {
    /**
     * Callback fired at the end of every init(), once the toolbar views, geometry and animations
     * are all in place.
     */
    public interface OnToolbarAdaptedListener {
        void onToolbarAdapted();
    }

    // @formatter:off
    private static final int[][] ITEMS =
    {
        {0, R.string.canvas_color},
        {0, R.string.paint_color},
        {R.drawable.ic_pencil, R.string.drawing_tool},
        {R.drawable.ic_effects, R.string.effects},
        {R.drawable.ic_symmetry, R.string.symmetry},
        {R.drawable.ic_add_image, R.string.add_image},
        {R.drawable.ic_share, R.string.share},
        {R.drawable.ic_save, R.string.save},
        {R.drawable.ic_discard, R.string.delete},
        {R.drawable.ic_draw_toolbar_options, 0},
    };
    // @formatter:on
    private static final int MAX_TOOLBAR_ITEMS = 7;

    /**
     * Host activity that supplies the root FrameLayout, the drawing view and the undo/redo
     * manager.
     */
    private DrawActivity mActivity;
    /**
     * View whose width decides the layout; it must already be measured when init() and getView
     * run.
     */
    private View mParent;
    private LinearLayout mToolbar;
    private ImageView mMenu;
    private ImageView mUndo;
    private ImageView mRedo;
    /**
     * Full-width bottom strip that holds the three floating buttons in the narrow layout; it stays
     * null in the wide tablet layout, where the buttons go straight into the root.
     */
    private FrameLayout mButtonsParent;

    /**
     * Overflow popup content and window, rebuilt on each fillToolbar call.
     */
    private ScrollView mPopupScrollView;
    private PopupWindow mPopupWindow;

    /**
     * Icon views of items 0, 1 and 2, kept so the update methods can change them after the bar is
     * built; they are null until fillToolbar has run.
     */
    private ImageView mPaintColorIcon, mCanvasColorIcon, mDrawingToolIcon;
    /**
     * Bitmaps of the canvas and paint colour swatches; they are created once and redrawn in place
     * by ColorIconCreator.
     */
    private Bitmap mPaintColorBitmap, mCanvasColorBitmap;
    private ColorIconCreator mColorIconCreator;
    private DialogsHelper mDialogsHelper;

    /**
     * Background of the menu button, faded by mMenuBackgroundAnimator while the toolbar is hidden.
     */
    private NinePatchDrawable mMenuButtonBackground;
    private ValueAnimator mMenuBackgroundAnimator;

    /**
     * Set once init() has used the wide tablet layout; it picks top-bar rather than bottom-bar
     * animations for undo and redo.
     */
    private boolean mUseWideScreenAnimation = false;
    /**
     * Bottom margin for the button strip; onAdViewAttached may store it before init() runs, and
     * init() applies it.
     */
    private int mAdViewHeight = 0;
    /**
     * Becomes true at the end of the first init(); onAdViewAttached checks it before touching
     * layout params.
     */
    private boolean mToolbarInitialized = false;

    /**
     * Shared by the menu, undo and redo buttons. It consumes every event, so the normal click
     * detection never runs and a click is performed here by hand.
     */
    private static final View.OnTouchListener ONTOUCH_LISTENER = new View.OnTouchListener() {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Press feedback: the touch-down animation plays as soon as the finger lands.
                    Animation anim = AnimationUtils.loadAnimation(v.getContext(), R.anim.floating_action_button_touch_down);

                    v.startAnimation(anim);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_UP:
                    // The release animation plays only on a visible button, so a button hidden in
                    // the middle of a gesture does not animate.
                    if (v.getVisibility() == View.VISIBLE) {
                        anim = AnimationUtils.loadAnimation(v.getContext(), R.anim.floating_action_button_touch_up);

                        v.startAnimation(anim);
                        // A click fires only on ACTION_UP inside the view's own bounds; for
                        // example, on a 180×150 px button an up at (200, 40) lies outside the
                        // bounds and is ignored, and cancel and outside events never click.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            RectF bounds = new RectF(0, 0, v.getWidth(), v.getHeight());

                            if (bounds.contains(event.getX(), event.getY())) {
                                v.performClick();
                            }
                        }
                    }
                    break;
            }
            // Returning true for every action keeps the gesture's later events coming to this
            // listener.
            return true;
        }
    };

    /**
     * Result of getView: the view added to the bar or popup, its icon view, and for popup rows the
     * width the label needs.
     */
    private class ItemSpec {
        View layout;
        ImageView icon;
        int labelWidth;
    }

    /**
     * Only creates the floating buttons, the colour bitmaps and helpers; nothing is placed on
     * screen until init() runs.
     */
    public ToolbarAdapter(DrawActivity activity, View parent) {
        mActivity = activity;
        mParent = parent;
        mToolbar = (LinearLayout) activity.findViewById(R.id.toolbar);

        // Each button starts with WRAP_CONTENT params; init() replaces them when it adds the
        // button to a parent. Undo and redo start hidden until the manager reports them available.
        mMenu = creteaButton(R.drawable.ic_fullscreen, View.VISIBLE);
        mUndo = creteaButton(R.drawable.ic_undo, View.GONE);
        mRedo = creteaButton(R.drawable.ic_redo, View.GONE);

        mMenu.setOnClickListener(mOnClickListener);
        mUndo.setOnClickListener(mOnClickListener);
        mRedo.setOnClickListener(mOnClickListener);

        mMenu.setOnTouchListener(ONTOUCH_LISTENER);
        mUndo.setOnTouchListener(ONTOUCH_LISTENER);
        mRedo.setOnTouchListener(ONTOUCH_LISTENER);

        // The cast requires R.drawable.rounded_background, set in creteaButton, to resolve to a
        // nine-patch drawable.
        mMenuButtonBackground = (NinePatchDrawable) mMenu.getBackground();

        // Fades the menu button background from full alpha 255 down to 130 over 400 ms; it is
        // started when the hide animation ends and reset when the toolbar is shown again.
        mMenuBackgroundAnimator = ValueAnimator.ofInt(255, 130);
        mMenuBackgroundAnimator.setDuration(400);
        mMenuBackgroundAnimator.addUpdateListener(mMenuBackgroundAnimatorListener);

        mColorIconCreator = new ColorIconCreator(activity);
        // The swatch bitmaps are 30 dp square, the same size ColorIconCreator uses to find its
        // centre, so the ring is drawn centred.
        int side = Utils.dpToPixels(30, activity);
        mCanvasColorBitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        mPaintColorBitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);

        mDialogsHelper = new DialogsHelper(activity, this);
    }

    /**
     * Applies each animated alpha value to the menu background and redraws the button, because
     * changing a drawable's alpha alone does not trigger a redraw of its view.
     */
    private ValueAnimator.AnimatorUpdateListener mMenuBackgroundAnimatorListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            mMenuButtonBackground.setAlpha((Integer) animation.getAnimatedValue());
            mMenu.invalidate();
        }
    };

    /**
     * Lets init() add a view again: a view that still has a parent cannot be added to another
     * ViewGroup. A null view or a parent that is not a ViewGroup is left alone.
     */
    private static void detachFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Builds a centred, unscaled ImageView with the rounded background and the given icon and
     * visibility; the caller attaches the listeners and layout params.
     */
    private ImageView creteaButton(int resId, int visiblity) {
        ImageView image = new ImageView(mActivity);

        image.setScaleType(ImageView.ScaleType.CENTER);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        image.setLayoutParams(params);
        image.setBackgroundResource(R.drawable.rounded_background);
        image.setImageResource(resId);
        image.setVisibility(visiblity);

        return image;
    }

    /**
     * Geometry of the active layout. bounds is the item area in parent coordinates with padding
     * excluded, and itemWidth is the width of one slot; fillToolbar uses both to place popup
     * pointers.
     */
    public static class ToolbarInfo {
        public Rect bounds = new Rect();
        public int style = TOOLBAR_STYLE_PHONE;
        public int itemWidth = 0;
    }

    /**
     * Stored as the tag of each item view. position indexes ITEMS, isVisible is true for bar items
     * and false for popup rows, and pointerX is the horizontal centre of a bar slot (0 for popup
     * rows).
     */
    public static class ToolbarIconInfo {
        public int position;
        public boolean isVisible;
        public int pointerX;
    }

    public static final int TOOLBAR_STYLE_PHONE = 0;
    public static final int TOOLBAR_STYLE_TABLET_PORTRAIT = 1;
    public static final int TOOLBAR_STYLE_TABLET_LANDSCAPE = 2;

    /**
     * Which corners of an item background are rounded; getView maps the combination to one of the
     * selector drawables.
     */
    private static class Corners {
        public boolean topLeft = false;
        public boolean topRight = false;
        public boolean bottomLeft = false;
        public boolean bottomRight = false;

        public void clear() {
            topLeft = false;
            topRight = false;
            bottomLeft = false;
            bottomRight = false;
        }
    }

    /**
     * Rebuilds everything for the current parent size and may be called again, for example after a
     * size change, since it first empties the bar and detaches the floating buttons. Three layouts
     * exist: wide tablet (width ≥ 715 dp), tablet portrait (≥ 478 dp) and phone, each setting
     * params, background, padding, popup limits and ToolbarInfo before calling fillToolbar, which
     * reads them.
     */
    @SuppressLint("RtlHardcoded")
    public void init() {
        mToolbar.removeAllViews();
        // The old strip is discarded; the narrow branch below creates a fresh one.
        detachFromParent(mButtonsParent);
        mButtonsParent = null;
        detachFromParent(mMenu);
        detachFromParent(mUndo);
        detachFromParent(mRedo);

        Context context = mToolbar.getContext();
        Rect padding;
        boolean isTablet = Utils.isTablet(context);
        int parentWidth = mParent.getWidth();
        // Total of 5 dp spare space on each side of the floating buttons and the bar, e.g. 30 px
        // at density 3; half of it becomes padding on each edge.
        int spareDim = 2 * Utils.dpToPixels(5, context);
        int itemMargin = Utils.dpToPixels(10, context);
        FrameLayout.LayoutParams params;
        FrameLayout.LayoutParams menuButton = new FrameLayout.LayoutParams(
            Utils.dpToPixels(64, context) + spareDim,
            Utils.dpToPixels(48, context) + spareDim);
        FrameLayout.LayoutParams undoButton = new FrameLayout.LayoutParams(
            Utils.dpToPixels(64, context) + spareDim,
            Utils.dpToPixels(48, context) + spareDim);
        FrameLayout.LayoutParams redoButton = new FrameLayout.LayoutParams(
            Utils.dpToPixels(64, context) + spareDim,
            Utils.dpToPixels(48, context) + spareDim);

        // Wide tablet: all three buttons sit at the top right. Redo is 552 dp from the right and
        // undo 79 dp further (631 dp), which places them just past the left end of the bar, since
        // the bar starts 89 dp from the right and is 7×64 + 10 = 458 dp wide, ending at 547 dp.
        if ((parentWidth >= Utils.dpToPixels(715, context)) && isTablet) {
            menuButton.gravity = Gravity.RIGHT | Gravity.TOP;
            menuButton.topMargin = itemMargin;
            menuButton.rightMargin = itemMargin;

            redoButton.gravity = Gravity.RIGHT | Gravity.TOP;
            redoButton.topMargin = itemMargin;
            redoButton.rightMargin = Utils.dpToPixels(552, context);

            undoButton.gravity = Gravity.RIGHT | Gravity.TOP;
            undoButton.topMargin = itemMargin;
            undoButton.rightMargin = redoButton.rightMargin + Utils.dpToPixels((56 + 5 + 10 + 8), context);

            mUseWideScreenAnimation = true;
        } else {
            // Narrow layouts: menu at the bottom right, undo at the bottom left 10 dp in, redo at
            // 89 dp, leaving room for undo's 74 dp width plus a gap.
            menuButton.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            menuButton.bottomMargin = itemMargin;
            menuButton.rightMargin = itemMargin;

            undoButton.gravity = Gravity.LEFT | Gravity.BOTTOM;
            undoButton.bottomMargin = itemMargin;
            undoButton.leftMargin = itemMargin;

            redoButton.gravity = Gravity.LEFT | Gravity.BOTTOM;
            redoButton.bottomMargin = itemMargin;
            redoButton.leftMargin = Utils.dpToPixels((56 + 5 + 10 + 18), context);

            mButtonsParent = new FrameLayout(mActivity);

            // The strip is 78 dp tall, enough for the 58 dp button plus 10 dp margins above and
            // below; its bottom margin keeps it above an attached ad view.
            FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                Utils.dpToPixels(48 + 5 + 5 + 10 + 10, mActivity));

            rootParams.gravity = Gravity.BOTTOM;
            rootParams.bottomMargin = mAdViewHeight;

            // Inserted at index 1 so it sits above the root's first child in drawing order.
            mActivity.getRoot().addView(mButtonsParent, 1, rootParams);
        }

        if (mButtonsParent != null) {
            mButtonsParent.addView(mMenu, menuButton);
            mButtonsParent.addView(mUndo, undoButton);
            mButtonsParent.addView(mRedo, redoButton);
        } else {
            FrameLayout root = mActivity.getRoot();

            // Each insert at index 1 pushes the earlier ones up, so the final order is redo, undo,
            // menu, and the menu button draws on top.
            root.addView(mMenu, 1, menuButton);
            root.addView(mUndo, 1, undoButton);
            root.addView(mRedo, 1, redoButton);
        }

        DrawingToolbarBackground background = new DrawingToolbarBackground(context);

        // Same width test as above, so the bar layout always matches the button layout chosen
        // earlier.
        if ((parentWidth >= Utils.dpToPixels(715, context)) && isTablet) {
            mToolbarInfo.style = TOOLBAR_STYLE_TABLET_LANDSCAPE;

            params = new FrameLayout.LayoutParams(
                Utils.dpToPixels(MAX_TOOLBAR_ITEMS * 64, context) + spareDim,
                Utils.dpToPixels(48, context) + spareDim);

            params.gravity = Gravity.RIGHT | Gravity.TOP;
            params.topMargin = itemMargin;
            // The bar ends 89 dp from the right: the menu button's 10 dp margin plus its 74 dp
            // width plus a 5 dp gap.
            params.rightMargin = Utils.dpToPixels((56 + 5 + 10 + 18), context);

            background.setDrawableResource(R.drawable.rounded_background);
            background.setLineVerticalCenter(Utils.dpToPixels(24, context) + spareDim / 2);
            background.setNumDividers(MAX_TOOLBAR_ITEMS);
            background.setPaddingHorizontal(spareDim / 2);

            padding = new Rect(spareDim / 2, spareDim / 2, spareDim / 2, spareDim / 2);
            // Popups are right-aligned to this x, the left edge of the menu button area.
            mMaxPopupRight = parentWidth - Utils.dpToPixels((56 + 5 + 10 + 18), context);
            mToolbarBottom = Utils.dpToPixels((56 + 7), context);

            mToolbarInfo.itemWidth = Utils.dpToPixels(64, context);
            // Item area inside the padded bar: at 1920 px wide and density 2 (spareDim 20), width
            // 936 and right margin 178 give left 1920 − 178 − 936 + 10 = 816 and right 1732.
            mToolbarInfo.bounds.set(parentWidth - params.rightMargin - params.width + spareDim / 2,
                itemMargin + spareDim / 2,
                parentWidth - params.rightMargin - spareDim / 2,
                params.topMargin + params.height - spareDim / 2);

            // Each item has weight 1, so a weight sum equal to the slot count gives every slot the
            // same width.
            mToolbar.setWeightSum(MAX_TOOLBAR_ITEMS);

            fillToolbar(MAX_TOOLBAR_ITEMS);
        } else if ((parentWidth >= Utils.dpToPixels(478, context)) && isTablet) {
            mToolbarInfo.style = TOOLBAR_STYLE_TABLET_PORTRAIT;

            // Tablet portrait: a bar of fixed width centred at the top edge, with rounded bottom
            // corners only and no top padding.
            params = new FrameLayout.LayoutParams(
                Utils.dpToPixels(MAX_TOOLBAR_ITEMS * 64, context) + spareDim,
                Utils.dpToPixels(48 + 8, context) + spareDim / 2);

            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

            background.setDrawableResource(R.drawable.rounded_bottom_background);
            background.setLineVerticalCenter(Utils.dpToPixels(24 + 4, context));
            background.setNumDividers(MAX_TOOLBAR_ITEMS);
            background.setPaddingHorizontal(spareDim / 2);

            padding = new Rect(spareDim / 2, 0, spareDim / 2, spareDim / 2);
            // Right edge of the centred bar, rounded to the nearest pixel: at 1600 px with a 916
            // px bar, 1600 − 342 = 1258.
            mMaxPopupRight = (int) ((parentWidth - ((parentWidth - params.width) / 2.0f)) + 0.5f);
            mToolbarBottom = Utils.dpToPixels(56 + 0, context);

            mToolbarInfo.itemWidth = Utils.dpToPixels(64, context);
            mToolbarInfo.bounds.set((parentWidth - params.width) / 2 + spareDim / 2,
                0,
                (parentWidth - params.width) / 2 + params.width - spareDim / 2,
                params.height - spareDim / 2);

            mToolbar.setWeightSum(MAX_TOOLBAR_ITEMS);

            fillToolbar(MAX_TOOLBAR_ITEMS);
        } else {
            mToolbarInfo.style = TOOLBAR_STYLE_PHONE;

            // Phone: as many 56 dp slots as fit, capped at seven. E.g. 1080 px at density 3 gives
            // 1080 / 168 = 6 slots, and each slot is then stretched to 1080 / 6 = 180 px.
            int itemWidth = Utils.dpToPixels(56, context);
            int count = parentWidth / itemWidth;
            int visibleItems = Math.min(count, MAX_TOOLBAR_ITEMS);

            params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                Utils.dpToPixels(48 + 8, context) + spareDim / 2);

            params.gravity = Gravity.TOP;

            background.setDrawableResource(R.drawable.draw_toolbar_background);
            background.setLineVerticalCenter(Utils.dpToPixels(24 + 4, context));
            background.setNumDividers(visibleItems);

            padding = new Rect(0, 0, 0, spareDim / 2);
            // The popup keeps a 10 dp gap from the screen's right edge.
            mMaxPopupRight = parentWidth - Utils.dpToPixels(10, context);
            mToolbarBottom = Utils.dpToPixels(56 + 0, context);

            mToolbarInfo.itemWidth = (int) ((float) parentWidth / visibleItems);
            mToolbarInfo.bounds.set(0, 0, parentWidth, params.height - spareDim / 2);

            mToolbar.setWeightSum(visibleItems);

            fillToolbar(visibleItems);
        }

        // The params are applied only after fillToolbar, but ToolbarInfo already holds the
        // matching geometry.
        mToolbar.setLayoutParams(params);

        Utils.setBackground(mToolbar, background);

        mToolbar.setPadding(padding.left, padding.top, padding.right, padding.bottom);

        // The animations are reloaded on every init; undo and redo use the top-bar animations in
        // the wide layout, where they sit at the top, and the bottom-bar ones otherwise.
        mToolbarIn = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.top_bar_in);
        mToolbarOut = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.top_bar_out);
        mUndoIn = (AnimationSet) AnimationUtils.loadAnimation(context, (mUseWideScreenAnimation ? R.anim.top_bar_in : R.anim.bottom_bar_in));
        mUndoOut = (AnimationSet) AnimationUtils.loadAnimation(context, (mUseWideScreenAnimation ? R.anim.top_bar_out : R.anim.bottom_bar_out));
        mRedoIn = (AnimationSet) AnimationUtils.loadAnimation(context, (mUseWideScreenAnimation ? R.anim.top_bar_in : R.anim.bottom_bar_in));
        mRedoOut = (AnimationSet) AnimationUtils.loadAnimation(context, (mUseWideScreenAnimation ? R.anim.top_bar_out : R.anim.bottom_bar_out));

        // Only the toolbar's hide animation has a listener; its end hides all three views
        // together, so undo and redo need no listeners of their own.
        mToolbarOut.setAnimationListener(mOutAnimationListener);

        // Registered on every init; the listener only changes visibility while the toolbar is
        // showing.
        mActivity.getDrawingView().getUndoRedoManager().setUndoRedoAvailabilityListener(mUndoRedoAvailabilityListener);

        mToolbarInitialized = true;

        if (mOnToolbarAdaptedListener != null) {
            mOnToolbarAdaptedListener.onToolbarAdapted();
        }
    }

    /**
     * Runs when the hide animation finishes. The animations are cleared before the views are set
     * to GONE, so no animation keeps drawing them afterwards; then the menu button fades.
     */
    private Animation.AnimationListener mOutAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation anim) {
        }

        @Override
        public void onAnimationEnd(Animation anim) {
            mUndo.clearAnimation();
            mRedo.clearAnimation();
            mToolbar.clearAnimation();
            mUndo.setVisibility(View.GONE);
            mRedo.setVisibility(View.GONE);
            mToolbar.setVisibility(View.GONE);

            // Cancelling first restarts the fade from 255 even if an earlier fade is still
            // running.
            mMenuBackgroundAnimator.cancel();
            mMenuBackgroundAnimator.start();
        }

        @Override
        public void onAnimationRepeat(Animation anim) {
        }
    };

    /**
     * Keeps undo and redo in step with the manager while the toolbar is shown. While it is hidden
     * the buttons stay gone, and their state is read again from the manager when the toolbar is
     * shown.
     */
    private UndoRedoManager.UndoRedoAvailabilityListener mUndoRedoAvailabilityListener = new UndoRedoManager.UndoRedoAvailabilityListener() {
        @Override
        public void onUndoAvailabbilityChanged(boolean available) {
            if (mToolbar.getVisibility() == View.VISIBLE) {
                mUndo.clearAnimation();
                mUndo.setVisibility(available ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public void onRedoAvailabbilityChanged(boolean available) {
            if (mToolbar.getVisibility() == View.VISIBLE) {
                mRedo.clearAnimation();
                mRedo.setVisibility(available ? View.VISIBLE : View.GONE);
            }
        }
    };

    /**
     * Toggled only by the menu button; the overlay methods below change the toolbar's visibility
     * without touching this flag.
     */
    private boolean mToolbarVisible = true;
    private AnimationSet mToolbarIn;
    private AnimationSet mToolbarOut;
    private AnimationSet mUndoIn;
    private AnimationSet mUndoOut;
    private AnimationSet mRedoIn;
    private AnimationSet mRedoOut;

    private ToolbarInfo mToolbarInfo = new ToolbarInfo();

    /**
     * Single click handler for the floating buttons, the bar items and the popup rows; anything
     * that is not one of the three buttons must carry a ToolbarIconInfo tag.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @SuppressLint("RtlHardcoded")
        @Override
        public void onClick(View v) {
            if (v == mMenu) {
                UndoRedoManager um = mActivity.getDrawingView().getUndoRedoManager();

                // Hiding sets the flag at once but only starts the animations; the views turn GONE
                // later in mOutAnimationListener. Undo and redo animate only when available, since
                // otherwise they are already hidden.
                if (mToolbarVisible) {
                    mToolbarVisible = false;
                    mMenu.setImageResource(R.drawable.ic_more);

                    if (um.isUndoAvailable()) {
                        mUndo.startAnimation(mUndoOut);
                    }
                    if (um.isRedoAvailable()) {
                        mRedo.startAnimation(mRedoOut);
                    }
                    mToolbar.startAnimation(mToolbarOut);
                } else {
                    // Showing clears any hide animation still in progress, so its end listener
                    // cannot hide the views again, and then makes the views visible before the
                    // show animations start.
                    mToolbarVisible = true;
                    mUndo.clearAnimation();
                    mRedo.clearAnimation();
                    mToolbar.clearAnimation();
                    mToolbar.setVisibility(View.VISIBLE);

                    mMenu.setImageResource(R.drawable.ic_fullscreen);

                    if (um.isUndoAvailable()) {
                        mUndo.setVisibility(View.VISIBLE);
                        mUndo.startAnimation(mUndoIn);
                    }
                    if (um.isRedoAvailable()) {
                        mRedo.setVisibility(View.VISIBLE);
                        mRedo.startAnimation(mRedoIn);
                    }
                    mToolbar.startAnimation(mToolbarIn);

                    // Stops the fade and restores a fully opaque menu background.
                    mMenuBackgroundAnimator.cancel();
                    mMenuButtonBackground.setAlpha(255);
                }
            } else if (v == mRedo) {
                mActivity.getDrawingView().redo();
            } else if (v == mUndo) {
                mActivity.getDrawingView().undo();
            } else {
                // An open popup is closed first, so tapping a popup row, or tapping options again,
                // never leaves two popups showing.
                if (mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                final ToolbarIconInfo info = (ToolbarIconInfo) v.getTag();
                // The options item opens the popup 10 dp below the top, right-aligned to
                // mMaxPopupRight; e.g. a 500 px wide popup with a right limit of 1258 is shown at
                // left 758.
                if (info.position == ITEMS.length - 1) {
                    int left = mMaxPopupRight - mPopupWindow.getWidth();
                    int top = Utils.dpToPixels(10, mToolbar.getContext());
                    mPopupWindow.showAtLocation(mToolbar, Gravity.TOP | Gravity.LEFT, left, top);
                } else {
                    onMenuItemSelected(info);
                }
            }
        }
    };

    /**
     * Set by init() for the chosen layout: the x that the popup's right edge aligns to, and the
     * toolbar's bottom, which limits the popup height.
     */
    private int mMaxPopupRight = 0;
    private int mToolbarBottom = 0;

    /**
     * Positions follow the rows of ITEMS; the options position never reaches here, and any unknown
     * position does nothing.
     */
    private void onMenuItemSelected(ToolbarIconInfo info) {
        switch (info.position) {
            case 0:
                mDialogsHelper.showColorPickerDialog(DialogsHelper.ID_CANVAS_COLOR, info);
                break;
            case 1:
                mDialogsHelper.showColorPickerDialog(DialogsHelper.ID_PAINT_COLOR, info);
                break;
            case 2:
                mDialogsHelper.showDrawingToolDialog(info);
                break;
            case 3:
                mDialogsHelper.showEffectsDialog(info);
                break;
            case 4:
                mDialogsHelper.showSymmetryDialog(info);
                break;
            case 5:
                mDialogsHelper.showGetPictureDialog(info);
                break;
            case 6:
                mDialogsHelper.sharePicture();
                break;
            case 7:
                mDialogsHelper.showSaveDialog(false);
                break;
            case 8:
                mDialogsHelper.showDeleteDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Splits ITEMS between the bar and the popup. With n slots, items 0 to n−2 and the last item
     * go on the bar, and items n−1 to 8 become popup rows. E.g. n = 6 puts 0–4 and 9 on the bar
     * and 5–8 in the popup. It relies on mToolbarInfo style, bounds and itemWidth, and on
     * mToolbarBottom, all set first by init().
     */
    private void fillToolbar(int maxVisibleItems) {
        Corners corners = new Corners();
        final int addMenuStartFrom = maxVisibleItems - 1;
        mPopupScrollView = new ScrollView(mToolbar.getContext());
        final LinearLayout list = new LinearLayout(mToolbar.getContext());

        list.setOrientation(LinearLayout.VERTICAL);

        View root = mActivity.getRoot();
        // The popup may grow down to 20 dp above the root's padded bottom, measured from below the
        // toolbar; the root must already be laid out.
        int maxPopupHeight = root.getHeight() - root.getPaddingBottom() - mToolbarBottom - Utils.dpToPixels(20, root.getContext());
        int itemHeight = Utils.dpToPixels(56, mToolbar.getContext());
        int padding = Utils.dpToPixels(5, mToolbar.getContext());
        // The popup height starts with the top and bottom padding and grows by one 56 dp row per
        // popup item.
        int popupHeight = 2 * padding;
        int listItemWidth = 0;

        for (int i = 0; i < ITEMS.length; i++) {
            // The last item (options) is never put in the popup, even when its index is past the
            // split.
            boolean addToPopupList = i >= addMenuStartFrom && i != ITEMS.length - 1;

            corners.clear();
            // The first popup row rounds its top corners and the row before options rounds its
            // bottom corners, matching the rounded popup background; middle rows stay square.
            if (i == addMenuStartFrom) {
                corners.topLeft = true;
                corners.topRight = true;
            } else if (i > addMenuStartFrom && i < ITEMS.length - 1) {
                if (i == ITEMS.length - 2) {
                    corners.bottomLeft = true;
                    corners.bottomRight = true;
                }
            } else if (i < addMenuStartFrom || i == ITEMS.length - 1) {
                // On the bar, only the outer ends are rounded: both corners in the wide layout,
                // where the bar floats, and only the bottom ones in portrait, where it touches the
                // top edge; phone items stay square.
                if (i == 0) {
                    if (mToolbarInfo.style == TOOLBAR_STYLE_TABLET_LANDSCAPE) {
                        corners.topLeft = true;
                        corners.bottomLeft = true;
                    } else if (mToolbarInfo.style == TOOLBAR_STYLE_TABLET_PORTRAIT) {
                        corners.bottomLeft = true;
                    }
                } else if (i == ITEMS.length - 1) {
                    if (mToolbarInfo.style == TOOLBAR_STYLE_TABLET_LANDSCAPE) {
                        corners.topRight = true;
                        corners.bottomRight = true;
                    } else if (mToolbarInfo.style == TOOLBAR_STYLE_TABLET_PORTRAIT) {
                        corners.bottomRight = true;
                    }
                }
            }
            ItemSpec spec = getView(i, addToPopupList, corners);
            ToolbarIconInfo info = (ToolbarIconInfo) spec.layout.getTag();
            if (addToPopupList) {
                list.addView(spec.layout);
                listItemWidth = Math.max(spec.labelWidth, listItemWidth);
                popupHeight += itemHeight;
            } else {
                // Centre x of slot i: at left 0 with 180 px slots, i = 2 gives 0 + 180 × 3 − 90 =
                // 450.
                info.pointerX = mToolbarInfo.bounds.left + mToolbarInfo.itemWidth * (i + 1) - mToolbarInfo.itemWidth / 2;
                mToolbar.addView(spec.layout);
            }

            // Items 0 and 1 have no icon resource, so their icons show the swatch bitmaps; item
            // 2's icon is kept so the pencil and eraser can be swapped.
            if (i == 0) {
                mCanvasColorIcon = spec.icon;
                mCanvasColorIcon.setImageBitmap(mCanvasColorBitmap);
            } else if (i == 1) {
                mPaintColorIcon = spec.icon;
                mPaintColorIcon.setImageBitmap(mPaintColorBitmap);
            } else if (i == 2) {
                mDrawingToolIcon = spec.icon;
            }
        }

        mPopupScrollView.addView(list);

        // The popup width is the widest label width plus 66 dp for the 56 dp icon column and 10 dp
        // of padding.
        listItemWidth += Utils.dpToPixels(10 + 56, mActivity);

        // When the rows do not fit below the toolbar the height is capped, and the ScrollView
        // scrolls. E.g. at density 3, three rows give 30 + 3 × 168 = 534 px.
        FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(
            listItemWidth,
            Math.min(popupHeight, maxPopupHeight));

        mPopupScrollView.setLayoutParams(listParams);

        final Resources res = mActivity.getResources();
        final Drawable img = res.getDrawable(R.drawable.rounded_background);
        Utils.setBackground(mPopupScrollView, img);

        mPopupScrollView.setPadding(padding, padding, padding, padding);
        // A focusable popup with a transparent window background, so the rounded drawable on the
        // ScrollView is what shows; outside touches dismiss it.
        mPopupWindow = new PopupWindow(mPopupScrollView, listParams.width, listParams.height, true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mPopupWindow.setAnimationStyle(R.style.drawToolbarDialogAnimation);
        mPopupWindow.setClippingEnabled(true);

        // The swatches are drawn only now, because the icon views they use were just assigned in
        // the loop.
        updateCanvasColorIcon();
        updatePaintColorIcon();
    }

    /**
     * Creates one item view. Bar items are weighted ImageViews; popup rows are horizontal
     * LinearLayouts with a 56 dp icon cell and a one-line, ellipsized label. Either view gets the
     * ToolbarIconInfo tag and the shared click listener, then a background chosen from the
     * corners.
     */
    @SuppressLint("RtlHardcoded")
    private ItemSpec getView(int position, boolean isList, Corners corners) {
        ItemSpec result = new ItemSpec();
        int icon = ITEMS[position][0];
        int label = ITEMS[position][1];
        Context context = mToolbar.getContext();
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER);

        // 0 means no resource, so the icon stays empty for the colour items until a bitmap is set.
        if (icon != 0) {
            imageView.setImageResource(icon);
        }

        result.icon = imageView;

        ToolbarIconInfo info = new ToolbarIconInfo();
        info.position = position;
        info.isVisible = !isList;

        if (isList) {
            LinearLayout layout = new LinearLayout(context);

            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setOnClickListener(mOnClickListener);
            layout.setTag(info);
            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dpToPixels(56, context)));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                Utils.dpToPixels(56, context),
                LinearLayout.LayoutParams.MATCH_PARENT);

            params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;

            layout.addView(imageView, params);

            // Labels may not be wider than the parent minus the 66 dp taken by the icon column and
            // padding.
            int maxWidth = mParent.getWidth() - Utils.dpToPixels(10 + 56, context);
            String text = context.getResources().getString(label);
            TextView textView = new TextView(context);

            textView.setText(text);

            textView.setTextSize(16); // sp
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            textView.setMaxLines(1);
            textView.setSingleLine(true);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setTextColor(0xff626262);
            textView.setPadding(Utils.dpToPixels(10, context), 0, Utils.dpToPixels(17, context), 0);

            // Label width is the measured text rounded to a whole pixel plus 27 dp of padding,
            // clamped between 136 dp and maxWidth; the lower bound is applied last, so it wins if
            // the two clash.
            result.labelWidth = Math.min(maxWidth, (int) (textView.getPaint().measureText(text) + 0.5f) + Utils.dpToPixels(5 + 10 + 10 + 2, context));
            result.labelWidth = Math.max(result.labelWidth, Utils.dpToPixels(80 + 48 + 8, context));

            params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

            params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;

            layout.addView(textView, params);
            result.layout = layout;
        } else {
            // Zero width with weight 1 lets the bar's weight sum share the width equally among the
            // slots.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);

            params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;

            imageView.setLayoutParams(params);
            imageView.setTag(info);
            imageView.setOnClickListener(mOnClickListener);

            // Bar items without a label, such as the options button, get no content description;
            // popup rows always have one, since the last item never goes in the popup.
            if (label != 0) {
                imageView.setContentDescription(context.getResources().getString(label));
            }

            result.layout = imageView;
        }

        // Maps corner sets to six background selectors: top pair, bottom pair, right pair, left
        // pair, bottom-left only and bottom-right only; with no rounded corners the square
        // selector is used.
        if ((corners.topLeft || corners.topRight || corners.bottomLeft || corners.bottomRight)) {
            if (corners.topLeft && corners.topRight && (!corners.bottomLeft && !corners.bottomRight)) {
                result.layout.setBackgroundResource(R.drawable.selector_rounded_top);
            } else if ((!corners.topLeft && !corners.topRight) && (corners.bottomLeft && corners.bottomRight)) {
                result.layout.setBackgroundResource(R.drawable.selector_rounded_bottom);
            } else if ((!corners.topLeft && !corners.bottomLeft) && corners.bottomRight && corners.topRight) {
                result.layout.setBackgroundResource(R.drawable.selector_rounded_right);
            } else if (corners.topLeft && corners.bottomLeft && (!corners.bottomRight && !corners.topRight)) {
                result.layout.setBackgroundResource(R.drawable.selector_rounded_left);
            } else if ((!corners.topLeft && corners.bottomLeft) && (!corners.bottomRight && !corners.topRight)) {
                result.layout.setBackgroundResource(R.drawable.selector_rounded_bottom_left);
            } else if ((!corners.topLeft && !corners.bottomLeft) && corners.bottomRight && !corners.topRight) {
                result.layout.setBackgroundResource(R.drawable.selector_rounded_bottom_right);
            }
        } else {
            result.layout.setBackgroundResource(R.drawable.selector_square);
        }

        return result;
    }

    /**
     * Both update methods need fillToolbar to have run, since they invalidate the stored icon
     * views; the swatch bitmap is redrawn in place, so only a redraw is needed.
     */
    public void updateCanvasColorIcon() {
        mColorIconCreator.makeIcon(mCanvasColorBitmap, mActivity.getDrawingView().getBackgroundColor());
        mCanvasColorIcon.invalidate();
    }

    public void updatePaintColorIcon() {
        mColorIconCreator.makeIcon(mPaintColorBitmap, mActivity.getDrawingView().getStyle().getColor());
        mPaintColorIcon.invalidate();
    }

    /**
     * Shows a given colour without reading the drawing view, for example a colour not yet applied
     * to the style.
     */
    public void updatePaintColorIcon(int color) {
        mColorIconCreator.makeIcon(mPaintColorBitmap, color);
        mPaintColorIcon.invalidate();
    }

    /**
     * The drawing view's erase state selects the icon: erasing shows the eraser and anything else
     * shows the pencil.
     */
    public void updateDrawingToolIcon() {
        updateDrawingToolIcon(!mActivity.getDrawingView().getStyle().isErased());
    }

    public void updateDrawingToolIcon(boolean usePencil) {
        if (!usePencil) {
            mDrawingToolIcon.setImageResource(R.drawable.ic_eraser);
        } else {
            mDrawingToolIcon.setImageResource(R.drawable.ic_pencil);
        }
    }

    public DialogsHelper getDialogsHelper() {
        return mDialogsHelper;
    }

    /**
     * Closes the popup when the activity stops; it is null before the first init().
     */
    public void onStop() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
    }

    public void onDestroy() {
        if (mDialogsHelper != null) {
            mDialogsHelper.destroy();
        }
    }

    /**
     * Back press asks to save unless a save is already in progress, in which case nothing happens
     * here.
     */
    public void onBackPressed() {
        if (mDialogsHelper != null
            && !mDialogsHelper.isInSavingState()) {
            mDialogsHelper.showSaveDialog(true);
        }
    }

    public int getToolbarStyle() {
        return mToolbarInfo.style;
    }

    /**
     * Draws a colour swatch as a ring in a reused bitmap. Light or translucent colours get a thin
     * rim on both edges so they stay visible, and translucent ones are drawn over a repeating tile
     * pattern.
     */
    public class ColorIconCreator {
        private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Xfermode mSrcInMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        private BitmapDrawable mTiles;
        private Canvas mCanvas = new Canvas();
        private float mOuterRadius;
        private float mInnerRadius;
        private float mDividerCircleSize;
        private float mCenter;
        private Matrix mMatrix = new Matrix();

        public ColorIconCreator(Context context) {
            mTiles = (BitmapDrawable) context.getResources().getDrawable(R.drawable.tile);

            // With SRC_IN set on the tile paint, the tiles appear only where pixels already exist,
            // so they fill the ring and nothing else.
            mTiles.getPaint().setXfermode(mSrcInMode);
            mTiles.setTileModeX(Shader.TileMode.REPEAT);
            mTiles.setTileModeY(Shader.TileMode.REPEAT);

            int size = Utils.dpToPixels(36, context);

            mTiles.setBounds(0, 0, size, size);

            mOuterRadius = Utils.dpToPixelsF(12, context);
            mInnerRadius = Utils.dpToPixelsF(8, context);
            mDividerCircleSize = Utils.dpToPixelsF(1.7f, context);
            size = Utils.dpToPixels(30, context);
            mCenter = size / 2.0f;

            // Shifts the 36 dp tile so it covers the 30 dp bitmap: dt = 15 − 20 = −5 dp, spanning
            // −5 to 31 dp.
            float dt = mCenter - Utils.dpToPixelsF(20, context);

            mMatrix.setTranslate(dt, dt);
        }

        /**
         * Returns the same bitmap it was given. The bitmap is cleared first, since the same bitmap
         * is redrawn on every colour change.
         */
        public Bitmap makeIcon(Bitmap output, int color) {
            mCanvas.setBitmap(output);

            // A colour counts as light when its mean RGB exceeds 200: (255, 255, 200) averages
            // 236.7 and gets the rim, while (200, 200, 200) averages exactly 200 and does not.
            boolean drawLightCircle = ((Color.red(color) + Color.green(color) + Color.blue(color)) / 3.0f > 200);

            float width = mOuterRadius - mInnerRadius;

            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(width);

            // A stroke of width (outer − inner) centred at their mean fills the ring: with radii
            // 12 and 8 dp the stroke is 4 dp wide at radius 10, covering 8 to 12.
            float r = mInnerRadius + width / 2;
            boolean drawTransparentLayer = Color.alpha(color) < 255;

            if (drawTransparentLayer || drawLightCircle) {
                mCanvas.drawColor(android.graphics.Color.TRANSPARENT, PorterDuff.Mode.SRC);
                // The ring is widened by the rim size, so it reaches half a rim past each edge for
                // the rims drawn below.
                mPaint.setStrokeWidth(width + mDividerCircleSize);

                if (drawTransparentLayer) {
                    // The black ring only marks the area; the tiles fill it through SRC_IN, and
                    // SRC_ATOP then lays the translucent colour over the tiles inside the ring
                    // only.
                    mPaint.setColor(android.graphics.Color.BLACK);

                    mCanvas.drawCircle(mCenter, mCenter, r, mPaint);
                    mCanvas.save();
                    mCanvas.concat(mMatrix);
                    mTiles.draw(mCanvas);
                    mCanvas.restore();
                    mCanvas.drawColor(color, PorterDuff.Mode.SRC_ATOP);
                } else {
                    mPaint.setColor(color);
                    mCanvas.drawCircle(mCenter, mCenter, r, mPaint);
                }

                // Using SRC_IN, the rim circles paint only over existing ring pixels, so each rim
                // is half a rim wide, sitting on the inner and outer edge of the widened ring.
                mPaint.setXfermode(mSrcInMode);

                mPaint.setStrokeWidth(mDividerCircleSize);
                mPaint.setColor(0xffdedede);

                mCanvas.drawCircle(mCenter, mCenter, mInnerRadius - mDividerCircleSize / 2, mPaint);
                mCanvas.drawCircle(mCenter, mCenter, mOuterRadius + mDividerCircleSize / 2, mPaint);

                // The xfermode is cleared because the shared paint is reused on the next call.
                mPaint.setXfermode(null);
            } else {
                mCanvas.drawColor(android.graphics.Color.TRANSPARENT, PorterDuff.Mode.SRC);

                mPaint.setColor(color);

                mCanvas.drawCircle(mCenter, mCenter, r, mPaint);
            }

            return output;
        }
    }

    public FrameLayout getButtonsParent() {
        return mButtonsParent;
    }

    public ToolbarInfo getToolbarInfo() {
        return mToolbarInfo;
    }

    public boolean isToolbarVisible() {
        return mToolbarVisible;
    }

    /**
     * Reads the params set by init(), 48 dp plus spareDim; before init() the button still has
     * WRAP_CONTENT params, so the value is not a pixel height.
     */
    public int getMenuButtonHeight() {
        return mMenu.getLayoutParams().height;
    }

    private OnToolbarAdaptedListener mOnToolbarAdaptedListener;

    /**
     * Stores the ad height for later init() calls, and moves the strip at once when it exists; in
     * the wide layout there is no strip and nothing moves.
     */
    public void onAdViewAttached(int height) {
        mAdViewHeight = height;

        if (mToolbarInitialized) {
            if (mButtonsParent != null) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mButtonsParent.getLayoutParams();

                params.bottomMargin = mAdViewHeight;

                mButtonsParent.setLayoutParams(params);
            }
        }
    }

    public void setOnToolbarAdaptedListener(OnToolbarAdaptedListener listener) {
        mOnToolbarAdaptedListener = listener;
    }

    public void changeButtonsVisibilityWhenOverlayed(boolean visible) {
        if (mToolbarInfo.style != TOOLBAR_STYLE_TABLET_LANDSCAPE && !visible && !mToolbarVisible) {
        }
    }

    /**
     * Both overlay methods toggle the toolbar from its current visibility, with the same
     * animations as the menu button, but leave mToolbarVisible unchanged; they do nothing in the
     * wide layout.
     */
    public void hideButtonsWhenOverlayed() {
        if (mToolbarInfo.style != TOOLBAR_STYLE_TABLET_LANDSCAPE) {
            UndoRedoManager um = mActivity.getDrawingView().getUndoRedoManager();

            if (mToolbar.getVisibility() == View.VISIBLE) {
                mMenu.setImageResource(R.drawable.ic_more);

                if (um.isUndoAvailable()) {
                    mUndo.startAnimation(mUndoOut);
                }
                if (um.isRedoAvailable()) {
                    mRedo.startAnimation(mRedoOut);
                }
                mToolbar.startAnimation(mToolbarOut);
            } else {
                mUndo.clearAnimation();
                mRedo.clearAnimation();
                mToolbar.clearAnimation();
                mToolbar.setVisibility(View.VISIBLE);

                mMenu.setImageResource(R.drawable.ic_fullscreen);

                if (um.isUndoAvailable()) {
                    mUndo.setVisibility(View.VISIBLE);
                    mUndo.startAnimation(mUndoIn);
                }
                if (um.isRedoAvailable()) {
                    mRedo.setVisibility(View.VISIBLE);
                    mRedo.startAnimation(mRedoIn);
                }
                mToolbar.startAnimation(mToolbarIn);

                mMenuBackgroundAnimator.cancel();
                mMenuButtonBackground.setAlpha(255);
            }
        }
    }

    public void showButtonsWhenOverlayed() {
        if (mToolbarInfo.style != TOOLBAR_STYLE_TABLET_LANDSCAPE) {
            UndoRedoManager um = mActivity.getDrawingView().getUndoRedoManager();

            if (mToolbar.getVisibility() == View.VISIBLE) {
                mMenu.setImageResource(R.drawable.ic_more);

                if (um.isUndoAvailable()) {
                    mUndo.startAnimation(mUndoOut);
                }
                if (um.isRedoAvailable()) {
                    mRedo.startAnimation(mRedoOut);
                }

                mToolbar.startAnimation(mToolbarOut);
            } else {
                mUndo.clearAnimation();
                mRedo.clearAnimation();
                mToolbar.clearAnimation();
                mToolbar.setVisibility(View.VISIBLE);

                mMenu.setImageResource(R.drawable.ic_fullscreen);

                if (um.isUndoAvailable()) {
                    mUndo.setVisibility(View.VISIBLE);
                    mUndo.startAnimation(mUndoIn);
                }
                if (um.isRedoAvailable()) {
                    mRedo.setVisibility(View.VISIBLE);
                    mRedo.startAnimation(mRedoIn);
                }

                mToolbar.startAnimation(mToolbarIn);

                mMenuBackgroundAnimator.cancel();
                mMenuButtonBackground.setAlpha(255);
            }
        }
    }

    /**
     * Invalidates on a later pass of the toolbar's message queue rather than immediately, so it
     * can be called while the view is busy.
     */
    public void invalidateToolbar() {
        mToolbar.post(new Runnable() {
            @Override
            public void run() {
                mToolbar.invalidate();
            }
        });
    }
}
