/*
 * Shows a color picker made of an HSV view, a preset palette grid and a recent-colors grid, and
 * reports colors to a listener tagged with this dialog's id. A tap on either grid goes into the
 * HSV view. Each HSV change refreshes the H/S/V/A label and calls onColorChanged. Dismissal
 * reports the final color through onColorPicked unless the pipette button caused it. The
 * constructor sizes the content from the available width and height, and the static fitWithPointer
 * repeats that arithmetic for the pointer style. The view fields are used right after
 * super(parent) and setDialogStyle, so they depend on getContentLayout having filled them by then.
 */
package com.valvofen.paint.dialogs;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.valvofen.paint.appcomponents.DrawActivity;
import com.valvofen.paint.utils.Utils;
import com.valvofen.paint.views.ColorsGrid;
import com.valvofen.paint.views.DrawingView;
import com.valvofen.paint.views.HSVView;
import com.ralrevex.fingerpaintfree.R;

import java.util.ArrayList;

public class ColorPickerDialog extends AbstractDialog {

	/**
	 * Every callback receives the dialog's id (mId) as target, so one listener can serve several
	 * pickers.
	 */
	public interface ColorPickerListener {
		public void onColorChanged(int target, int color);

		public void onColorPicked(int target, int color);

		public void onPipetteRequested(int target);
	}
 
	/**
	 * Holds twelve colors, exactly filling the 6x2 grid used when the three-row layout does not
	 * fit.
	 */
	private static class PhoneColorsAdapter extends ColorsGrid.Adapter {

		private static final int[] COLORS = { Color.WHITE,
				0xFFF9EC00,
				0xFFED1E1E,
				0xFFA6744F,
				0xFFF9A51B,
				0xFF0FCF81,
				0xFF52B7E6,
				0xFF157ACB,
				0xFFF067A6,
				0xFF8923A3,
				0xFF939393,
				Color.BLACK, };

		@Override
		public int getColor(int position) {
			return COLORS[position];
		}

		@Override
		public int getSize() {
			return COLORS.length;
		}
	}

	/**
	 * Holds eighteen colors, filling the full 6x3 grid.
	 */
	private static class TabletColorsAdapter extends ColorsGrid.Adapter {

		private static final int[] COLORS = { Color.WHITE,
				0xFFF9BDA7,
				0xFFF9EC00,
				0xFFED1E1E,
				0xFFA6744F,
				0xFFF9A51B,
				0xFFD4DF5B,
				0xFF0FCF81,
				0xFF52752B,
				0xFF1EB9A5,
				0xFF52B7E6,
				0xFF157ACB,
				0xFFF067A6,
				0xFFD345DC,
				0xFF8923A3,
				0xFF939393,
				0xFF69858E,
				Color.BLACK, };

		@Override
		public int getColor(int position) {
			return COLORS[position];
		}

		@Override
		public int getSize() {
			return COLORS.length;
		}
	}

	/**
	 * Keeps colors newest first, capped at mMaxSize; the caller owns it and passes it to show.
	 */
	public static class RecentColorsAdapter extends ColorsGrid.Adapter {

		private ArrayList<Integer> mColors = new ArrayList<>();

		private int mMaxSize = 1;

		public RecentColorsAdapter(int maxSize) {
			mMaxSize = maxSize;
		}

		@Override
		public int getColor(int position) {
			return mColors.get(position);
		}

		@Override
		public int getSize() {
			return mColors.size();
		}

		/**
		 * Moves an existing color to the front instead of duplicating it, otherwise drops the
		 * oldest when full: with max 3, [A,B,C] plus B gives [B,A,C], and plus D gives [D,A,B].
		 */
		public void addColor(int color) {
			for (int i = 0; i < mColors.size(); i++) {
				Integer cl = mColors.get(i);
				// cl is unboxed, so this compares color values, not Integer identity.
				if (cl == color) {
					mColors.remove(i);
					mColors.add(0, cl);
					return;
				}
			}

			if (mColors.size() >= mMaxSize) {
				mColors.remove(mColors.size() - 1);
			}

			mColors.add(0, color);
		}
	}

	/**
	 * Each number is padded to three characters, so the letters H, S, V and A always sit at
	 * offsets 0, 8, 16 and 24, where setColorSpannableString puts its bold spans.
	 */
	private static final String AHSV_TEXT = "H: %3d  S: %3d  V: %3d  A: %3d";

	/**
	 * Stays -1 until setId is called.
	 */
	private int mId = -1;

	private LinearLayout mLayout;

	private HSVView mHSVView;

	private TextView mHSVATextView;

	private ImageView mPipetteButton;

	private ColorsGrid mColorsGrid;

	private ViewSwitcher mRecentSitcher;

	private ViewSwitcher mTitleSwitcher;

	private TextView mHeaderTitle;

	private LinearLayout mMain;

	private ColorsGrid mRecentColors;

	private RecentColorsAdapter mRecentColorsAdapter;

	/**
	 * Reset by show, so a newly supplied adapter is attached the first time the recent page is
	 * opened.
	 */
	private boolean mRecentColorsAdapterSet = false;

	private boolean mMainPickerIsVisible = true;

	/**
	 * The pipette clears this flag so that the dismissal it triggers reports no picked color;
	 * onDismiss sets it back to true.
	 */
	private boolean mNotifyListenerOnDismiss = true;

	private ColorPickerListener mListener;

	@SuppressLint("InflateParams")
	public ColorPickerDialog(DrawingView parent, int dialogStyle) {
		super(parent);

		setDialogStyle(dialogStyle);

		mPipetteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onPipetteRequested(mId);
				}
				// The flag is cleared before dismiss so onDismiss skips onColorPicked and only
				// restores the flag.
				mNotifyListenerOnDismiss = false;
				ColorPickerDialog.this.dismiss();
			}
		});

		Utils.setTextUpperCase(mLayout, R.id.title_recent_color, R.string.recent_color);

		// Fires for grid picks as well, because mGridListener feeds colors into the HSV view.
		mHSVView.setOnColorChangedListener(new HSVView.OnColorChangedListener() {

			@Override
			public void onColorChanged(int alpha, float[] hsv) {
				setColorSpannableString(alpha, hsv);
				if (mListener != null) {
					mListener.onColorChanged(mId, Color.HSVToColor(alpha, hsv));
				}
			}
		});

		mColorsGrid.setNumColumns(6);
		mColorsGrid.setNumRows(3);
		mColorsGrid.setMargin(Utils.dpToPixels(15, getContext()));
		mColorsGrid.setOnColorPickedListener(mGridListener);

		// Swaps between the main picker and the recent-colors page, flipping the icon and title
		// switchers to match.
		mRecentSitcher.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mMainPickerIsVisible) {
					if (!mRecentColorsAdapterSet) {
						mRecentColorsAdapterSet = true;
						mRecentColors.setAdapter(mRecentColorsAdapter);
					}
					mRecentColors.setVisibility(View.VISIBLE);
					mMain.setVisibility(View.GONE);
					mRecentSitcher.setDisplayedChild(1);
					mTitleSwitcher.setDisplayedChild(1);
				} else {
					mRecentColors.setVisibility(View.GONE);
					mMain.setVisibility(View.VISIBLE);
					mRecentSitcher.setDisplayedChild(0);
					mTitleSwitcher.setDisplayedChild(0);
				}
				mMainPickerIsVisible = !mMainPickerIsVisible;
			}
		});

		// Returns true for every event, so the views get no click of their own. A click is fired
		// by hand only on ACTION_UP inside the view's bounds while it is visible. CANCEL and
		// OUTSIDE just end the press.
		View.OnTouchListener touchListener = new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					Utils.setAlpha(v, 0.5f);
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_OUTSIDE:
					if (v.getVisibility() == View.VISIBLE && event.getAction() == MotionEvent.ACTION_UP) {
						RectF rect = new RectF(0, 0, v.getWidth(), v.getHeight());
						if (rect.contains(event.getX(), event.getY())) {
							v.performClick();
						}
					}
					v.clearAnimation();
					break;
				}
				return true;
			}
		};

		mPipetteButton.setOnTouchListener(touchListener);
		mRecentSitcher.setOnTouchListener(touchListener);

		mRecentSitcher.setInAnimation(getContext(), R.anim.switcher_icon_in);
		mRecentSitcher.setOutAnimation(getContext(), R.anim.switcher_icon_out);

		mTitleSwitcher.setInAnimation(getContext(), R.anim.switcher_title_in);
		mTitleSwitcher.setOutAnimation(getContext(), R.anim.switcher_title_out);

		mRecentColors.setNumColumns(6);
		mRecentColors.setNumRows(3);
		int margin = Utils.dpToPixels(15, getContext());
		mRecentColors.setMargin(margin);
		mRecentColors.setOnColorPickedListener(mGridListener);

		int dialogWidth = getDialogContentWidth(getDrawingActivity());
		setContentWidth(dialogWidth);

		// Separator thickness never rounds down to zero pixels on low-density screens.
		int marginTopNBottom = Math.max(Utils.dpToPixels(0.6f, getContext()), 1);
		// The HSV view is square minus 15dp margins and two 28dp strips; at density 1 and a 300px
		// width this is 300 - 30 - 56 = 214.
		int hsvHeight = dialogWidth - Utils.dpToPixels(15, getContext()) * 2 - Utils.dpToPixels(28, getContext()) * 2;
		int gridHeight = ColorsGrid.getHeight(dialogWidth, margin, 6, 3);
		// Total height is three separators, the grid, two 48dp rows and the HSV view.
		int height = marginTopNBottom * 3 + gridHeight +
				Utils.dpToPixels(48, getContext()) * 2 + hsvHeight;

		int maxDesiredHeight = getMaxDesiredContentHeight();

		// If the full palette doesn't fit, use two rows and then shrink the HSV view
		int maxHeight = 0;
		// The fallback goes in steps. First the grid drops to two rows with the twelve-color
		// palette. If that still exceeds the hard maximum, the excess comes out of the HSV view:
		// with height 500 and a maximum of 460, hsvHeight loses 40 and height becomes 460.
		// Exceeding only the desired height is accepted.
		if (maxDesiredHeight < height) {
			mColorsGrid.setNumRows(2);
			int heightWithout6 = height - gridHeight;
			int matchedGridHeight = ColorsGrid.getHeight(dialogWidth, margin, 6, 2);
			height = heightWithout6 + matchedGridHeight;
			mColorsGrid.setAdapter(new PhoneColorsAdapter());
			if (maxDesiredHeight < height) {
				maxHeight = getMaxContentHeight();
				if (maxHeight < height) {
					maxHeight = getMaxContentHeight();
					if (maxHeight < height) {
						int more = height - maxHeight;
						height -= hsvHeight;
						hsvHeight -= more;
						height += hsvHeight;
					}
				}
			}
		} else {
			mColorsGrid.setAdapter(new TabletColorsAdapter());
		}

		// Applies the possibly shrunk HSV height.
		LinearLayout.LayoutParams hsvLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, hsvHeight);
		mHSVView.setLayoutParams(hsvLayoutParams);

		setContentHeightWrapContent(height);
	}

	/**
	 * Passes true here, whereas setColor passes false and updates the label itself.
	 */
	private ColorsGrid.OnColorPickedListener mGridListener = new ColorsGrid.OnColorPickedListener() {

		@Override
		public void onColorPicked(int color) {
			mHSVView.setColor(true, color);
		}
	};

	/**
	 * Width is the smaller of 300dp and the dialog's maximum content width.
	 */
	private static int getDialogContentWidth(DrawActivity activity) {
		int dialogWidthLimit = Utils.dpToPixels(300, activity);
		int maxWidth = DialogUtils.getDialogMaxContentWidth(activity, activity.getUIHelper());
		return Math.min(dialogWidthLimit, maxWidth);
	}

	public int getColor() {
		return mHSVView.getColor();
	}

	/**
	 * The label is filled straight from the given color, alongside the false passed to setHSVView.
	 */
	public void setColor(int color) {
		float[] hsva = new float[3];
		Color.colorToHSV(color, hsva);
		setColorSpannableString(Color.alpha(color), hsva);
		mHSVView.setColor(false, color);
	}

	private void setColorSpannableString(int alpha, float[] hsv) {
		SpannableString spanString = new SpannableString(String.format(AHSV_TEXT, (int) hsv[0],
				(int) (hsv[1] * 100), (int) (hsv[2] * 100), alpha));

		spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		spanString.setSpan(new StyleSpan(Typeface.BOLD), 8, 9, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		spanString.setSpan(new StyleSpan(Typeface.BOLD), 16, 17, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		spanString.setSpan(new StyleSpan(Typeface.BOLD), 24, 25, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

		mHSVATextView.setText(spanString);
	}

	@SuppressLint("RtlHardcoded")
	public void show(RecentColorsAdapter recentColorsAdapter) {
		mRecentColorsAdapter = recentColorsAdapter;
		mRecentColorsAdapterSet = false;

		mRecentSitcher.setDisplayedChild(0);
		resetTitle();
		mMainPickerIsVisible = true;

		mRecentColors.setVisibility(View.GONE);
		mMain.setVisibility(View.VISIBLE);

		super.show();
	}

	private void resetTitle() {
		// Switching without animation keeps a reopened dialog from replaying the title transition.
		Utils.setDisplayedChildNoAnimation(mTitleSwitcher, 0);
	}

	public void setId(int id) {
		mId = id;
	}

	public int getId() {
		return mId;
	}

	public void setTitle(int id) {
		Utils.setTextUpperCase(mHeaderTitle, id);
	}

	public void setColorPickerListener(ColorPickerListener listener) {
		mListener = listener;
	}

	@SuppressLint("InflateParams")
	@Override
	protected View getContentLayout(LayoutInflater inflater) {
		// Fills the view fields that the constructor wires right after super(parent).
		mLayout = (LinearLayout) inflater.inflate(R.layout.dialog_color_picker, null);
		mHeaderTitle = (TextView) mLayout.findViewById(R.id.title_color);
		mTitleSwitcher = (ViewSwitcher) mLayout.findViewById(R.id.title_switcher);
		mMain = (LinearLayout) mLayout.findViewById(R.id.main_view);
		mHSVView = (HSVView) mLayout.findViewById(R.id.hsv_view);
		mColorsGrid = (ColorsGrid) mLayout.findViewById(R.id.colors_grid);
		mRecentColors = (ColorsGrid) mLayout.findViewById(R.id.recent_colors);
		mHSVATextView = (TextView) mLayout.findViewById(R.id.textview);
		mRecentSitcher = (ViewSwitcher) mLayout.findViewById(R.id.icon_switcher);
		mPipetteButton = (ImageView) mLayout.findViewById(R.id.pipette);
		return mLayout;
	}

	@Override
	protected void onDismiss() {
		if (mNotifyListenerOnDismiss && mListener != null) {
			mListener.onColorPicked(mId, mHSVView.getColor());
		}
		mNotifyListenerOnDismiss = true;
	}

	/**
	 * Repeats the constructor's size arithmetic for the pointer style without building views. It
	 * returns false only when even the two-row layout exceeds the maximum content height, the case
	 * where the constructor would shrink the HSV view instead.
	 */
	public static boolean fitWithPointer(DrawActivity activity) {
		boolean fits = true;

		int dialogWidth = getDialogContentWidth(activity);

		int marginTopNBottom = Math.max(Utils.dpToPixels(0.6f, activity), 1);
		int hsvHeight = dialogWidth - Utils.dpToPixels(15, activity) * 2 - Utils.dpToPixels(28, activity) * 2;
		int margin = Utils.dpToPixels(15, activity);
		int gridHeight = ColorsGrid.getHeight(dialogWidth, margin, 6, 3);

		int height = marginTopNBottom * 3 + gridHeight +
				Utils.dpToPixels(48, activity) * 2 + hsvHeight;

		int maxDesiredHeight = DialogUtils.getDialogMaxDesiredContentHeight(activity, DialogStyle.WITH_POINTER);

		if (maxDesiredHeight < height) {
			int heightWithout6 = height - gridHeight;
			int matchedGridHeight = ColorsGrid.getHeight(dialogWidth, margin, 6, 2);
			height = heightWithout6 + matchedGridHeight;
			if (maxDesiredHeight < height) {
				int maxHeight = DialogUtils.getDialogMaxContentHeight(activity, DialogStyle.WITH_POINTER);
				if (maxHeight < height) {
					fits = false;
				}
			}
		}

		return fits;
	}
}
