/*
 * Lets the user pick portrait or landscape from two clickable items, each with a radio image that
 * marks the current choice. The constructor inflates the layout and hooks both items to onClick.
 * setSelectedOrientation turns the radio images on or off for the ActivityInfo landscape or
 * portrait constant. A tap sends the chosen constant to the listener, updates the radios and then
 * dismisses the dialog. onCreate runs on first show; it attaches the layout and prepares the
 * window attributes and background.
 */
package com.valvofen.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvofen.views.StrokeWidthView;
import com.ralrevex.fingerpaintfree.R;

public class OrientationDialog extends Dialog implements View.OnClickListener{
	private static final int DIALOG_WIDTH_TABLET_DP = 360;
	private static final int DIALOG_MARGIN_DP = 10;
	
	private LinearLayout mDialogLayout;
	
	private LinearLayout mPortraiteItem;
	private LinearLayout mLandscapeItem;
	/**
	 * Each image shows either radio_button_on or radio_button_off to mark which orientation is
	 * selected.
	 */
	private ImageView mPortraiteRadio;
	private ImageView mLandscapeRadio;
	
	private OnOrientationSelectListener mOnOrientationSelectListener;

	/* (non-Javadoc)
	 * @see android.app.Dialog#onCreate(android.os.Bundle)
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This must precede setContentView, because window features cannot be requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(mDialogLayout);
		
		int width;
		
		// TABLET picks the fixed DIALOG_WIDTH_TABLET_DP width. Otherwise the width is
		// the display width minus DIALOG_MARGIN_DP on both sides.
		if (getContext().getResources().getInteger(R.integer.device_size_type) == DeviceSizeType.TABLET) {
			width = StrokeWidthView.Converter.dpToPixels(DIALOG_WIDTH_TABLET_DP, getContext());
		} else {
			// For example, if 20 dp converts to 40 px and the display is 720 px wide, the width is
			// 680 px.
			int margin = StrokeWidthView.Converter.dpToPixels(DIALOG_MARGIN_DP * 2, getContext());
			Display display = getWindow().getWindowManager().getDefaultDisplay();
			// getSize needs API 13 or later; older releases use the getWidth fallback instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				Point point = new Point();
				display.getSize(point);
				width = point.x - margin;
			} else {
				width = display.getWidth() - margin;
			}
		}
		
		LayoutParams lp = getWindow().getAttributes();
		lp.windowAnimations = R.style.popupWindowAnimation;
		lp.width = width;
		lp.height = LayoutParams.WRAP_CONTENT;
		
		getWindow().setBackgroundDrawableResource(R.drawable.popup_view_shadow);
	}

	public OrientationDialog(Context context) {
		super(context);
		
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with no parent means the layout_ attributes on the root element are dropped.
		mDialogLayout = (LinearLayout) layoutInflater.inflate(R.layout.dialog_orientation, null);
		
		mLandscapeItem = (LinearLayout) mDialogLayout.findViewById(R.id.lanscapeItem);
		mPortraiteItem = (LinearLayout) mDialogLayout.findViewById(R.id.portraitItem);
		mLandscapeItem.setOnClickListener(this);
		mPortraiteItem.setOnClickListener(this);
		
		mLandscapeRadio = (ImageView) mDialogLayout.findViewById(R.id.lanscapeRadio);
		mPortraiteRadio = (ImageView) mDialogLayout.findViewById(R.id.portraitRadio);
	}
	
	/**
	 * Only SCREEN_ORIENTATION_LANDSCAPE and SCREEN_ORIENTATION_PORTRAIT are handled. Any other
	 * value, such as SCREEN_ORIENTATION_UNSPECIFIED, leaves both images unchanged. It can be
	 * called before show, since the images are found in the constructor.
	 */
	public void setSelectedOrientation(int orientation) {
		switch (orientation) {
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
				mLandscapeRadio.setImageResource(R.drawable.radio_button_on);
				mPortraiteRadio.setImageResource(R.drawable.radio_button_off);
				break;
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
				mLandscapeRadio.setImageResource(R.drawable.radio_button_off);
				mPortraiteRadio.setImageResource(R.drawable.radio_button_on);
				break;
		}
	}
	
	public void setOnOrientationSelectListener(OnOrientationSelectListener onOrientationSelectListener) {
		mOnOrientationSelectListener = onOrientationSelectListener;
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		// The listener hears the choice before the radios are updated. Every tap on either item
		// ends in dismiss, even when no listener is set.
		switch (view.getId()) {
		case R.id.lanscapeItem:
			if (mOnOrientationSelectListener != null) {
				mOnOrientationSelectListener.onOrientationSelect(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			setSelectedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case R.id.portraitItem:
			if (mOnOrientationSelectListener != null) {
				mOnOrientationSelectListener.onOrientationSelect(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			setSelectedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		}
		dismiss();
	}

    /**
     * orientation is ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE or SCREEN_ORIENTATION_PORTRAIT.
     */
    public interface OnOrientationSelectListener {
        public void onOrientationSelect(int orientation);
    }
}
