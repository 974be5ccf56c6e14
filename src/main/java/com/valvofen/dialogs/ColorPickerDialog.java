package com.valvofen.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valvofen.views.HSVView;
import com.valvofen.views.RGBView;
import com.valvofen.views.StrokeWidthView;
import com.ralrevex.draw.DrawActivity;
import com.ralrevex.fingerpaintfree.R;

/**
 * A color picker with HSV view and RGB grid.
 * 
 */
public class ColorPickerDialog implements DrawActivity.OnColorChangedListener, View.OnTouchListener,
		View.OnClickListener {

	/** Types of a color picker (purpose). **/
	/** Canvas background. **/
	public static final int TYPE_CANVAS_COLOR = 0;
	/** Paint color. **/
	public static final int TYPE_PAINT_COLOR = 1;

	/** Button types. **/
	public static final int POSITIVE_BUTTON = 0;
	public static final int NEGATIVE_BUTTON = 1;

	/** Border margin in density independent pixels. */
	private static final int DIALOG_MARGIN_DP = 10;

	/** Dialog size in density independent pixels. */
	private static final int DIALOG_WIDTH_TABLET_DP = 360;

	/** Format of HSV color string. */
	private static final String AHSV_TEXT = "H: %3d  S: %3d  V: %3d  A: %3d";
	/** Format of RGB color string. */
	private static final String ARGB_TEXT = "R: %3d  G: %3d  B: %3d  A: %3d";

	/** RGB/HSV tabs. */
	private static final int RGB_TAB = 0;
	private static final int HSV_TAB = 1;

	private Context mContext;
	private PopupWindow mPopupWindow;
	private int mDialogWidth = 0;
	private int mDialogHeight = 0;

	private HSVView mHSVView;
	private RGBView mRGBView;
	private TextView mTitle;
	private LinearLayout mTabsParent;
	private TextView mColorTab;
	private TextView mRgbTab;
	private TextView mTextView;
	private FrameLayout mDialogLayout;
	private OnColorPickerDialogButtonClickListener mOnColorPickerDialogButtonClickListener;
	private DialogInterface.OnDismissListener mOnDismissListener;

	/**
	 * Starts on HSV_TAB because only the HSV view is inflated from the layout; the RGB view is
	 * created later on demand.
	 */
	private int mSelectedTab = HSV_TAB;
	private int mType = TYPE_PAINT_COLOR;

	/**
	 * Create a new ColorPickerDialog.
	 * 
	 * @param context
	 *            Application context.
	 */
	public ColorPickerDialog(Context context) {
		mContext = context;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDialogLayout = (FrameLayout) inflater.inflate(R.layout.dialog_color_picker, null);
		mTitle = (TextView) mDialogLayout.findViewById(R.id.title);
		mTabsParent = (LinearLayout) mDialogLayout.findViewById(R.id.tabsParent);
		mColorTab = (TextView) mDialogLayout.findViewById(R.id.colorTab);
		mRgbTab = (TextView) mDialogLayout.findViewById(R.id.rgbTab);
		mTextView = (TextView) mDialogLayout.findViewById(R.id.textView);
		mHSVView = (HSVView) mDialogLayout.findViewById(R.id.hsvView);

		mDialogLayout.findViewById(R.id.positiveButton).setOnClickListener(this);
		mDialogLayout.findViewById(R.id.negativeButton).setOnClickListener(this);
		mColorTab.setOnClickListener(mTabsOnClickListener);
		mRgbTab.setOnClickListener(mTabsOnClickListener);

		mHSVView.setOnColorChangedListener(this);

	}

	/**
	 * Set the maximum dialog width and height in pixels.
	 * 
	 * @param bounds
	 *            A Rect containing the maximum width and height of the dialog.
	 * 
	 */
	public void setMaxDialogBounds(Rect bounds) {
		// Space kept for the shadow drawn by the popup_view_shadow background. It is not reserved
		// on SMALL devices, which use a transparent background.
		int shadowSize = StrokeWidthView.Converter.dpToPixels(10, mContext);
		int margin = StrokeWidthView.Converter.dpToPixels(DIALOG_MARGIN_DP, mContext);
		int size = mContext.getResources().getInteger(R.integer.device_size_type);

		// SMALL fills the given bounds completely. LARGE and TABLET size the body as a square and
		// clamp the height to the bounds. Any other value leaves the previous size unchanged.
		if (size == DeviceSizeType.SMALL) {
			mDialogWidth = bounds.width();
			mDialogHeight = bounds.height();
		} else if (size == DeviceSizeType.LARGE || size == DeviceSizeType.TABLET) {
			// Height of the fixed views of the dialog without the body
			int views = StrokeWidthView.Converter.dpToPixels(194, mContext);
			int mainDialogWidth = 0;
			int mainDialogHeight = 0;
			int width = 0;
			int height = 0;

			// Calculate dialog width.
			if (size == DeviceSizeType.LARGE) {
				// LARGE example at density 1 with bounds 480x800: mainDialogWidth = 480 - 10 - 20
				// = 450, width = 460, and mainDialogHeight = 450 + 194 + 10 = 654. That is below
				// 780, so it is kept.
				mainDialogWidth = bounds.width() - shadowSize - margin * 2;
				width = bounds.width() - margin * 2;
			} else {
				// TABLET example at density 1: mainDialogWidth = 360, width = 370 and height = 360
				// + 194 + 10 = 564, unless the bounds height minus the margins is smaller.
				mainDialogWidth = StrokeWidthView.Converter.dpToPixels(DIALOG_WIDTH_TABLET_DP, mContext);
				width = mainDialogWidth + shadowSize;
			}

			// Calculate dialog height.
			mainDialogHeight = mainDialogWidth + views + shadowSize;
			height = mainDialogHeight;

			// The height is clamped but the width is not, so on short screens the square body gets
			// less height than width.
			if (mainDialogHeight > bounds.height() - margin * 2) {
				height = bounds.height() - margin * 2;
			}

			mDialogWidth = width;
			mDialogHeight = height;
		}

	}

	/**
	 * Set the dialog title.
	 * 
	 * @param resId
	 *            A string resource id.
	 */
	public void setTitle(int resId) {
		mTitle.setText(resId);
	}

	/**
	 * Set the dialog current color.
	 * 
	 * @param color
	 *            The color to show.
	 */
	public void setColor(int color) {
		mHSVView.setColor(color);
	}

	/**
	 * Set an OnColorPickerDialogButtonClickListener.
	 * 
	 * @param onColorPickerDialogButtonClickListener
	 *            A listener that is called on button click.
	 */
	public void setOnColorPickerDialogButtonClickListener(
			OnColorPickerDialogButtonClickListener onColorPickerDialogButtonClickListener) {
		mOnColorPickerDialogButtonClickListener = onColorPickerDialogButtonClickListener;
	}

	/**
	 * Sets type of this color picker - color related to canvas background or to paint color itself.
	 * 
	 * @param type
	 *            The color picker purpose/type.
	 */
	public void setType(int type) {
		mType = type;
	}

	/**
	 * Sets a listener to be invoked when the dialog is dismissed.
	 * 
	 * @param onDismissListener
	 *            The {@link DialogInterface.OnDismissListener} to use.
	 */
	public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
		mOnDismissListener = onDismissListener;
	}

	/**
	 * Display the dialog.
	 * 
	 * @param viewToken
	 *            View token to create a window for popup.
	 */
	public void show(View viewToken) {
		// A new PopupWindow is built on each call, sized from the last setMaxDialogBounds()
		// result. If that method was never called, or the device size type is not SMALL, LARGE or
		// TABLET, both sizes are still 0. Passing true makes the popup focusable.
		mPopupWindow = new PopupWindow(mDialogLayout, mDialogWidth, mDialogHeight, true);
		mPopupWindow.setAnimationStyle(R.style.popupWindowAnimation);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				if (mOnDismissListener != null) {
					// There is no Dialog behind this popup, so the listener receives null. It
					// fires on every dismissal, including outside touches and back presses.
					mOnDismissListener.onDismiss(null);
				}
			}
		});
		int size = mContext.getResources().getInteger(R.integer.device_size_type);
		if (size == DeviceSizeType.SMALL) {
			mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		} else {
			mPopupWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.popup_view_shadow));
		}
		mPopupWindow.showAtLocation(viewToken, Gravity.CENTER, 0, 0);
	}

	/**
	 * Immediately dismiss the dialog.
	 */
	public void dismiss() {
		if (mPopupWindow != null) mPopupWindow.dismiss();
	}

	/**
	 * Interface definition for a callback to be invoked when a color picker dialog button is clicked.
	 */
	public interface OnColorPickerDialogButtonClickListener {

		/**
		 * Called when a button is clicked.
		 * 
		 * @param colorPickerDialog
		 *            The color picker dialog that is calling this method.
		 * @param type
		 *            Color picker dialog's type.
		 * @param color
		 *            Color picked.
		 * @param whichButton
		 *            Which button was clicked.
		 */
		public void onColorPickerDialogButtonClick(ColorPickerDialog colorPickerDialog, int type, int color,
				int whichButton);
	}

	/** Called when tabs are clicked. */
	private View.OnClickListener mTabsOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Clicking rgbTab only acts while HSV_TAB is selected, and it switches to RGB_TAB.
			// Clicking colorTab only acts while RGB_TAB is selected, and it switches to HSV_TAB.
			// Repeated clicks on the active state do nothing.
			switch (v.getId()) {
				case R.id.rgbTab:
					if (mSelectedTab == HSV_TAB) {
						mRgbTab.setBackgroundResource((R.drawable.tab_background_selected_selector));
						mColorTab.setBackgroundResource((R.drawable.tab_background_selector));
						mSelectedTab = RGB_TAB;
						changeContent(RGB_TAB);
					}
					break;
				case R.id.colorTab:
					if (mSelectedTab == RGB_TAB) {
						mColorTab.setBackgroundResource((R.drawable.tab_background_selected_selector));
						mRgbTab.setBackgroundResource((R.drawable.tab_background_selector));
						mSelectedTab = HSV_TAB;
						changeContent(HSV_TAB);
					}
					break;
			}
		}
	};

	/**
	 * Change displayable content.
	 * 
	 * @param newContent
	 *            The content that needs to be displayed.
	 */
	public void changeContent(int newContent) {
		if (newContent == RGB_TAB) {
			// The RGB view is created on the first switch only. It is inserted at index 2 of
			// mTabsParent with weight 1 so it takes the same slot as the hidden HSV view.
			if (mRGBView == null) {
				mRGBView = new RGBView(mContext);
				mRGBView.setBackgroundColor(0xFFEFEFEF);
				mRGBView.setOnColorChangedListener(this);
				LinearLayout.LayoutParams gridViewParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				gridViewParams.weight = 1;
				mTabsParent.addView(mRGBView, 2, gridViewParams);
			}
			// The current color carries over between views, so switching tabs never loses the
			// selection.
			mRGBView.setColor(mHSVView.getColor());
			mHSVView.setVisibility(View.GONE);
			mRGBView.setVisibility(View.VISIBLE);
		} else {
			if (mRGBView != null) {
				mRGBView.setVisibility(View.GONE);
			}
			// Through the tab listener this branch only runs after RGB_TAB has been shown, so
			// mRGBView has already been created by then.
			mHSVView.setColor(mRGBView.getColor());
			mHSVView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Button click events.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.positiveButton:
				if (mOnColorPickerDialogButtonClickListener != null) {
					// The color comes from whichever view is currently visible.
					mOnColorPickerDialogButtonClickListener.onColorPickerDialogButtonClick(this, mType, (mSelectedTab == HSV_TAB) ? mHSVView.getColor() : mRGBView.getColor(), POSITIVE_BUTTON);
				}
				break;
			case R.id.negativeButton:
				if (mOnColorPickerDialogButtonClickListener != null) {
					// The negative button always reports color 0. Listeners must not treat that
					// value as a picked color.
					mOnColorPickerDialogButtonClickListener.onColorPickerDialogButtonClick(this, mType, 0, NEGATIVE_BUTTON);
				}
				break;
		}

	}

	/**
	 * Button click visualisation.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		AlphaAnimation alphaAnimation = null;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A zero-duration animation with fillAfter dims the view to 50% at once and holds
				// it while pressed. Up or cancel restores full opacity.
				alphaAnimation = new AlphaAnimation(1F, 0.5F);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				alphaAnimation = new AlphaAnimation(0.5F, 1F);
				break;
		}
		if (alphaAnimation != null) {
			alphaAnimation.setDuration(0);
			alphaAnimation.setFillAfter(true);
			view.startAnimation(alphaAnimation);
		}
		// The event is forwarded so the view still performs its normal click handling.
		return view.onTouchEvent(event);
	}

	/** Called when color has been changed by HSV view. */
	@Override
	public void onColorChanged(int alpha, float[] hsv) {
		// Hue is truncated to whole degrees. Saturation and value are scaled from 0–1 to whole
		// percents, so hsv {200.7, 0.456, 1.0} shows "H: 200  S:  45  V: 100".
		SpannableString spannableString = new SpannableString(String.format(AHSV_TEXT, (int) hsv[0],
				(int) (hsv[1] * 100), (int) (hsv[2] * 100), alpha));
		setColorSpannableString(spannableString);
	}

	/** Called when color has been changed by RGB view. */
	@Override
	public void onColorChanged(int alpha, int red, int green, int blue) {
		SpannableString spannableString = new SpannableString(String.format(ARGB_TEXT, red, green, blue, alpha));
		setColorSpannableString(spannableString);
	}

	/**
	 * Setting color SpannableString to TextView.
	 * 
	 * @param spannableString
	 *            SpannableString to apply for TextView.
	 */
	private void setColorSpannableString(SpannableString spannableString) {
		// The offsets rely on every field being 8 characters wide: a letter, ": ", a 3-wide number
		// and two spaces. A value wider than 3 digits would shift the bold letters that follow.
		// Hue at most 360 and channels at most 255 fit.
		spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE); // R or H
		spannableString.setSpan(new StyleSpan(Typeface.BOLD), 8, 9, Spannable.SPAN_INCLUSIVE_EXCLUSIVE); // G or S
		spannableString.setSpan(new StyleSpan(Typeface.BOLD), 16, 17, Spannable.SPAN_INCLUSIVE_EXCLUSIVE); // B or V
		spannableString.setSpan(new StyleSpan(Typeface.BOLD), 24, 25, Spannable.SPAN_INCLUSIVE_EXCLUSIVE); // A
		mTextView.setText(spannableString);
	}
}
