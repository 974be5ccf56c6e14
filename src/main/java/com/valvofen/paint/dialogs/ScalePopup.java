/*
 * Shows a small non-focusable popup with the current zoom as a percentage. show places it
 * according to the activity's layout style, keeping clear of the top bar, the toolbar and any
 * attached ad view. dismiss only schedules closing, and a show or cancelDismiss before the delay
 * runs keeps the popup open. The context must be a DrawActivity, since show and getAdViewHeight
 * cast it.
 */
package com.valvofen.paint.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valvofen.paint.appcomponents.DrawActivity;
import com.valvofen.paint.drawingui.UIConstants;
import com.valvofen.paint.drawingui.UIHelper;
import com.valvofen.paint.drawingui.UILayer;
import com.valvofen.paint.utils.AdHelper;
import com.valvofen.paint.utils.Utils;
import com.valvofen.paint.views.DrawingView;
import com.ralrevex.fingerpaintfree.R;

public class ScalePopup {

	private DrawingView mParent;
	private Context mContext;

	private int mUIElementMargin;
	private int mUIElementShadowSize;
	private int mContentWidth;

	private TextView mLabel;
	private PopupWindow mPopupWindow;

	private Runnable mDismissRunnable = new Runnable() {
		@Override
		public void run() {
			mPopupWindow.dismiss();
		}
	};

	@SuppressLint("InflateParams")
	public ScalePopup(DrawingView parent) {
		mParent = parent;
		mContext = parent.getContext();
		mLabel = (TextView) LayoutInflater.from(mContext).inflate(R.layout.scale_popup,
				null);

		mContentWidth = Utils.dpToPixels(64, mContext);
		int contentHeight = Utils.dpToPixels(48, mContext);

		mUIElementShadowSize = Utils.dpToPixels(UIConstants.UI_ELEMENT_SHADOW_SIZE_DP, mContext);
		mUIElementMargin = Utils.dpToPixels(UIConstants.UI_ELEMENT_MARGIN_DP, mContext);

		// The window is the content size plus one shadow size on each side, so 64x48dp content
		// becomes (64+2s)x(48+2s).
		mPopupWindow = new PopupWindow(mLabel, mContentWidth + mUIElementShadowSize * 2,
				contentHeight + mUIElementShadowSize * 2);

		mPopupWindow.setFocusable(false);
		mPopupWindow.setOutsideTouchable(false);

		NinePatchDrawable drawable = (NinePatchDrawable) mContext.getResources()
				.getDrawable(R.drawable.rounded_background);
		mPopupWindow.setBackgroundDrawable(drawable);

		mPopupWindow.setAnimationStyle(R.style.scalePreviewPopupAnimation);
	}

	public void setScale(float scale) {
		// Rounds to the nearest percent: 1.234 gives (int)(0.5 + 123.4) = 123, shown as 123%.
		mLabel.setText(String.valueOf((int) (0.5f + 100 * scale)) + "%");
	}

	@SuppressLint("RtlHardcoded")
	public void show() {
		// Cancelling first stops a dismiss scheduled just before from closing the popup that is
		// being shown again.
		cancelDismiss();

		int x, y, gravity;

		UIHelper uiHelper = ((DrawActivity) mContext).getUIHelper();
		int layoutPlacementStyle = uiHelper.getLayoutPlacementStyle();
		// Case order does not matter to the switch: default applies only to styles other than
		// phone and tablet portrait.
		switch (layoutPlacementStyle) {
			case UILayer.STYLE_PHONE:
				gravity = Gravity.RIGHT | Gravity.TOP;
				x = y = mUIElementMargin + mUIElementShadowSize;
				if (!uiHelper.isFullscreenModeEnabled()) {
					// Outside fullscreen mode, moves down past the top bar height.
					y += Utils.dpToPixels(UIConstants.DT_HEIGHT_PHONE_DP, mContext);
				}
				break;
			default:
				Rect toolbarBounds = uiHelper.getToolbarBounds();
				// Top-left only if the space left of the toolbar fits two popup widths plus
				// shadows and margins; otherwise bottom-right, lifted above the ad view.
				if (toolbarBounds.left >= mContentWidth * 2
							+ mUIElementShadowSize * 7 + mUIElementMargin * 4) {
					gravity = Gravity.LEFT | Gravity.TOP;
					x = y = mUIElementMargin + mUIElementShadowSize;
				} else {
					gravity = Gravity.RIGHT | Gravity.BOTTOM;
					x = mUIElementMargin + mUIElementShadowSize;
					y = x + getAdViewHeight();
				}
				break;
			case UILayer.STYLE_TABLET_PORTRAIT:
				gravity = Gravity.RIGHT | Gravity.BOTTOM;
				// Offset from the right edge by one popup width plus shadows and margins, so it
				// sits one slot in from the right margin.
				x = mContentWidth + mUIElementShadowSize * 3 + mUIElementMargin * 2;
				y = mUIElementMargin + mUIElementShadowSize + getAdViewHeight();
				break;
		}

		mPopupWindow.showAtLocation(mParent, gravity, x, y);
	}

	private int getAdViewHeight() {
		AdHelper adHelper = ((DrawActivity) mContext).getAdHelper();
		// Zero when no ad view is attached, so the popup sits at the plain margin.
		return adHelper.adViewIsAttached() ? adHelper.getAdViewHeight() : 0;
	}

	public void dismiss() {
		// dismiss after a delay so that a following show() can cancel it
		mParent.postDelayed(mDismissRunnable, 400);
	}

	public void cancelDismiss() {
		mParent.removeCallbacks(mDismissRunnable);
	}

	public boolean isShowing() {
		return mPopupWindow.isShowing();
	}
}
