/*
 * Builds and runs the drawing screen's toolbar: a row of item icons with an overflow popup, plus
 * floating menu, undo and redo buttons placed on the activity's root FrameLayout. The constructor
 * only creates the three buttons and color bitmaps; init must run after layout, because it sizes
 * everything from the parent's measured width and the root's height, then picks phone,
 * tablet-portrait or tablet-landscape geometry. fillToolbar and getView turn the ITEMS table into
 * toolbar icons or popup rows, each tagged with a ToolbarIconInfo. One shared click listener sends
 * taps on menu, undo, redo, the overflow entry and the other items to their handlers, the last of
 * them via DialogsHelper. ColorIconCreator repaints the canvas and paint color swatches into two
 * bitmaps kept for the adapter's life.
 */
package com.valvofen.paint.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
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

@SuppressLint("RtlHardcoded")
public class DrawingToolbarAdapter {
    /**
     * Style codes that init stores in ToolbarInfo.style; the code only compares them with each
     * other.
     */
    public static final int TOOLBAR_STYLE_PHONE = 0;
    public static final int TOOLBAR_STYLE_TABLET_PORTRAIT = 1;
    public static final int TOOLBAR_STYLE_TABLET_LANDSCAPE = 2;

    /**
     * Number of toolbar slots on tablets and the cap on phones. With 7 slots, ITEMS rows 0-5 and
     * the last row sit in the toolbar and rows 6-8 go to the popup.
     */
    private static final int MAX_TOOLBAR_ITEMS = 7;

    // {icon, label} per item; the last entry opens the overflow popup
    private static final int[][] ITEMS = {
            {0, R.string.canvas_color},
            {0, R.string.paint_color},
            {R.drawable.ic_pencil, R.string.drawing_tool},
            {R.drawable.ic_effects, R.string.effects},
            {R.drawable.ic_symmetry, R.string.symmetry},
            {R.drawable.ic_add_image, R.string.add_image},
            {R.drawable.ic_share, R.string.share},
            {R.drawable.ic_save, R.string.save},
            {R.drawable.ic_discard, R.string.delete},
            {R.drawable.ic_draw_toolbar_options, 0}
    };

    /**
     * Shared by the menu, undo and redo buttons: plays a press animation on down and a release
     * animation on up, cancel or outside.
     */
    private static final View.OnTouchListener ONTOUCH_LISTENER = new View.OnTouchListener() {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_OUTSIDE: {
                    if (view.getVisibility() == View.VISIBLE) {
                        Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.floating_action_button_touch_up);
                        view.startAnimation(animation);
                        // A click fires only when the finger is released inside the view, so
                        // sliding off the button before lifting cancels the tap.
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            RectF bounds = new RectF(0, 0, view.getWidth(), view.getHeight());
                            if (bounds.contains(motionEvent.getX(), motionEvent.getY())) {
                                view.performClick();
                            }
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_DOWN: {
                    Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.floating_action_button_touch_down);
                    view.startAnimation(animation);
                    break;
                }
            }
            // Consuming every event keeps the view's own touch handling from running, so the
            // OnClickListener is reached only through the performClick call above.
            return true;
        }
    };
    private View mParent;
    private DrawActivity mActivity;
    private LinearLayout mToolbar;
    private ScrollView mPopupScrollView;
    private PopupWindow mPopupWindow;
    private ImageView mMenu;
    private ImageView mUndo;
    private ImageView mRedo;
    /**
     * Bottom strip holding the three buttons in the narrow layouts; stays null in the wide tablet
     * layout, where the buttons sit directly on the root.
     */
    private FrameLayout mButtonsParent;

    /**
     * Menu button background whose alpha fades from 255 to 130 after the toolbar hides and is
     * reset to 255 when it shows again.
     */
    private NinePatchDrawable mMenuButtonBackground;
    private ValueAnimator mMenuBackgroundAnimator;

    private ImageView mCanvasColorIcon;
    private ImageView mPaintColorIcon;
    private ImageView mDrawingToolIcon;
    private ColorIconCreator mColorIconCreator;

    /**
     * Reused for every color change: ColorIconCreator redraws into these bitmaps and the icon
     * views only need invalidating.
     */
    private Bitmap mCanvasColorBitmap;
    private Bitmap mPaintColorBitmap;

    private DialogsHelper mDialogsHelper;
    /**
     * Picks top-bar animations for undo and redo when they sit at the top right, and bottom-bar
     * ones otherwise.
     */
    private boolean mUseWideScreenAnimation = false;

    /**
     * Bottom margin for the button strip; init applies it when it creates the strip, and
     * onAdViewAttached updates it afterwards.
     */
    private int mAdViewHeight = 0;

    /**
     * Lets onAdViewAttached tell whether there is a strip to adjust yet.
     */
    private boolean mToolbarInitialized = false;
    /**
     * The user's show or hide choice from the menu button, kept apart from the view's actual
     * visibility, which changes only when the out animation ends.
     */
    private boolean mToolbarVisible = true;

    private ToolbarInfo mToolbarInfo = new ToolbarInfo();
    private AnimationSet mToolbarIn;
    private AnimationSet mToolbarOut;
    private AnimationSet mUndoIn;
    private AnimationSet mUndoOut;
    private AnimationSet mRedoIn;
    private AnimationSet mRedoOut;

    /**
     * Right edge, in root coordinates, that the overflow popup's right side is lined up with.
     */
    private int mMaxPopupRight = 0;
    /**
     * Bottom of the toolbar area; fillToolbar subtracts it from the root height to cap the popup
     * height.
     */
    private int mToolbarBottom = 0;

    /**
     * Leaves the buttons unattached; init places them and builds the toolbar once the parent has
     * been measured.
     */
    public DrawingToolbarAdapter(DrawActivity activity, View parent) {
        mActivity = activity;
        mParent = parent;

        mToolbar = (LinearLayout) activity.findViewById(R.id.toolbar);

        mMenu = creteaButton(R.drawable.ic_fullscreen, View.VISIBLE);
        mUndo = creteaButton(R.drawable.ic_undo, View.GONE);
        mRedo = creteaButton(R.drawable.ic_redo, View.GONE);

        mMenu.setOnClickListener(mOnClickListener);
        mUndo.setOnClickListener(mOnClickListener);
        mRedo.setOnClickListener(mOnClickListener);

        mMenu.setOnTouchListener(ONTOUCH_LISTENER);
        mUndo.setOnTouchListener(ONTOUCH_LISTENER);
        mRedo.setOnTouchListener(ONTOUCH_LISTENER);

        // The cast relies on rounded_background being a nine-patch, as set in creteaButton.
        mMenuButtonBackground = (NinePatchDrawable) mMenu.getBackground();
        mMenuBackgroundAnimator = ValueAnimator.ofInt(255, 130);
        mMenuBackgroundAnimator.setDuration(400);
        mMenuBackgroundAnimator.addUpdateListener(mMenuBackgroundAnimatorListener);

        mColorIconCreator = new ColorIconCreator(activity);
        // 30dp matches the icon size that ColorIconCreator takes its circle center from.
        int iconSize = Utils.dpToPixels(30, activity);
        mCanvasColorBitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        mPaintColorBitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);

        mDialogsHelper = new DialogsHelper(activity, this);
    }

    /**
     * Creates one floating button with a centered icon and the rounded background; init replaces
     * these WRAP_CONTENT params with fixed sizes.
     */
    private ImageView creteaButton(int drawable, int visibility) {
        ImageView button = new ImageView(mActivity);
        button.setScaleType(ImageView.ScaleType.CENTER);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        button.setLayoutParams(params);
        button.setBackgroundResource(R.drawable.rounded_background);

        button.setImageResource(drawable);

        button.setVisibility(visibility);

        return button;
    }

    /**
     * Can be called again, for example after a size change: it detaches the earlier buttons and
     * strip, rebuilds the toolbar and popup, and re-registers the undo listener.
     */
    public void init() {
        mToolbar.removeAllViews();
        // A rebuild starts from detached buttons and no bottom strip.
        for (View button : new View[]{mMenu, mUndo, mRedo}) {
            if (button.getParent() != null)
                ((ViewGroup) button.getParent()).removeView(button);
        }
        if (mButtonsParent != null) {
            mActivity.getRoot().removeView(mButtonsParent);
            mButtonsParent = null;
        }

        Context context = mToolbar.getContext();

        boolean isTablet = Utils.isTablet(context);
        // Every layout decision below comes from this width, so it must be measured; a width of 0
        // falls to the phone branch.
        int width = mParent.getWidth();

        int shadowWidth = Utils.dpToPixels(5, context);
        int margin = Utils.dpToPixels(10, context);
        // Button size plus a 5dp shadow on each side; at density 2 that is 128 + 20 = 148 px wide
        // and 96 + 20 = 116 px high.
        int width64 = Utils.dpToPixels(64, context) + shadowWidth * 2;
        int height48 = Utils.dpToPixels(48, context) + shadowWidth * 2;

        FrameLayout.LayoutParams menuParams = new FrameLayout.LayoutParams(width64, height48);
        FrameLayout.LayoutParams undoParams = new FrameLayout.LayoutParams(width64, height48);
        FrameLayout.LayoutParams redoParams = new FrameLayout.LayoutParams(width64, height48);

        // Wide tablets put all three buttons at the top right; redo sits 552dp and undo 631dp from
        // the right edge, left of the toolbar.
        if (width >= Utils.dpToPixels(715, context) && isTablet) {
            menuParams.gravity = Gravity.RIGHT | Gravity.TOP;
            menuParams.topMargin = margin;
            menuParams.rightMargin = margin;

            redoParams.gravity = Gravity.RIGHT | Gravity.TOP;
            redoParams.topMargin = margin;
            redoParams.rightMargin = Utils.dpToPixels(552, context);

            undoParams.gravity = Gravity.RIGHT | Gravity.TOP;
            undoParams.topMargin = margin;
            undoParams.rightMargin = redoParams.rightMargin + Utils.dpToPixels(79, context);

            mUseWideScreenAnimation = true;
        } else {
            menuParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            menuParams.bottomMargin = margin;
            menuParams.rightMargin = margin;

            undoParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
            undoParams.bottomMargin = margin;
            undoParams.leftMargin = margin;

            redoParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
            redoParams.bottomMargin = margin;
            redoParams.leftMargin = Utils.dpToPixels(89, context);

            // Narrow layouts place the buttons in a 78dp strip along the bottom, lifted by the ad
            // height so they stay above it.
            mButtonsParent = new FrameLayout(mActivity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    Utils.dpToPixels(78, mActivity));
            params.gravity = Gravity.BOTTOM;
            params.bottomMargin = mAdViewHeight;
            mActivity.getRoot().addView(mButtonsParent, 1, params);
        }

        if (mButtonsParent != null) {
            mButtonsParent.addView(mMenu, menuParams);
            mButtonsParent.addView(mUndo, undoParams);
            mButtonsParent.addView(mRedo, redoParams);
        } else {
            FrameLayout root = mActivity.getRoot();
            // Each insert at index 1 pushes the previous one up, so the final order above child 0
            // is redo, undo, menu.
            root.addView(mMenu, 1, menuParams);
            root.addView(mUndo, 1, undoParams);
            root.addView(mRedo, 1, redoParams);
        }

        DrawingToolbarBackground toolbarBackground = new DrawingToolbarBackground(context);
        FrameLayout.LayoutParams toolbarParams;
        Rect padding = new Rect();

        // Same test as for the buttons, so the button placement and the toolbar style always
        // agree.
        if (width >= Utils.dpToPixels(715, context) && isTablet) {
            mToolbarInfo.style = TOOLBAR_STYLE_TABLET_LANDSCAPE;

            toolbarParams = new FrameLayout.LayoutParams(
                    Utils.dpToPixels(448, context) + shadowWidth * 2,
                    Utils.dpToPixels(48, context) + shadowWidth * 2);
            toolbarParams.gravity = Gravity.RIGHT | Gravity.TOP;
            toolbarParams.topMargin = margin;
            toolbarParams.rightMargin = Utils.dpToPixels(89, context);

            toolbarBackground.setDrawableResource(R.drawable.rounded_background);
            toolbarBackground.setLineVerticalCenter(Utils.dpToPixels(24, context) + shadowWidth);
            toolbarBackground.setNumDividers(MAX_TOOLBAR_ITEMS);
            toolbarBackground.setPaddingHorizontal(shadowWidth);

            padding.set(shadowWidth, shadowWidth, shadowWidth, shadowWidth);

            // The toolbar's right margin is 89dp, so the popup lines up with the toolbar's right
            // edge.
            mMaxPopupRight = width - Utils.dpToPixels(89, context);
            mToolbarBottom = Utils.dpToPixels(63, context);

            mToolbarInfo.itemWidth = Utils.dpToPixels(64, context);
            // Bounds without the shadow, in root coordinates: at density 2 and width 2000 the
            // toolbar is 916 px wide with margin 178, giving left = 2000 - 178 - 916 + 10 = 916
            // and right = 1812.
            mToolbarInfo.bounds.set(width - toolbarParams.rightMargin - toolbarParams.width + shadowWidth, margin + shadowWidth,
                    width - toolbarParams.rightMargin - shadowWidth, toolbarParams.topMargin + toolbarParams.height - shadowWidth);

            mToolbar.setWeightSum(MAX_TOOLBAR_ITEMS);
            fillToolbar(MAX_TOOLBAR_ITEMS);
        } else if (width >= Utils.dpToPixels(478, context) && isTablet) {
            mToolbarInfo.style = TOOLBAR_STYLE_TABLET_PORTRAIT;

            int toolbarWidth = Utils.dpToPixels(448, context) + shadowWidth * 2;
            toolbarParams = new FrameLayout.LayoutParams(
                    toolbarWidth,
                    Utils.dpToPixels(56, context) + shadowWidth);
            toolbarParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

            toolbarBackground.setDrawableResource(R.drawable.rounded_bottom_background);
            toolbarBackground.setLineVerticalCenter(Utils.dpToPixels(28, context));
            toolbarBackground.setNumDividers(MAX_TOOLBAR_ITEMS);
            toolbarBackground.setPaddingHorizontal(shadowWidth);

            padding.set(shadowWidth, 0, shadowWidth, shadowWidth);

            // Right edge of the centered toolbar, rounded: width 1600 and toolbar 916 give 1600 -
            // 342 = 1258.
            mMaxPopupRight = (int) (width - (width - toolbarWidth) / 2.f + 0.5f);
            mToolbarBottom = Utils.dpToPixels(56, context);

            mToolbarInfo.itemWidth = Utils.dpToPixels(64, context);
            mToolbarInfo.bounds.set((width - toolbarWidth) / 2 + shadowWidth, 0,
                    (width - toolbarWidth) / 2 + toolbarWidth - shadowWidth,
                    toolbarParams.height - shadowWidth);

            mToolbar.setWeightSum(MAX_TOOLBAR_ITEMS);
            fillToolbar(MAX_TOOLBAR_ITEMS);
        } else {
            mToolbarInfo.style = TOOLBAR_STYLE_PHONE;

            // The slot count follows the width: 1080 px at density 3 gives 1080 / 168 = 6 slots,
            // so rows 0-4 and the last row are icons and rows 5-8 go to the popup.
            int sw = Utils.dpToPixels(56, context);
            int items = Math.min(width / sw, MAX_TOOLBAR_ITEMS);
            toolbarParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    Utils.dpToPixels(56, context) + shadowWidth);
            toolbarParams.gravity = Gravity.TOP;

            toolbarBackground.setDrawableResource(R.drawable.draw_toolbar_background);
            toolbarBackground.setLineVerticalCenter(Utils.dpToPixels(28, context));
            toolbarBackground.setNumDividers(items);

            padding.set(0, 0, 0, shadowWidth);

            mMaxPopupRight = width - Utils.dpToPixels(10, context);
            mToolbarBottom = sw;

            // Equal share of the full width per slot, e.g. 1080 / 6 = 180 px, used for the
            // pointerX centers.
            mToolbarInfo.itemWidth = (int) (width / (float) items);
            mToolbarInfo.bounds.set(0, 0, width, toolbarParams.height - shadowWidth);

            mToolbar.setWeightSum(items);
            fillToolbar(items);
        }

        // Params, background and padding are applied after fillToolbar; the padding keeps icons
        // off the shadow part of the background.
        mToolbar.setLayoutParams(toolbarParams);

        Utils.setBackground(mToolbar, toolbarBackground);
        mToolbar.setPadding(padding.left, padding.top, padding.right, padding.bottom);

        // Loaded fresh on each init so the undo and redo animations match the button placement
        // chosen above.
        mToolbarIn = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.top_bar_in);
        mToolbarOut = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.top_bar_out);
        mUndoIn = (AnimationSet) AnimationUtils.loadAnimation(context, mUseWideScreenAnimation ? R.anim.top_bar_in : R.anim.bottom_bar_in);
        mUndoOut = (AnimationSet) AnimationUtils.loadAnimation(context, mUseWideScreenAnimation ? R.anim.top_bar_out : R.anim.bottom_bar_out);
        mRedoIn = (AnimationSet) AnimationUtils.loadAnimation(context, mUseWideScreenAnimation ? R.anim.top_bar_in : R.anim.bottom_bar_in);
        mRedoOut = (AnimationSet) AnimationUtils.loadAnimation(context, mUseWideScreenAnimation ? R.anim.top_bar_out : R.anim.bottom_bar_out);

        // Only the toolbar's out animation has a listener; its end also hides undo and redo, so
        // all three disappear together.
        mToolbarOut.setAnimationListener(mOutAnimationListener);

        // Installed last, after the toolbar exists, because the listener reads the toolbar's
        // visibility.
        mActivity.getDrawingView().getUndoRedoManager().setUndoRedoAvailabilityListener(mUndoRedoAvailabilityListener);

        mToolbarInitialized = true;
    }

    public boolean isToolbarVisible() {
        return mToolbarVisible;
    }

    /**
     * Applies each animated alpha to the menu background; the invalidate is needed because the
     * drawable changed without a new one being set.
     */
    private ValueAnimator.AnimatorUpdateListener mMenuBackgroundAnimatorListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            mMenuButtonBackground.setAlpha((Integer) valueAnimator.getAnimatedValue());
            mMenu.invalidate();
        }
    };

    private Animation.AnimationListener mOutAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mUndo.clearAnimation();
            mRedo.clearAnimation();
            mToolbar.clearAnimation();

            mUndo.setVisibility(View.GONE);
            mRedo.setVisibility(View.GONE);
            mToolbar.setVisibility(View.GONE);

            mMenuBackgroundAnimator.cancel();
            mMenuBackgroundAnimator.start();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * Changes are applied only while the toolbar is visible; when it is hidden the buttons stay
     * gone, and showing it again reads availability from the manager.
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

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The menu button toggles the toolbar; hiding animates first and the views become GONE
            // in mOutAnimationListener.
            if (v == mMenu) {
                UndoRedoManager um = mActivity.getDrawingView().getUndoRedoManager();
                if (mToolbarVisible) {
                    mToolbarVisible = false;

                    mMenu.setImageResource(R.drawable.ic_more);

                    // Only buttons that are currently shown get an out animation; the others are
                    // already GONE.
                    if (um.isUndoAvailable())
                        mUndo.startAnimation(mUndoOut);

                    if (um.isRedoAvailable())
                        mRedo.startAnimation(mRedoOut);

                    mToolbar.startAnimation(mToolbarOut);
                } else {
                    // Showing makes views visible at once, clearing any unfinished out animation
                    // so its end handler cannot hide them again.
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

                    // Stops a running fade so the alpha stays at 255 instead of being overwritten
                    // by a later animation frame.
                    mMenuBackgroundAnimator.cancel();
                    mMenuButtonBackground.setAlpha(255);
                }
            } else if (v == mRedo) {
                mActivity.getDrawingView().redo();
            } else if (v == mUndo) {
                mActivity.getDrawingView().undo();
            } else {
                // Any item or popup tap closes an open popup first, so choosing a popup row also
                // dismisses it. mPopupWindow exists only after init.
                if (mPopupWindow.isShowing())
                    mPopupWindow.dismiss();

                ToolbarIconInfo info = (ToolbarIconInfo) v.getTag();

                // The last ITEMS row is the overflow entry: the popup is placed 10dp from the top
                // with its right edge at mMaxPopupRight.
                if (info.position == ITEMS.length - 1) {
                    int x = mMaxPopupRight - mPopupWindow.getWidth();
                    int y = Utils.dpToPixels(10, mToolbar.getContext());
                    mPopupWindow.showAtLocation(mToolbar, Gravity.LEFT | Gravity.TOP, x, y);
                } else {
                    onMenuItemSelected(info);
                }
            }
        }
    };

    /**
     * Cases follow the ITEMS row order; the overflow row never gets here because the click
     * listener handles it.
     */
    private void onMenuItemSelected(ToolbarIconInfo info) {
        switch (info.position) {
            case 0: {
                mDialogsHelper.showColorPickerDialog(DialogsHelper.ID_CANVAS_COLOR, info);
                break;
            }
            case 1: {
                mDialogsHelper.showColorPickerDialog(DialogsHelper.ID_PAINT_COLOR, info);
                break;
            }
            case 2: {
                mDialogsHelper.showDrawingToolDialog(info);
                break;
            }
            case 3: {
                mDialogsHelper.showEffectsDialog(info);
                break;
            }
            case 4: {
                mDialogsHelper.showSymmetryDialog(info);
                break;
            }
            case 5: {
                mDialogsHelper.showGetPictureDialog(info);
                break;
            }
            case 6: {
                mDialogsHelper.sharePicture();
                break;
            }
            case 7: {
                mDialogsHelper.showSaveDialog(false);
                break;
            }
            case 8: {
                mDialogsHelper.showDeleteDialog();
                break;
            }
        }
    }

    /**
     * Redraws the shared canvas swatch bitmap with the drawing view's background color; needs
     * init, which assigns the icon view.
     */
    public void updateCanvasColorIcon() {
        mColorIconCreator.makeIcon(mCanvasColorBitmap, mActivity.getDrawingView().getBackgroundColor());
        mCanvasColorIcon.invalidate();
    }

    /**
     * Same as for the canvas icon, using the current paint style color.
     */
    public void updatePaintColorIcon() {
        mColorIconCreator.makeIcon(mPaintColorBitmap, mActivity.getDrawingView().getStyle().getColor());
        mPaintColorIcon.invalidate();
    }

    /**
     * Shows a given color without reading the drawing view, such as a color that is not yet
     * applied.
     */
    public void updatePaintColorIcon(int color) {
        mColorIconCreator.makeIcon(mPaintColorBitmap, color);
        mPaintColorIcon.invalidate();
    }

    public void updateDrawingToolIcon() {
        updateDrawingToolIcon(!mActivity.getDrawingView().getStyle().isErased());
    }

    /**
     * Swaps between the pencil and eraser icons; the no-argument form picks the eraser when the
     * style is erased.
     */
    public void updateDrawingToolIcon(boolean usePencil) {
        if (!usePencil)
            mDrawingToolIcon.setImageResource(R.drawable.ic_eraser);
        else
            mDrawingToolIcon.setImageResource(R.drawable.ic_pencil);
    }

    /**
     * Creates every ITEMS row and also rebuilds the popup and its window, so the popup always
     * matches the current slot count.
     */
    private void fillToolbar(int maxToolbarItems) {
        // Slot count minus one, because the last slot is kept for the overflow entry.
        int menuStartIndex = maxToolbarItems - 1;

        mPopupScrollView = new ScrollView(mToolbar.getContext());
        LinearLayout popupItems = new LinearLayout(mToolbar.getContext());
        popupItems.setOrientation(LinearLayout.VERTICAL);

        int popupWidth = 0;
        int popupHeight = 0;

        FrameLayout root = mActivity.getRoot();
        // The popup may not reach below the root's bottom padding; it is capped at the root height
        // minus the toolbar bottom and a 20dp gap.
        int maxPopupHeight = root.getHeight() - root.getPaddingBottom() - mToolbarBottom - Utils.dpToPixels(20, root.getContext());

        int padding = Utils.dpToPixels(5, mToolbar.getContext());
        // Height starts with the top and bottom padding; each popup row then adds 56dp, e.g. 3
        // rows at density 2 give 20 + 3 * 112 = 356 px.
        popupHeight += padding * 2;

        int itemHeight = Utils.dpToPixels(56, mToolbar.getContext());

        Corners c = new Corners();
        for (int i = 0; i < ITEMS.length; i++) {
            // The overflow row always stays in the toolbar even though its index is past
            // menuStartIndex.
            boolean popupMenuItem = i >= menuStartIndex && i != ITEMS.length - 1;
            c.clear();
            // The first popup row gets rounded top corners and the second-last ITEMS row, the last
            // one in the popup, rounded bottom corners.
            if (i == menuStartIndex) {
                c.topLeft = c.topRight = true;
            } else if (i > menuStartIndex && i < ITEMS.length - 1) {
                if (i == ITEMS.length - 2)
                    c.bottomLeft = c.bottomRight = true;
            } else if (i < menuStartIndex || i == ITEMS.length - 1) {
                // In the toolbar only the first icon and the overflow icon get rounded corners,
                // depending on style; phone toolbars stay square.
                if (i == 0) {
                    if (mToolbarInfo.style == TOOLBAR_STYLE_TABLET_LANDSCAPE) {
                        c.topLeft = c.bottomLeft = true;
                    } else if (mToolbarInfo.style == TOOLBAR_STYLE_TABLET_PORTRAIT) {
                        c.bottomLeft = true;
                    }
                } else if (i == ITEMS.length - 1) {
                    if (mToolbarInfo.style == TOOLBAR_STYLE_TABLET_LANDSCAPE) {
                        c.topRight = c.bottomRight = true;
                    } else if (mToolbarInfo.style == TOOLBAR_STYLE_TABLET_PORTRAIT) {
                        c.bottomRight = true;
                    }
                }
            }

            ItemSpec spec = getView(i, popupMenuItem, c);
            ToolbarIconInfo tag = (ToolbarIconInfo) spec.layout.getTag();

            if (popupMenuItem) {
                popupItems.addView(spec.layout);
                popupWidth = Math.max(spec.labelWidth, popupWidth);

                popupHeight += itemHeight;
            } else {
                // Horizontal center of the item's slot: with left 0 and slots of 180 px, item 2
                // gives 3 * 180 - 90 = 450.
                tag.pointerX = mToolbarInfo.bounds.left + mToolbarInfo.itemWidth * (i + 1) - mToolbarInfo.itemWidth / 2;

                mToolbar.addView(spec.layout);
            }

            // Rows 0 and 1 show the reusable color bitmaps and row 2 the tool icon, which the
            // update methods change later.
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

        mPopupScrollView.addView(popupItems);
        // 66dp on top of the widest label leaves room for the 56dp icon column and the popup's 5dp
        // padding on each side.
        popupWidth += Utils.dpToPixels(66, mActivity);
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(popupWidth,
                Math.min(popupHeight, maxPopupHeight));
        mPopupScrollView.setLayoutParams(fl);

        Utils.setBackground(mPopupScrollView, mActivity.getResources().getDrawable(R.drawable.rounded_background));
        mPopupScrollView.setPadding(padding, padding, padding, padding);

        // Focusable, so the popup takes key events and the back key while it is open.
        mPopupWindow = new PopupWindow(mPopupScrollView, fl.width, fl.height, true);
        mPopupWindow.setOutsideTouchable(true);
        // A transparent background lets the scroll view's rounded background show through;
        // PopupWindow also uses a set background for outside-touch dismissal.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        mPopupWindow.setAnimationStyle(R.style.drawToolbarDialogAnimation);
        mPopupWindow.setClippingEnabled(true);

        // The icon views are new after each rebuild, so both swatches are redrawn and invalidated
        // here.
        updateCanvasColorIcon();
        updatePaintColorIcon();
    }

    /**
     * What getView returns: the view to add, its icon view, and for popup rows the width the row
     * needs.
     */
    private class ItemSpec {
        View layout;
        ImageView icon;
        int labelWidth;
    }

    /**
     * Builds one ITEMS row as either a popup row with icon and label or a weighted toolbar icon,
     * and picks a background from the corner flags.
     */
    private ItemSpec getView(int position, boolean popupMenuItem, Corners corners) {
        ItemSpec itemSpec = new ItemSpec();

        int drawableId = ITEMS[position][0];
        int labelId = ITEMS[position][1];

        Context context = mToolbar.getContext();

        ImageView iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.CENTER);
        if (drawableId != 0) {
            iconView.setImageResource(drawableId);
        }
        itemSpec.icon = iconView;

        ToolbarIconInfo info = new ToolbarIconInfo();
        info.position = position;
        // Popup rows are marked not visible, and their pointerX stays 0 because fillToolbar sets
        // it only for toolbar icons.
        info.isVisible = !popupMenuItem;

        if (popupMenuItem) {
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setOnClickListener(mOnClickListener);
            layout.setTag(info);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    Utils.dpToPixels(56, context));
            layout.setLayoutParams(params);

            params = new LinearLayout.LayoutParams(Utils.dpToPixels(56, context), LinearLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            layout.addView(iconView, params);

            // Labels are capped at the parent width minus 66dp so the popup never gets wider than
            // the screen.
            int maxWidth = mParent.getWidth() - Utils.dpToPixels(66, context);
            String label = context.getResources().getString(labelId);
            TextView labelView = new TextView(context);

            labelView.setText(label);
            labelView.setTextSize(16);
            labelView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            labelView.setMaxLines(1);
            labelView.setSingleLine(true);
            labelView.setEllipsize(TextUtils.TruncateAt.END);
            labelView.setTextColor(0xff626262);
            labelView.setPadding(Utils.dpToPixels(10, context), 0, Utils.dpToPixels(17, context), 0);

            // Measured text plus 27dp for the label padding, capped above and then raised to at
            // least 136dp: a 200 px label at density 2 gives 254, then 272.
            itemSpec.labelWidth = Math.min(maxWidth, (int) (labelView.getPaint().measureText(label) + 0.5f) + Utils.dpToPixels(27, context));
            itemSpec.labelWidth = Math.max(itemSpec.labelWidth, Utils.dpToPixels(136, context));

            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            layout.addView(labelView, params);

            itemSpec.layout = layout;
        } else {
            // Zero width with weight 1 gives each icon an equal share of the toolbar's weight sum.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            iconView.setLayoutParams(params);
            iconView.setTag(info);
            iconView.setOnClickListener(mOnClickListener);
            if (labelId != 0) {
                iconView.setContentDescription(context.getResources().getString(labelId));
            }

            itemSpec.layout = iconView;
        }

        // Only these corner patterns have a selector; any other combination leaves the layout with
        // no background.
        if (!corners.topLeft && !corners.topRight && !corners.bottomLeft && !corners.bottomRight) {
            itemSpec.layout.setBackgroundResource(R.drawable.selector_square);
        } else if (corners.topLeft && corners.topRight && !corners.bottomLeft && !corners.bottomRight) {
            itemSpec.layout.setBackgroundResource(R.drawable.selector_rounded_top);
        } else if (!corners.topLeft && !corners.topRight && corners.bottomLeft && corners.bottomRight) {
            itemSpec.layout.setBackgroundResource(R.drawable.selector_rounded_bottom);
        } else if (!corners.topLeft && !corners.bottomLeft && corners.bottomRight && corners.topRight) {
            itemSpec.layout.setBackgroundResource(R.drawable.selector_rounded_right);
        } else if (corners.topLeft && corners.bottomLeft && !corners.bottomRight && !corners.topRight) {
            itemSpec.layout.setBackgroundResource(R.drawable.selector_rounded_left);
        } else if (!corners.topLeft && corners.bottomLeft && !corners.bottomRight && !corners.topRight) {
            itemSpec.layout.setBackgroundResource(R.drawable.selector_rounded_bottom_left);
        } else if (!corners.topLeft && !corners.bottomLeft && corners.bottomRight && !corners.topRight) {
            itemSpec.layout.setBackgroundResource(R.drawable.selector_rounded_bottom_right);
        }

        return itemSpec;
    }

    public DialogsHelper getDialogsHelper() {
        return mDialogsHelper;
    }

    /**
     * Dismisses the popup so it does not stay attached to a stopped activity window; safe before
     * init.
     */
    public void onStop() {
        if (mPopupWindow != null)
            mPopupWindow.dismiss();
    }

    public void onDestroy() {
        if (mDialogsHelper != null)
            mDialogsHelper.destroy();
    }

    /**
     * Asks about saving before leaving, unless a save is already in progress.
     */
    public void onBackPressed() {
        if (mDialogsHelper != null && !mDialogsHelper.isInSavingState()) {
            mDialogsHelper.showSaveDialog(true);
        }
    }

    /**
     * Draws a colored ring into a given bitmap, adding a checkerboard for translucent colors and a
     * light outline for bright or translucent ones.
     */
    public class ColorIconCreator {
        private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Xfermode mSrcInMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        private Canvas mCanvas = new Canvas();
        private Matrix mMatrix = new Matrix();
        private BitmapDrawable mTiles;
        private float mInnerRadius;
        private float mOuterRadius;
        private float mDividerCircleSize;
        private float mCenter;

        public ColorIconCreator(Context context) {
            mTiles = (BitmapDrawable) context.getResources().getDrawable(R.drawable.tile);
            // SRC_IN makes the tiles land only on pixels that are already drawn, so they fill the
            // ring and not the whole icon.
            mTiles.getPaint().setXfermode(mSrcInMode);
            mTiles.setTileModeX(Shader.TileMode.REPEAT);
            mTiles.setTileModeY(Shader.TileMode.REPEAT);
            int tilesSize = Utils.dpToPixels(36, context);
            mTiles.setBounds(0, 0, tilesSize, tilesSize);

            mOuterRadius = Utils.dpToPixelsF(12, context);
            mInnerRadius = Utils.dpToPixelsF(8, context);

            mDividerCircleSize = Utils.dpToPixelsF(1.7f, context);

            int iconSize = Utils.dpToPixels(30, context);
            mCenter = iconSize / 2.0f;
            // Moves the 36dp tile square so it covers the 30dp icon: center 15dp minus 20dp puts
            // it at -5dp, so it spans -5dp to 31dp.
            float dposition = mCenter - Utils.dpToPixelsF(20, context);
            mMatrix.setTranslate(dposition, dposition);
        }

        /**
         * Clears the bitmap first, because it is reused and keeps the previous icon's pixels.
         */
        public Bitmap makeIcon(Bitmap bitmap, int color) {
            mCanvas.setBitmap(bitmap);

            // Bright colors need an outline: the average of R, G and B above 200, e.g. 224 for
            // 0xFFE0E0E0, turns it on.
            boolean shouldDrawDivideCircle = (Color.red(color) + Color.green(color) + Color.blue(color)) / 3.0f > 200;
            float strokeWidth = mOuterRadius - mInnerRadius;
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(strokeWidth);

            // The stroke is centered on this radius, so it covers exactly inner to outer radius:
            // 8dp to 12dp with a 10dp center line.
            float radius = mInnerRadius + strokeWidth / 2.0f;

            boolean shouldDrawTransparency = Color.alpha(color) < 0xff;
            if (!shouldDrawTransparency && !shouldDrawDivideCircle) {
                mCanvas.drawColor(0x00000000, PorterDuff.Mode.SRC);

                mPaint.setColor(color);
                mCanvas.drawCircle(mCenter, mCenter, radius, mPaint);
            } else {
                mCanvas.drawColor(0x00000000, PorterDuff.Mode.SRC);

                // The ring is widened by half the divider size on each side so the outline has
                // ring pixels to sit on.
                mPaint.setStrokeWidth(strokeWidth + mDividerCircleSize);

                // Translucent colors get an opaque black ring, tiles clipped to it, then the color
                // composited over them with SRC_ATOP so it tints only the ring.
                if (shouldDrawTransparency) {
                    mPaint.setColor(0xff000000);
                    mCanvas.drawCircle(mCenter, mCenter, radius, mPaint);

                    mCanvas.save();
                    mCanvas.concat(mMatrix);
                    mTiles.draw(mCanvas);
                    mCanvas.restore();

                    mCanvas.drawColor(color, PorterDuff.Mode.SRC_ATOP);
                } else {
                    mPaint.setColor(color);
                    mCanvas.drawCircle(mCenter, mCenter, radius, mPaint);
                }

                // SRC_IN keeps the grey outline only where the ring is drawn, so only the ring's
                // inner and outer edge bands turn grey.
                mPaint.setXfermode(mSrcInMode);

                mPaint.setStrokeWidth(mDividerCircleSize);
                mPaint.setColor(0xffdedede);
                mCanvas.drawCircle(mCenter, mCenter, mInnerRadius - mDividerCircleSize / 2.0f, mPaint);
                mCanvas.drawCircle(mCenter, mCenter, mOuterRadius + mDividerCircleSize / 2.0f, mPaint);

                // Reset so the next call's ring is drawn normally rather than clipped to the
                // cleared bitmap.
                mPaint.setXfermode(null);
            }

            return bitmap;
        }
    }

    public int getToolbarStyle() {
        return mToolbarInfo.style;
    }

    /**
     * Posting runs the invalidate on the UI thread through the toolbar's message queue.
     */
    public void invalidateToolbar() {
        mToolbar.post(new Runnable() {
            @Override
            public void run() {
                mToolbar.invalidate();
            }
        });
    }

    /**
     * Always stores the height for the next init; a strip already built is moved at once, while
     * the wide layout has no strip and is left alone.
     */
    public void onAdViewAttached(int height) {
        mAdViewHeight = height;
        if (mToolbarInitialized && mButtonsParent != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mButtonsParent.getLayoutParams();
            params.bottomMargin = mAdViewHeight;
            mButtonsParent.setLayoutParams(params);
        }
    }

    /**
     * Button height including shadow once init has run; before that it is the WRAP_CONTENT value
     * from creteaButton.
     */
    public int getMenuButtonHeight() {
        return mMenu.getLayoutParams().height;
    }

    public void changeButtonsVisibilityWhenOverlayed(boolean overlay) {
        if (mToolbarInfo.style == TOOLBAR_STYLE_TABLET_LANDSCAPE)
            return;

        if (!overlay && !mToolbarVisible) {

        }
    }

    /**
     * Tag set on each toolbar icon and popup row: its ITEMS row, whether it sits in the toolbar,
     * and for toolbar icons its slot center.
     */
    public static class ToolbarIconInfo {
        public boolean isVisible;
        public int position;
        public int pointerX;
    }

    /**
     * Toolbar geometry from init: the area without shadow, the layout style and the width of one
     * slot.
     */
    public static class ToolbarInfo {
        public Rect bounds = new Rect();
        public int style = TOOLBAR_STYLE_PHONE;
        public int itemWidth = 0;
    }

    /**
     * Which corners of an item's background are rounded; cleared before each item in fillToolbar.
     */
    private static class Corners {
        public boolean topLeft = false;
        public boolean topRight = false;
        public boolean bottomLeft = false;
        public boolean bottomRight = false;

        public void clear() {
            topLeft = topRight = bottomLeft = bottomRight = false;
        }
    }

    /**
     * Does nothing in the landscape tablet layout; elsewhere it hides or shows the toolbar and
     * buttons depending on the toolbar view's current visibility, leaving mToolbarVisible
     * unchanged.
     */
    public void hideButtonsWhenOverlayed() {
        if (mToolbarInfo.style == TOOLBAR_STYLE_TABLET_LANDSCAPE)
            return;

        UndoRedoManager um = mActivity.getDrawingView().getUndoRedoManager();
        if (mToolbar.getVisibility() == View.VISIBLE) {
            mMenu.setImageResource(R.drawable.ic_more);

            if (um.isUndoAvailable())
                mUndo.startAnimation(mUndoOut);

            if (um.isRedoAvailable())
                mRedo.startAnimation(mRedoOut);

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

    /**
     * Runs the same visibility-based toggle as hideButtonsWhenOverlayed, also skipping the
     * landscape tablet layout and also leaving mToolbarVisible unchanged.
     */
    public void showButtonsWhenOverlayed() {
        if (mToolbarInfo.style == TOOLBAR_STYLE_TABLET_LANDSCAPE)
            return;

        UndoRedoManager um = mActivity.getDrawingView().getUndoRedoManager();
        if (mToolbar.getVisibility() == View.VISIBLE) {
            mMenu.setImageResource(R.drawable.ic_more);

            if (um.isUndoAvailable())
                mUndo.startAnimation(mUndoOut);

            if (um.isRedoAvailable())
                mRedo.startAnimation(mRedoOut);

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

    public FrameLayout getButtonsParent() {
        return mButtonsParent;
    }

    public ToolbarInfo getToolbarInfo() {
        return mToolbarInfo;
    }
}
