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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvofen.views.StrokeWidthView;
import com.ralrevex.fingerpaintfree.R;

/**
 * An alternative to the {@link android.app.AlertDialog}. Provides an EditText.
 * 
 */
public class EditTextDialog extends Dialog implements View.OnClickListener {

	/** Button types. **/
	public static final int POSITIVE_BUTTON = 0;
	public static final int NEGATIVE_BUTTON = 1;

	/** Border margin in density independent pixels. */
	private static final int DIALOG_MARGIN_DP = 10;

	/** Dialog size in density independent pixels. */
	private static final int DIALOG_WIDTH_TABLET_DP = 360;

	private LinearLayout mDialogLayout;
	private ImageView mTitleIcon;
	private TextView mTitleText;
	private EditText mEditText;
	private Button mPositiveButton;
	private Button mNegativeButton;

	/**
	 * The window's default dim is overridden only after setBackgroundDimAmount() has been called.
	 * The value is applied in onCreate, so it must be set before the dialog is first shown.
	 */
	private boolean mChangeDimAmount = false;
	private float mDimAmount = 0.6F;

	private OnEditTextDialogButtonClickListener mOnEditTextDialogButtonClickListener;

	/**
	 * Create a EditTextDialog.
	 * 
	 * @param context
	 *            Application context.
	 */
	public EditTextDialog(Context context) {
		super(context);

		// inflate dialog layout
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDialogLayout = (LinearLayout) inflater.inflate(R.layout.dialog_edittext, null);

		mTitleIcon = (ImageView) mDialogLayout.findViewById(R.id.titleIcon);
		mTitleText = (TextView) mDialogLayout.findViewById(R.id.titleText);
		mEditText = (EditText) mDialogLayout.findViewById(R.id.editText);

		mEditText.setBackgroundResource(R.drawable.edittext);
		mEditText.clearFocus();

		mPositiveButton = (Button) mDialogLayout.findViewById(R.id.positiveButton);
		mNegativeButton = (Button) mDialogLayout.findViewById(R.id.negativeButton);

		mPositiveButton.setOnClickListener(this);
		mNegativeButton.setOnClickListener(this);
	}

	/**
	 * On create method.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(mDialogLayout);

		// Control size.
		int dialogWidth;
		if (getContext().getResources().getInteger(R.integer.device_size_type) == DeviceSizeType.TABLET) {
			dialogWidth = StrokeWidthView.Converter.dpToPixels(DIALOG_WIDTH_TABLET_DP, getContext());
		} else {
			// Get the margin in pixels.
			int margin = StrokeWidthView.Converter.dpToPixels(DIALOG_MARGIN_DP * 2, getContext());

			// Check Android version and choose correct method to get screen
			// size.
			Display display = getWindow().getWindowManager().getDefaultDisplay();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				Point size = new Point();
				display.getSize(size);
				dialogWidth = size.x - margin;
			} else {
				dialogWidth = display.getWidth() - margin;
			}
		}

		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.windowAnimations = R.style.popupWindowAnimation;
		params.width = dialogWidth;
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		if (mChangeDimAmount) {
			params.dimAmount = mDimAmount;
		}
		getWindow().setAttributes(params);
		getWindow().setBackgroundDrawableResource(R.drawable.popup_view_shadow);

		// The keyboard starts hidden, and when it does open the window pans instead of resizing.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	/**
	 * Set the amount of dimming applied to the background window.
	 * 
	 * @param dimAmount
	 *            The amount of dimming to apply. Range is from 1.0 for completely opaque to 0.0 for no dim.
	 */
	public void setBackgroundDimAmount(float dimAmount) {
		mChangeDimAmount = true;
		mDimAmount = dimAmount;
	}

	/**
	 * Set an OnEditTextDialogButtonClickListener.
	 * 
	 * @param onEditTextDialogButtonClickListener
	 *            A listener that is called on button click.
	 */
	public void setOnEditTextDialogButtonClickListener(
			OnEditTextDialogButtonClickListener onEditTextDialogButtonClickListener) {
		mOnEditTextDialogButtonClickListener = onEditTextDialogButtonClickListener;
	}

	/**
	 * Set EditText text.
	 * 
	 * @param value
	 *            Text.
	 */
	public void setEditTextText(String value) {
		mEditText.setText(value);
		// The cursor is placed at the end of the new text. Clearing focus keeps the keyboard from
		// opening on its own.
		mEditText.setSelection(mEditText.getText().toString().length());
		mEditText.clearFocus();
	}

	/**
	 * Set EditText text.
	 * 
	 * @param resId
	 *            Resource identifier of text.
	 */
	public void setEditTextText(int resId) {
		mEditText.setText(resId);
		mEditText.setSelection(mEditText.getText().toString().length());
		mEditText.clearFocus();
	}

	/**
	 * Set positive button text.
	 * 
	 * @param resId
	 *            Resource identifier of text.
	 */
	public void setPositiveButtonText(int resId) {
		mPositiveButton.setText(resId);
	}

	/**
	 * Set negative button text.
	 * 
	 * @param resId
	 *            Resource identifier of text.
	 */
	public void setNegativeButtonText(int resId) {
		mNegativeButton.setText(resId);
	}

	/**
	 * Set title text.
	 * 
	 * @param resId
	 *            Resource identifier of text.
	 */
	public void setTitleText(int resId) {
		mTitleText.setText(resId);
	}

	/**
	 * Set title icon resource.
	 * 
	 * @param resId
	 *            Resource identifier of icon.
	 */
	public void setTitleIcon(int resId) {
		mTitleIcon.setImageResource(resId);
	}

	@Override
	public void onClick(View view) {
		// prevent keyboard to automatically popup
		mEditText.clearFocus();
		switch (view.getId()) {
			case R.id.positiveButton:
				if (mOnEditTextDialogButtonClickListener != null) {
					mOnEditTextDialogButtonClickListener.onEditTextDialogButtonClick(this, mEditText.getText()
							.toString(), POSITIVE_BUTTON);
				}
				break;
			case R.id.negativeButton:
				if (mOnEditTextDialogButtonClickListener != null) {
					// The negative button also reports the current text, so listeners must use
					// whichButton to tell a cancel from a confirm.
					mOnEditTextDialogButtonClickListener.onEditTextDialogButtonClick(this, mEditText.getText()
							.toString(), NEGATIVE_BUTTON);
				}
				break;
		}

	}

	/**
	 * Interface definition for a callback to be invoked when an edit text dialog button is clicked.
	 */
	public interface OnEditTextDialogButtonClickListener {

		/**
		 * Called when a button is clicked.
		 * 
		 * @param editTextDialog
		 *            The edit text dialog that is calling this method.
		 * @param text
		 *            Entered text of EditText.
		 * @param whichButton
		 *            Which button was clicked.
		 */
		public void onEditTextDialogButtonClick(EditTextDialog editTextDialog, String text, int whichButton);
	}
}
