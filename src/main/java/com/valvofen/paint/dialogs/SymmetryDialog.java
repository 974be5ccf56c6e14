/*
 * Shows a three-row radio popup for choosing drawing symmetry. A tap updates the radio icons
 * through setSymmetry and reports the choice to the listener, leaving the dialog open. Callers use
 * setSymmetry to show the mode that is currently active.
 */
package com.valvofen.paint.dialogs;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvofen.paint.utils.Utils;
import com.valvofen.paint.views.DrawingView;
import com.ralrevex.fingerpaintfree.R;

public class SymmetryDialog extends AbstractDialog {

	private TextView mHeaderTitle;
	private LinearLayout mItemNone;
	private ImageView mIconNone;
	private LinearLayout mItemHorizontal;
	private ImageView mIconHorizontal;
	private LinearLayout mItemVertical;
	private ImageView mIconVertical;

	private LinearLayout mLayout;

	/**
	 * Symmetry values are the item view ids themselves, so a clicked id maps to itself and
	 * setSymmetry compares against them directly.
	 */
	public static class Symmetry {
		public static final int NONE = R.id.item_none;
		public static final int HORIZONTAL = R.id.item_horizontal;
		public static final int VERTICAL = R.id.item_vertical;
	}

	private OnSymmetrySelectedListener mListener;

	public interface OnSymmetrySelectedListener {
		@SuppressLint("InflateParams")
		void onSymmetrySelected(int symmetry);
	}

	public SymmetryDialog(DrawingView parent, int dialogStyle, int pointerAbsoluteX) {
		super(parent);

		setDialogStyle(dialogStyle);
		setPointerAbsoluteX(pointerAbsoluteX);

		mItemNone.setOnClickListener(mOnClickListener);
		mItemHorizontal.setOnClickListener(mOnClickListener);
		mItemVertical.setOnClickListener(mOnClickListener);

		Utils.setTextUpperCase(mHeaderTitle, R.string.symmetry);

		int contentWidth = Math.min(Utils.dpToPixels(250, getContext()),
				getMaxContentWidth());
		setContentWidth(contentWidth);
		// Height is the sum of the 48dp header, three 0.6dp dividers and three 64dp rows; width is
		// 250dp unless less is allowed.
		setContentHeight(Utils.dpToPixels(48, getContext())
				+ Utils.dpToPixels(0.6f, getContext()) * 3
				+ Utils.dpToPixels(64, getContext()) * 3);
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Stays 0 for an id other than the three items, and setSymmetry then leaves every icon
			// as it was.
			int symmetry = 0;

			switch (v.getId()) {
				case R.id.item_none:
					symmetry = Symmetry.NONE;
					break;
				case R.id.item_horizontal:
					symmetry = Symmetry.HORIZONTAL;
					break;
				case R.id.item_vertical:
					symmetry = Symmetry.VERTICAL;
					break;
			}

			setSymmetry(symmetry);
			// The listener is called without a null check, so one must be set before any row can
			// be clicked.
			mListener.onSymmetrySelected(symmetry);
		}
	};

	public void setOnSymmetrySelectedListener(OnSymmetrySelectedListener listener) {
		mListener = listener;
	}

	public void setSymmetry(int symmetry) {
		// Exactly one icon is switched on for a known value; any other value changes nothing.
		switch (symmetry) {
			case Symmetry.NONE:
				mIconNone.setImageResource(R.drawable.ic_radio_on);
				mIconHorizontal.setImageResource(R.drawable.ic_radio_off);
				mIconVertical.setImageResource(R.drawable.ic_radio_off);
				break;
			case Symmetry.HORIZONTAL:
				mIconNone.setImageResource(R.drawable.ic_radio_off);
				mIconHorizontal.setImageResource(R.drawable.ic_radio_on);
				mIconVertical.setImageResource(R.drawable.ic_radio_off);
				break;
			case Symmetry.VERTICAL:
				mIconNone.setImageResource(R.drawable.ic_radio_off);
				mIconHorizontal.setImageResource(R.drawable.ic_radio_off);
				mIconVertical.setImageResource(R.drawable.ic_radio_on);
				break;
		}
	}

	@Override
	@SuppressLint("InflateParams")
	protected View getContentLayout(LayoutInflater inflater) {
		// The constructor attaches click listeners to these rows, so they must be assigned here
		// before it continues.
		mLayout = (LinearLayout) inflater.inflate(R.layout.dialog_symmetry, null);

		mHeaderTitle = (TextView) mLayout.findViewById(R.id.header_title);

		mItemNone = (LinearLayout) mLayout.findViewById(R.id.item_none);
		mIconNone = (ImageView) mLayout.findViewById(R.id.radio_button_none);

		mItemHorizontal = (LinearLayout) mLayout.findViewById(R.id.item_horizontal);
		mIconHorizontal = (ImageView) mLayout.findViewById(R.id.radio_button_horizontal);

		mItemVertical = (LinearLayout) mLayout.findViewById(R.id.item_vertical);
		mIconVertical = (ImageView) mLayout.findViewById(R.id.radio_button_vertical);

		return mLayout;
	}

	@Override
	protected void onDismiss() {
	}
}
