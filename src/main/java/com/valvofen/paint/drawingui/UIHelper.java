/*
 * Wires the drawing screen's overlay controls. It takes the menu, undo and redo buttons and the
 * toolbar from the UILayer, routes their clicks, and keeps undo and redo visibility in step with
 * the drawing view's undo manager. The menu button toggles full screen mode: the toolbar and any
 * available undo and redo buttons animate out and are then set to GONE, and the menu button
 * background fades. The animation helper is only created on the UILayer's first global layout,
 * because it reads the layout placement style. The show and hide methods do nothing before then,
 * while isFullscreenModeEnabled, the click handler and the undo/redo listener use the helper
 * directly.
 */
package com.valvofen.paint.drawingui;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.valvofen.paint.appcomponents.DrawActivity;
import com.valvofen.paint.utils.UndoRedoManager;
import com.valvofen.paint.utils.Utils;
import com.nineoldandroids.animation.ValueAnimator;
import com.ralrevex.fingerpaintfree.R;

public class UIHelper
{
    private DrawActivity mDrawingActivity;

    private ImageView mButtonMenu, mButtonUndo, mButtonRedo;
    private UILayer mUILayer;
    private DrawingToolbar mToolbar;
    /**
     * Cast to a nine-patch so the full-screen fade can change its alpha.
     */
    private NinePatchDrawable mMenuButtonBackground;
    private UIAnimationHelper mUIAnimationHelper;

    public UIHelper(DrawActivity drawingActivity)
    {
        mDrawingActivity = drawingActivity;
        mUILayer = (UILayer)mDrawingActivity.findViewById(R.id.ui_layer);
        // Creates the helper once and then removes itself, so later layouts do not rebuild the
        // helper and reset its full-screen flag.
        mUILayer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
        {
            @Override
            public void onGlobalLayout() 
            {
                mUIAnimationHelper = new UIAnimationHelper();
                Utils.removeOGLListener(mUILayer, this);
            }
        });

        mButtonMenu = mUILayer.getMenuButton();
        mButtonUndo = mUILayer.getUndoButton();
        mButtonRedo = mUILayer.getRedoButton();
        mToolbar = mUILayer.getDrawingToolbar();
        mMenuButtonBackground = (NinePatchDrawable)mButtonMenu.getBackground();

        // All three buttons share one handler, which tells them apart by view identity.
        mButtonMenu.setOnClickListener(mOnClickListener);
        mButtonUndo.setOnClickListener(mOnClickListener);
        mButtonRedo.setOnClickListener(mOnClickListener);

        // The static touch listener consumes every event, so clicks reach mOnClickListener only
        // through its performClick call.
        mButtonMenu.setOnTouchListener(ONTOUCH_LISTENER);
        mButtonUndo.setOnTouchListener(ONTOUCH_LISTENER);
        mButtonRedo.setOnTouchListener(ONTOUCH_LISTENER);

        // While full screen mode is on, availability changes are ignored; disableFullscreenMode
        // reads availability again from the manager when it restores the buttons. Outside full
        // screen, clearAnimation runs first so that a running in or out animation does not
        // override the new visibility.
        drawingActivity.getDrawingView().getUndoRedoManager().setUndoRedoAvailabilityListener(new UndoRedoManager.UndoRedoAvailabilityListener() 
        {
            @Override
            public void onUndoAvailabbilityChanged(boolean available) 
            {
                if(!mUIAnimationHelper.isFullscreenModeEnabled())
                {
                    mUILayer.getUndoButton().clearAnimation();
                    mUILayer.getUndoButton().setVisibility(available ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onRedoAvailabbilityChanged(boolean available) 
            {
                if(!mUIAnimationHelper.isFullscreenModeEnabled())
                {
                    mUILayer.getRedoButton().clearAnimation();
                    mUILayer.getRedoButton().setVisibility(available ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    public UILayer getUILayer()
    {
        return mUILayer;
    }

    private UndoRedoManager getUndoRedoManager()
    {
        // Looked up through the activity on each call rather than cached.
        return mDrawingActivity.getDrawingView().getUndoRedoManager();
    }

    public Rect getToolbarBounds() 
    {
        return mUILayer.getToolbarBoundsWithoutShadow();
    }

    public int getLayoutPlacementStyle()
    {
        return mUILayer.getLayoutPlacementStyle();
    }

    public DrawingToolbar getToolbar()
    {
        return mToolbar;
    }

    public void invalidateToolbar()
    {
        // postInvalidate queues a redraw and may be called from threads other than the UI thread.
        mUILayer.getDrawingToolbar().postInvalidate();
    }

    public boolean isFullscreenModeEnabled()
    {
        // Unlike the methods below, this one does not check for null, so it depends on the first
        // layout having created the helper.
        return mUIAnimationHelper.isFullscreenModeEnabled();
    }

    public void hideButtonsWhenOverlayed()
    {
        if(mUIAnimationHelper != null)
        {
            mUIAnimationHelper.hideButtonsWhenOverlayed();
        }
    }

    public void showButtonsWhenOverlayed()
    {
        if(mUIAnimationHelper != null)
        {
            mUIAnimationHelper.showButtonsWhenOverlayed();
        }
    }

    public void hideUILayer()
    {
        if(mUIAnimationHelper != null)
        {
            mUIAnimationHelper.hideUILayer();
        }
    }

    public void showUILayer()
    {
        if(mUIAnimationHelper != null)
        {
            mUIAnimationHelper.showUILayer();
        }
    }

    /**
     * Owns the full-screen flag and all preloaded animations. It is built after layout so that the
     * undo and redo animations match the placement style.
     */
    private class UIAnimationHelper
    {
        private boolean mFullscreenModeEnabled = false;
        private ValueAnimator mMenuBackgroundAnimator;
        private Animation mUILayerIn, mUILayerOut;
        private AnimationSet mToolbarIn, mToolbarOut;
        private AnimationSet mUndoIn, mUndoOut;
        private AnimationSet mRedoIn, mRedoOut;
        private AnimationSet mButtonsIn, mButtonsOut;

        public UIAnimationHelper()
        {
            // Fades the menu button background once the toolbar has been hidden
            mMenuBackgroundAnimator = ValueAnimator.ofInt(255, 130);
            // Fades the menu background alpha from 255 down to 130 over 400 ms.
            mMenuBackgroundAnimator.setDuration(400);
            mMenuBackgroundAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() 
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) 
                {
                    // The animated value is an Integer from ofInt. The button is invalidated so
                    // the new alpha is drawn.
                    mMenuButtonBackground.setAlpha((Integer)animation.getAnimatedValue());
                    mButtonMenu.invalidate();
                }
            });

            mUILayerIn = AnimationUtils.loadAnimation(mDrawingActivity, R.anim.draw_activity_ui_in);
            mUILayerOut = AnimationUtils.loadAnimation(mDrawingActivity, R.anim.draw_activity_ui_out);
            mToolbarIn = (AnimationSet)AnimationUtils.loadAnimation(mDrawingActivity, R.anim.top_bar_in);
            mToolbarOut = (AnimationSet)AnimationUtils.loadAnimation(mDrawingActivity, R.anim.top_bar_out);

            // With the tablet landscape style, undo and redo use the top bar animations. Every
            // other style uses the bottom bar ones.
            boolean landscapeTablet = (getLayoutPlacementStyle() == UILayer.STYLE_TABLET_LANDSCAPE);

            // Undo and redo choose the same resources; the negated test on redo selects the same
            // branch as the plain test on undo.
            mUndoIn = (AnimationSet)AnimationUtils.loadAnimation(mDrawingActivity, landscapeTablet ? R.anim.top_bar_in : R.anim.bottom_bar_in);
            mUndoOut = (AnimationSet)AnimationUtils.loadAnimation(mDrawingActivity, landscapeTablet ? R.anim.top_bar_out : R.anim.bottom_bar_out);
            mRedoIn = (AnimationSet)AnimationUtils.loadAnimation(mDrawingActivity, !landscapeTablet ? R.anim.bottom_bar_in : R.anim.top_bar_in);
            mRedoOut = (AnimationSet)AnimationUtils.loadAnimation(mDrawingActivity, !landscapeTablet ? R.anim.bottom_bar_out : R.anim.top_bar_out);

            mButtonsIn = (AnimationSet)AnimationUtils.loadAnimation(mDrawingActivity, R.anim.draw_activity_buttons_in);
            mButtonsOut = (AnimationSet)AnimationUtils.loadAnimation(mDrawingActivity, R.anim.draw_activity_buttons_out);

            // Views are set to GONE only after the toolbar's out animation ends, so the exit stays
            // visible. cancel() followed by start() restarts the fade from 255. Clearing the out
            // animation (a second tap before it ends) still ends it, after full screen was left.
            mToolbarOut.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) 
                {
                    if(!mFullscreenModeEnabled)
                        return;
                    // Pending animations are cleared before the views go GONE so that no animation
                    // keeps drawing them.
                    mButtonUndo.clearAnimation();
                    mButtonRedo.clearAnimation();
                    mToolbar.clearAnimation();
                    mButtonUndo.setVisibility(View.GONE);
                    mButtonRedo.setVisibility(View.GONE);
                    mToolbar.setVisibility(View.GONE);

                    mMenuBackgroundAnimator.cancel();
                    mMenuBackgroundAnimator.start();
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }
            });
        }

        /**
         * Only buttons whose action is currently available are animated out, which matches the
         * buttons the listener shows. The views stay VISIBLE until the toolbar's out animation
         * ends. The flag is set to true here, before that end callback can run.
         */
        public void enableFullscreenMode()
        {
            UndoRedoManager um = getUndoRedoManager();
            mButtonMenu.setImageResource(R.drawable.ic_more);
            if(um.isUndoAvailable())
                mButtonUndo.startAnimation(mUndoOut);
            if(um.isRedoAvailable())
                mButtonRedo.startAnimation(mRedoOut);
            mToolbar.startAnimation(mToolbarOut);
            mFullscreenModeEnabled = true;
        }

        /**
         * Clearing the animations first means the toolbar's out animation ends now, and with the
         * flag still true its end handler sets the views to GONE. The views are then set VISIBLE
         * again afterwards. Undo and redo reappear only if available. The fade is stopped and the
         * alpha goes straight back to full.
         */
        public void disableFullscreenMode()
        {
            UndoRedoManager um = getUndoRedoManager();
            mButtonUndo.clearAnimation();
            mButtonRedo.clearAnimation();
            mToolbar.clearAnimation();
            mToolbar.setVisibility(View.VISIBLE);
            mButtonMenu.setImageResource(R.drawable.ic_fullscreen);
            if(um.isUndoAvailable())
            {
                mButtonUndo.setVisibility(View.VISIBLE);
                mButtonUndo.startAnimation(mUndoIn);
            }
            if(um.isRedoAvailable())
            {
                mButtonRedo.setVisibility(View.VISIBLE);
                mButtonRedo.startAnimation(mRedoIn);
            }
            mToolbar.startAnimation(mToolbarIn);

            mMenuBackgroundAnimator.cancel();
            mMenuButtonBackground.setAlpha(0xFF);

            // Cleared last, so the end handler triggered by the clearAnimation calls above still
            // sees full screen mode as on.
            mFullscreenModeEnabled = false;
        }

        public boolean isFullscreenModeEnabled()
        {
            return mFullscreenModeEnabled;
        }

        public void hideButtonsWhenOverlayed()
        {
            // Clearing first lets a new show or hide replace one that is still running on the
            // button container.
            mUILayer.getButtonsParent().clearAnimation();
            mUILayer.getButtonsParent().startAnimation(mButtonsOut);
        }

        public void showButtonsWhenOverlayed()
        {
            mUILayer.getButtonsParent().clearAnimation();
            mUILayer.getButtonsParent().startAnimation(mButtonsIn);
        }

        public void hideUILayer()
        {
            mUILayer.clearAnimation();
            mUILayer.startAnimation(mUILayerOut);
        }

        public void showUILayer()
        {
            mUILayer.clearAnimation();
            mUILayer.startAnimation(mUILayerIn);
        }
    }

    /**
     * The menu button toggles full screen mode. Undo and redo are matched against the UILayer's
     * current buttons and call the drawing view directly.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener()
    {
        @Override
        @SuppressLint("RtlHardcoded") 
        public void onClick(View v) 
        {
            if(v == mButtonMenu)
            {
                if(mUIAnimationHelper.isFullscreenModeEnabled())
                {
                    mUIAnimationHelper.disableFullscreenMode();
                }
                else
                {
                    mUIAnimationHelper.enableFullscreenMode();
                }
            }
            else if(v == mUILayer.getRedoButton())
            {
                mDrawingActivity.getDrawingView().redo();
            }
            else if(v == mUILayer.getUndoButton())
            {
                mDrawingActivity.getDrawingView().undo();
            }
        }
    };

    /**
     * Static and stateless, so one instance serves all three buttons. It plays a press animation
     * on ACTION_DOWN and a release animation on ACTION_UP, ACTION_CANCEL and ACTION_OUTSIDE.
     */
    private static final View.OnTouchListener ONTOUCH_LISTENER = new View.OnTouchListener()
    {
        @SuppressLint("ClickableViewAccessibility") @Override
        public boolean onTouch(View v, MotionEvent event) 
        {
            switch(event.getAction())
            {
            case MotionEvent.ACTION_DOWN:
                Animation animationDown = AnimationUtils.loadAnimation(v.getContext(), R.anim.floating_action_button_touch_down);
                v.startAnimation(animationDown);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                // Hidden or gone buttons get no release animation and no click.
                if(v.getVisibility() == View.VISIBLE)
                {
                    Animation animationUp = AnimationUtils.loadAnimation(v.getContext(), R.anim.floating_action_button_touch_up);
                    v.startAnimation(animationUp);

                    if(event.getAction() == MotionEvent.ACTION_UP)
                    {
                        // Bounds are in the view's own coordinates. For a 100x60 button, a release
                        // at (110, 30) lies outside and does not click, while one at (50, 30)
                        // does. A cancel never clicks.
                        RectF buttonBounds = new RectF(0, 0, v.getWidth(), v.getHeight());
                        if(buttonBounds.contains(event.getX(), event.getY()))
                        {
                            v.performClick();
                        }
                    }
                }

                break;
            }

            // Returning true for every action consumes the whole gesture, so the view's default
            // click detection never runs.
            return true;
        }
    };
}
