/*
 * Base for popup dialogs shown over a DrawingView. The constructor builds a PopupWindow around the
 * subclass layout and forwards dismissal to onDismiss and the listener. Subclasses set content
 * size, style and pointer x; show then works out the offsets once, clamps the dialog horizontally,
 * and tells the listener whether it overlaps the toolbar buttons. Size and style must be set
 * before the first show, because the offsets are cached after it.
 */
package com.valvofen.paint.dialogs;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.valvofen.paint.appcomponents.DrawActivity;
import com.valvofen.paint.drawables.DialogBackgroundDrawable;
import com.valvofen.paint.drawingui.UIConstants;
import com.valvofen.paint.drawingui.UIHelper;
import com.valvofen.paint.drawingui.UILayer;
import com.valvofen.paint.utils.AdHelper;
import com.valvofen.paint.utils.Utils;
import com.valvofen.paint.views.DrawingView;
import com.ralrevex.fingerpaintfree.R;

public abstract class AbstractDialog {

    private DrawingView mParent;
    private Rect mToolbarBounds;
    private DialogBackgroundDrawable mBackground;
    private DialogListener mDialogListener;
    private int mXOffset = 0;
    private int mYOffset = 0;
    private int mPointerAbsoluteX = 0;
    private int mDialogWidth = 0;
    private int mDialogHeight = 0;
    private int mDialogStyle = 0;
    private int mUIElementMargin;
    private int mUIElementShadowSize;
    private Rect mRect = new Rect();
    private boolean mPrepared = false;
    private boolean mShouldUpdatePointer = true;
    private PopupWindow mPopupWindow;
    private boolean mOverlayButtons = false;
    private UIHelper mUIHelper;

    /**
     * getContentLayout runs inside this constructor, before a subclass's own field initializers,
     * so its implementation cannot rely on them.
     */
    public AbstractDialog(DrawingView parent) {
        mParent = parent;
        mUIHelper = getDrawingActivity().getUIHelper();
        mToolbarBounds = mUIHelper.getToolbarBounds();
        mBackground = new DialogBackgroundDrawable(getContext());
        mPopupWindow = new PopupWindow(getContentLayout(LayoutInflater.from(getContext())));
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        // A non-null background is what lets outside touches dismiss the popup. This color is
        // fully transparent, and the visible frame comes from mBackground, set in show.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        mPopupWindow.setAnimationStyle(R.style.drawToolbarDialogAnimation);
        // Runs both for dismiss() and for an outside touch, and passes on the overlay flag from
        // the last show.
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AbstractDialog.this.onDismiss();
                if (mDialogListener != null)
                    mDialogListener.onHide(mOverlayButtons);
            }
        });
        mUIElementMargin = Utils.dpToPixels(UIConstants.UI_ELEMENT_MARGIN_DP, mParent.getContext());
        mUIElementShadowSize = Utils.dpToPixels(UIConstants.UI_ELEMENT_SHADOW_SIZE_DP, mParent.getContext());
    }

    public Context getContext() {
        return mParent.getContext();
    }

    public DrawActivity getDrawingActivity() {
        // Requires the parent view's context to be a DrawActivity, otherwise the cast throws.
        return (DrawActivity) getContext();
    }

    public void setDialogListener(DialogListener listener) {
        mDialogListener = listener;
    }

    /**
     * Only styles other than tablet landscape can overlap the buttons. Example at density 1: margin is 4
     * and shadow is 5, so a parent height of 800 gives 800-48-20-8 = 724, minus the ad height when
     * one is attached.
     */
    private boolean overlayButtons() {
        if (mUIHelper.getLayoutPlacementStyle() != UILayer.STYLE_TABLET_LANDSCAPE) {
            int toolbarButtonsSize = Utils.dpToPixels(UIConstants.BUTTON_HEIGHT_DP, getContext());
            int maxDialogBottom = mParent.getHeight() - toolbarButtonsSize - mUIElementShadowSize * 4 - mUIElementMargin * 2;
            AdHelper adHelper = getDrawingActivity().getAdHelper();
            if (adHelper.adViewIsAttached())
                maxDialogBottom -= adHelper.getAdViewHeight();
            // The shadow is subtracted, so only the visible bottom edge counts.
            return mYOffset + mDialogHeight - mUIElementShadowSize > maxDialogBottom;
        }
        return false;
    }

    public void show() {
        if (!mPrepared) {
            Utils.setBackground(mPopupWindow.getContentView(), mBackground);
            // Fills mRect with the background padding, and its top is used for the pointer style's
            // offset.
            mBackground.getPadding(mRect);
            if (mDialogStyle == DialogStyle.WITH_POINTER) {
                int layoutPlacementStyle = mUIHelper.getLayoutPlacementStyle();
                // Subtracting the top padding puts the content, not the pointer area, at the
                // style's margin.
                mYOffset = Utils.dpToPixels(UIConstants.getDialogContentMarginTopDp(layoutPlacementStyle), getContext()) - mRect.top;
            } else {
                mYOffset = mUIElementMargin + mUIElementShadowSize;
            }
            int minDialogLeft, maxDialogLeft;
            // On phones the dialog is kept inside the parent width with margin and shadow.
            // Otherwise it is kept within the toolbar bounds widened by the shadow.
            if (mUIHelper.getLayoutPlacementStyle() == UILayer.STYLE_PHONE) {
                minDialogLeft = mUIElementMargin + mUIElementShadowSize;
                maxDialogLeft = mParent.getWidth() - minDialogLeft - mDialogWidth;
            } else {
                minDialogLeft = mToolbarBounds.left - mUIElementShadowSize;
                maxDialogLeft = mToolbarBounds.right + mUIElementShadowSize - mDialogWidth;
            }
            int leftBound = mPointerAbsoluteX - mDialogWidth / 2;
            // Centers the dialog under the pointer and clamps it. Example: pointer 100, width 300,
            // min 9, max 171 gives leftBound -50, which becomes 9. If max is below min, min wins
            // because it is applied last.
            mXOffset = Math.max(Math.min(leftBound, maxDialogLeft), minDialogLeft);
            // From here on, changes to size or style do not move the dialog, though the pointer
            // still updates.
            mPrepared = true;
        }
        if (mShouldUpdatePointer) {
            // The pointer position is relative to the dialog's left edge. Example: 100 - 9 = 91.
            mBackground.setPointerX(mPointerAbsoluteX - mXOffset);
            mShouldUpdatePointer = false;
        }
        mPopupWindow.showAtLocation(mParent, Gravity.NO_GRAVITY, mXOffset, mYOffset);
        // Computed after each show and kept for the dismiss callback.
        mOverlayButtons = overlayButtons();
        if (mDialogListener != null)
            mDialogListener.onShow(mOverlayButtons);
    }

    public void dismiss() {
        mPopupWindow.dismiss();
    }

    protected abstract View getContentLayout(LayoutInflater inflater);

    protected abstract void onDismiss();

    protected int getYOffset() {
        return mYOffset;
    }

    protected int getShadowSize() {
        return mUIElementShadowSize;
    }

    protected DrawingView getParentView() {
        return mParent;
    }

    protected void setPointerAbsoluteX(int x) {
        mPointerAbsoluteX = x;
        mShouldUpdatePointer = true;
    }

    protected void setContentWidth(int width) {
        // The shadow is added on both sides. Example: content 200 with shadow 5 gives 210.
        mDialogWidth = mUIElementShadowSize * 2 + width;
        mPopupWindow.setWidth(mDialogWidth);
    }

    protected void setContentHeight(int height) {
        // Adds the background top padding and one shadow below the content.
        mDialogHeight = mBackground.getPaddingTop() + height + mUIElementShadowSize;
        mPopupWindow.setHeight(mDialogHeight);
    }

    protected void setContentHeightWrapContent(int contentHeight) {
        mDialogHeight = mBackground.getPaddingTop() + contentHeight + mUIElementShadowSize;
        // The estimated height is kept for the overlay check, while the popup itself wraps its
        // content.
        mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    protected void setDialogStyle(int dialogStyle) {
        mDialogStyle = dialogStyle;
        // The background draws a pointer only in the WITH_POINTER style.
        mBackground.setPointerEnabled(dialogStyle == DialogStyle.WITH_POINTER);
    }

    protected int getMaxContentWidth() {
        return DialogUtils.getDialogMaxContentWidth(getContext(), mUIHelper);
    }

    protected int getMaxContentHeight() {
        return DialogUtils.getDialogMaxContentHeight(getDrawingActivity(), mDialogStyle);
    }

    protected int getMaxDesiredContentHeight() {
        return DialogUtils.getDialogMaxDesiredContentHeight(getDrawingActivity(), mDialogStyle);
    }

    public class DialogStyle {
        public static final int WITH_POINTER = 0;
        public static final int NO_POINTER = 1;
    }

    public interface DialogListener {
        /**
         * The flag tells whether the dialog overlaps the toolbar buttons.
         */
        void onShow(boolean widgetsOverlaid);

        void onHide(boolean wasWidgetsOverlaid);
    }
}
