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
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvofen.views.StrokeWidthView;
import com.ralrevex.fingerpaintfree.R;

/**
 * Drawing tool (pencil/eraser) selection dialog.
 * 
 */
public class DrawingToolDialog extends Dialog implements View.OnClickListener {

	/** Drawing tools of dialog. */
	public static final int PENCIL = 0;
	public static final int ERASER = 1;

	/** Border margin in density independent pixels. */
	private static final int DIALOG_MARGIN_DP = 10;

	/** Dialog size in density independent pixels. */
	private static final int DIALOG_WIDTH_TABLET_DP = 360;

	private LinearLayout mDialogLayout;
	private ImageView mPencilRadio;
	private ImageView mEraserRadio;

	private OnDrawingToolSelectedListener mOnDrawingToolSelectedListener;

	/**
	 * Create a DrawingToolDialog.
	 * 
	 * @param context
	 *            Application context.
	 */
	public DrawingToolDialog(Context context) {
		super(context);

		// inflate dialog layout
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDialogLayout = (LinearLayout) inflater.inflate(R.layout.dialog_drawing_tool, null);

		// init buttons
		mDialogLayout.findViewById(R.id.pencilItem).setOnClickListener(this);
		mDialogLayout.findViewById(R.id.eraserItem).setOnClickListener(this);

		mPencilRadio = (ImageView) mDialogLayout.findViewById(R.id.pencilRadio);
		mEraserRadio = (ImageView) mDialogLayout.findViewById(R.id.eraserRadio);
	}

	/**
	 * On create method.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView(), because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(mDialogLayout);

		// Control size.
		int dialogWidth;
		// Tablets get a fixed 360dp width. Other devices span the screen minus 10dp on each side;
		// for example, a 480px screen at density 1.5 gives 480 - 30 = 450px.
		if (getContext().getResources().getInteger(R.integer.device_size_type) == DeviceSizeType.TABLET) {
			dialogWidth = StrokeWidthView.Converter.dpToPixels(DIALOG_WIDTH_TABLET_DP, getContext());
		} else {
			// Get the margin in pixels.
			int margin = StrokeWidthView.Converter.dpToPixels(DIALOG_MARGIN_DP * 2, getContext());

			// Check Android version and choose correct method to get screen
			// size.
			Display display = getWindow().getWindowManager().getDefaultDisplay();
			// Display.getSize() exists only from API 13. Older releases fall back to the
			// deprecated getWidth().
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
		// A dim amount of 0 leaves the activity behind the dialog undimmed.
		params.dimAmount = 0;
		getWindow().setAttributes(params);
		getWindow().setBackgroundDrawableResource(R.drawable.popup_view_shadow);
	}

	/**
	 * Set current drawing tool.
	 * 
	 * @param whichButton
	 *            The drawing tool to mark as selected.
	 */
	public void setDrawingTool(int whichButton) {
		// Any value other than PENCIL or ERASER leaves both radio images unchanged.
		switch (whichButton) {
			case PENCIL:
				mPencilRadio.setImageResource(R.drawable.radio_button_on);
				mEraserRadio.setImageResource(R.drawable.radio_button_off);
				break;
			case ERASER:
				mPencilRadio.setImageResource(R.drawable.radio_button_off);
				mEraserRadio.setImageResource(R.drawable.radio_button_on);
				break;
		}
	}

	/**
	 * Set an OnDrawingToolSelectedListener.
	 * 
	 * @param onDrawingToolSelectedListener
	 *            A listener that is called on button click.
	 */
	public void setOnDrawingToolSelectedListener(OnDrawingToolSelectedListener onDrawingToolSelectedListener) {
		mOnDrawingToolSelectedListener = onDrawingToolSelectedListener;
	}

	/**
	 * Interface definition for a callback to be invoked when a drawing tool dialog item is clicked.
	 */
	public interface OnDrawingToolSelectedListener {

		/**
		 * Called when a button is clicked.
		 * 
		 * @param drawingToolDialog
		 *            The drawing tool dialog that is calling this method.
		 * @param whichButton
		 *            Which button was clicked.
		 */
		public void onDrawingToolSelected(DrawingToolDialog drawingToolDialog, int whichButton);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.pencilItem:
				if (mOnDrawingToolSelectedListener != null) {
					// The dialog does not dismiss itself or update its radios; the listener
					// decides both.
					mOnDrawingToolSelectedListener.onDrawingToolSelected(this, PENCIL);
				}
				break;
			case R.id.eraserItem:
				if (mOnDrawingToolSelectedListener != null) {
					mOnDrawingToolSelectedListener.onDrawingToolSelected(this, ERASER);
				}
				break;
		}
	}
}
