package com.valvofen.progressdialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralrevex.fingerpaintfree.R;

public class ProgressDialog extends Dialog {
	
	/**
	 * Layout inflated as dialog body
	 */
	private FrameLayout mLayout;
	/**
	 * Text label of the dialog
	 */
	private TextView mTextView;
	
	/**
	 * Dim amount applied behind the dialog window.<br/><br/>
	 * <b>Values range:</b> between 0.f (no dimming) and 1.f (black)
	 */
	private float mDimAmount = 0.f;
	
	/**
	 * Width and height of dialog window, applied to its layout params.
	 */
	private int mWidth = android.view.ViewGroup.LayoutParams.MATCH_PARENT, mHeight = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
	
	@SuppressLint("InflateParams")
	public ProgressDialog(Activity activity) {
		super(activity);
		// Inflated in the constructor, so setTitle works before the dialog is shown.
		mLayout = (FrameLayout) getLayoutInflater().inflate(R.layout.dialog_layout, null);
		mTextView = (TextView) mLayout.findViewById(R.id.title);
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which fixes the window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(mLayout);
		
		// Size and dim are copied only here, so setSize and setDimAmount count only when called
		// before the dialog is first created.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.windowAnimations = R.style.dialogAnimation;
		params.width = mWidth;
		params.height = mHeight;
		params.dimAmount = mDimAmount;
		getWindow().setAttributes(params);
		// Fully transparent window background leaves only the layout visible.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
	
	/**
	 * Sets the dim amount of the dialog window. By default there is no dimming.<br/><br/>
	 * <b>Values range:</b> between 0.f (no dimming) and 1.f (black)
	 * @param amount dim amount
	 */
	public void setDimAmount(float amount) {
		mDimAmount = amount;
	}
	
	/**
	 * Set width and height of dialog window
	 * @param width size in pixels
	 * @param height size in pixels
	 */
	public void setSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}
	
	public void setTitle(String title) {
		mTextView.setText(title);
	}
	
}
