/*
 * Shows a two-button message popup whose title icon, title text, message and button labels are all
 * set from resource ids. The constructor inflates the layout and wires both buttons to onClick, so
 * the setters work at any time after construction. onCreate runs when the dialog is first shown;
 * it attaches the layout, sizes the window and applies the optional dim amount. Button taps go to
 * the registered listener as POSITIVE_BUTTON or NEGATIVE_BUTTON, together with the dialog itself,
 * and the dialog does not close itself.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvofen.views.StrokeWidthView;
import com.ralrevex.fingerpaintfree.R;

public class MessageDialog extends Dialog implements View.OnClickListener {
	private static final int DIALOG_WIDTH_TABLET_DP = 360;
	private static final int DIALOG_MARGIN_DP = 10;
	
	/**
	 * These values are passed as buttonType to OnMessageDialogButtonClickListener to tell the two
	 * buttons apart.
	 */
	public static final int POSITIVE_BUTTON = 0;
	public static final int NEGATIVE_BUTTON = 1;
	
	private LinearLayout mDialogLayout;
	private ImageView mTitleIcon;
	private TextView mTitleText;
	private TextView mMessage;
	private Button mPositiveButton;
	private Button mNegativeButton;
	
	private OnMessageDialogButtonClickListener mOnMessageDialogButtonClickListener;
	
	/**
	 * Only setBackgroundDimAmount sets this flag; while it is false, onCreate leaves the window's
	 * dim as it is and the 0.6 default is never used.
	 */
	private boolean mChangeDimAmount = false;
	private float mDimAmount = 0.6f;

	/* (non-Javadoc)
	 * @see android.app.Dialog#onCreate(android.os.Bundle)
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This request has to come before setContentView, because Android rejects window feature
		// requests once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(mDialogLayout);
		
		int width;
		
		// TABLET selects the fixed DIALOG_WIDTH_TABLET_DP width. Any other value spans
		// the display width less the margins.
		if (getContext().getResources().getInteger(R.integer.device_size_type) == DeviceSizeType.TABLET) {
			width = StrokeWidthView.Converter.dpToPixels(DIALOG_WIDTH_TABLET_DP, getContext());
		} else {
			// If 20 dp converts to 40 px on a 720 px wide display, the dialog ends up 680 px wide.
			int margin = StrokeWidthView.Converter.dpToPixels(DIALOG_MARGIN_DP * 2, getContext());
			Display display = getWindow().getWindowManager().getDefaultDisplay();
			// Display.getSize needs API 13 (HONEYCOMB_MR2), so older devices fall back to
			// getWidth; the NewApi suppression on this method covers the guarded call.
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
		
		// The dim amount is read only here, in onCreate, so setBackgroundDimAmount takes effect
		// only if it is called before the dialog is first shown.
		if (mChangeDimAmount) {
			lp.dimAmount = mDimAmount;
		}
		
		getWindow().setAttributes(lp);
		getWindow().setBackgroundDrawableResource(R.drawable.popup_view_shadow);
	}

	public MessageDialog(Context context) {
		super(context);
		
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated with no parent, so any layout_ attributes on its root element are
		// not applied.
		mDialogLayout = (LinearLayout) layoutInflater.inflate(R.layout.dialog_message, null);
		
		mTitleIcon = (ImageView) mDialogLayout.findViewById(R.id.titleIcon);
		mTitleText = (TextView) mDialogLayout.findViewById(R.id.titleText);
		mMessage = (TextView) mDialogLayout.findViewById(R.id.message);
		
		mPositiveButton = (Button) mDialogLayout.findViewById(R.id.positiveButton);
		mNegativeButton = (Button) mDialogLayout.findViewById(R.id.negativeButton);
		// Both buttons route to this dialog's onClick, which tells them apart by view id.
		mPositiveButton.setOnClickListener(this);
		mNegativeButton.setOnClickListener(this);
	}
	
	/**
	 * Configure the background dimming amount of this dialog while it is shown.
	 * 
	 * @param dimAmount
	 * 			amount of dimming to apply. Range is from 1.0 for completely opaque to 0.0 for no dim
	 */
	public void setBackgroundDimAmount(float dimAmount) {
		// This does no range check, so the value reaches the window exactly as given.
		mChangeDimAmount = true;
		mDimAmount = dimAmount;
	}
	
	public void setOnMessageDialogButtonClickListener(OnMessageDialogButtonClickListener onMessageDialogButtonClickListener) {
		mOnMessageDialogButtonClickListener = onMessageDialogButtonClickListener;
	}
	
	public void setPositiveButtonText(int id) {
		mPositiveButton.setText(id);
	}
	
	public void setNegativeButtonText(int id) {
		mNegativeButton.setText(id);
	}
	
	public void setTitleText(int id) {
		mTitleText.setText(id);
	}
	
	public void setTitleIcon(int id) {
		mTitleIcon.setImageResource(id);
	}
	
	public void setMesssage(int id) {
		mMessage.setText(id);
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		// With no listener registered, a tap does nothing. Neither branch dismisses the dialog;
		// the listener receives the dialog so that it can close it.
		switch (view.getId()) {
		case R.id.positiveButton:
			if (mOnMessageDialogButtonClickListener != null) {
				mOnMessageDialogButtonClickListener.onMessageDialogButtonClick(this, POSITIVE_BUTTON);
			}
			break;
		case R.id.negativeButton:
			if (mOnMessageDialogButtonClickListener != null) {
				mOnMessageDialogButtonClickListener.onMessageDialogButtonClick(this, NEGATIVE_BUTTON);
			}
			break;
		}
	}
	
	/**
	 * buttonType is POSITIVE_BUTTON or NEGATIVE_BUTTON.
	 */
	public interface OnMessageDialogButtonClickListener {
		void onMessageDialogButtonClick(MessageDialog dialog, int buttonType);
	}
}
