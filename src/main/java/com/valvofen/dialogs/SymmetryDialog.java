/*
 * Offers three drawing symmetry choices (none, horizontal and vertical) as clickable items, each
 * with a radio image. The constructor inflates the layout and wires the three items to onClick.
 * setSymmetry displays one DrawingSymmetry value by turning its radio on and the other two off. A
 * tap passes the dialog and the matching DrawingSymmetry to the listener, without changing the
 * radios or dismissing the dialog. onCreate sizes the window and turns off background dimming.
 */
package com.valvofen.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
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

import com.valvofen.views.DrawingView.DrawingSymmetry;
import com.valvofen.views.StrokeWidthView;
import com.ralrevex.fingerpaintfree.R;

public class SymmetryDialog extends Dialog implements View.OnClickListener{
	private static final int DIALOG_WIDTH_TABLET_DP = 360;
	private static final int DIALOG_MARGIN_DP = 10;
	
	/**
	 * For the three values it handles, setSymmetry leaves exactly one of these images on.
	 */
	private LinearLayout mDialogLayout;
	private ImageView mNoneRadio;
    private ImageView mHorizontalRadio;
    private ImageView mVerticalRadio;
    
    private OnSymmetrySelectedListener mOnSymmetrySelectedListener;

	/* (non-Javadoc)
	 * @see android.app.Dialog#onCreate(android.os.Bundle)
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This must be called before setContentView, or Android refuses the feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(mDialogLayout);
		
		int width;
		
		// TABLET gives the fixed DIALOG_WIDTH_TABLET_DP width. Other values give the display
		// width minus 2 × DIALOG_MARGIN_DP.
		if (getContext().getResources().getInteger(R.integer.device_size_type) == DeviceSizeType.TABLET) {
			width = StrokeWidthView.Converter.dpToPixels(DIALOG_WIDTH_TABLET_DP, getContext());
		} else {
			// If 20 dp is 40 px on a 720 px wide display, the dialog is 680 px wide.
			int margin = StrokeWidthView.Converter.dpToPixels(DIALOG_MARGIN_DP * 2, getContext());
			Display display = getWindow().getWindowManager().getDefaultDisplay();
			// getSize requires API 13, so older devices read getWidth instead.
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
		// Zero keeps whatever lies behind the dialog undimmed.
		lp.dimAmount = 0;
		
		getWindow().setAttributes(lp);
		getWindow().setBackgroundDrawableResource(R.drawable.popup_view_shadow);
	}

	public SymmetryDialog(Context context) {
		super(context);
		
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a null parent, layout_ attributes on the root element are not applied.
		mDialogLayout = (LinearLayout) layoutInflater.inflate(R.layout.dialog_symmetry, null);
		
		// Only the item rows receive clicks; the radio images are looked up separately so that
		// setSymmetry can change them.
		mDialogLayout.findViewById(R.id.noneItem).setOnClickListener(this);
		mDialogLayout.findViewById(R.id.horizontalItem).setOnClickListener(this);
		mDialogLayout.findViewById(R.id.verticalItem).setOnClickListener(this);
		
		mNoneRadio = (ImageView) mDialogLayout.findViewById(R.id.noneRadio);
		mHorizontalRadio = (ImageView) mDialogLayout.findViewById(R.id.horizontalRadio);
		mVerticalRadio = (ImageView) mDialogLayout.findViewById(R.id.verticalRadio);
	}
	
	public void setOnSymmetrySelectedListener(OnSymmetrySelectedListener onSymmetrySelectedListener) {
		mOnSymmetrySelectedListener = onSymmetrySelectedListener;
	}
	
	/**
	 * A null symmetry throws NullPointerException at the switch. Any DrawingSymmetry constant
	 * other than these three leaves the images as they were.
	 */
	public void setSymmetry(DrawingSymmetry symmetry) {
		switch (symmetry) {
		case VERTICAL:
			mNoneRadio.setImageResource(R.drawable.radio_button_off);
			mHorizontalRadio.setImageResource(R.drawable.radio_button_off);
			mVerticalRadio.setImageResource(R.drawable.radio_button_on);
			break;
		case HORIZONTAL:
			mNoneRadio.setImageResource(R.drawable.radio_button_off);
			mHorizontalRadio.setImageResource(R.drawable.radio_button_on);
			mVerticalRadio.setImageResource(R.drawable.radio_button_off);
			break;
		case NONE:
			mNoneRadio.setImageResource(R.drawable.radio_button_on);
			mHorizontalRadio.setImageResource(R.drawable.radio_button_off);
			mVerticalRadio.setImageResource(R.drawable.radio_button_off);
			break;
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		// The radios are not updated here; the listener can call setSymmetry on the dialog it
		// receives to show the new choice. A tap with no listener registered has no effect.
		switch (view.getId()) {
		case R.id.noneItem:
			if (mOnSymmetrySelectedListener != null) {
				mOnSymmetrySelectedListener.onSymmetrySelected(this, DrawingSymmetry.NONE);
			}
			break;
		case R.id.horizontalItem:
			if (mOnSymmetrySelectedListener != null) {
				mOnSymmetrySelectedListener.onSymmetrySelected(this, DrawingSymmetry.HORIZONTAL);
			}
			break;
		case R.id.verticalItem:
			if (mOnSymmetrySelectedListener != null) {
				mOnSymmetrySelectedListener.onSymmetrySelected(this, DrawingSymmetry.VERTICAL);
			}
			break;
		}
	}
	
    /**
     * symmetry is NONE, HORIZONTAL or VERTICAL, matching the tapped item.
     */
    public interface OnSymmetrySelectedListener {
        public void onSymmetrySelected(SymmetryDialog dialog, DrawingSymmetry symmetry);
    }
}
