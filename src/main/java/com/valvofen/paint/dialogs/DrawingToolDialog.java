/*
 * Shows a drawing-tool popup with a stroke preview, a 1 to 100 thickness seek bar and pencil and
 * eraser radio rows. getContentLayout supplies the views, and the constructor then wires and sizes
 * them. setPaintStyle loads a style into the preview paint and syncs the controls from it, and
 * user changes are pushed to the listener. The preview paint's transfer mode holds the tool state:
 * null means pencil and PorterDuff CLEAR means eraser. fitWithPointer repeats the size calculation
 * so a caller can test the pointer style before building the dialog.
 */
package com.valvofen.paint.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvofen.paint.appcomponents.DrawActivity;
import com.valvofen.paint.projectutils.Style;
import com.valvofen.paint.utils.Utils;
import com.valvofen.paint.views.AppSeekBar;
import com.valvofen.paint.views.DrawingView;
import com.valvofen.paint.views.StrokeView;
import com.ralrevex.fingerpaintfree.R;

public class DrawingToolDialog extends AbstractDialog {

	private StrokeView mStrokeView;
	private ImageView mIconPencil;
	private ImageView mIconEraser;
	private TextView mHeaderTitle;
	private TextView mThicknessLabel;
	private LinearLayout mItemPencil;
	private LinearLayout mItemEraser;
	private AppSeekBar mSeekBar;

	private LinearLayout mLayout;

	/**
	 * Tool codes passed to onDrawingToolChanged; the dialog itself keeps the tool only as the
	 * preview paint's transfer mode.
	 */
	public static class DrawingTool {
		public static final int PENCIL = 0;
		public static final int ERASER = 1;
	}

	public interface DrawingToolDialogListener {
		void onDrawingToolChanged(int drawingTool);
		void onDrawingToolThicknessChanged(float thickness);
	}

	private DrawingToolDialogListener mListener;

	@SuppressLint("InflateParams")
	public DrawingToolDialog(DrawingView parent, int dialogStyle,
			int pointerAbsoluteX) {
		// The constructor uses the views assigned in getContentLayout, so they must already be set
		// when super(parent) returns.
		super(parent);

		setDialogStyle(dialogStyle);
		setPointerAbsoluteX(pointerAbsoluteX);

		mSeekBar.setMinProgress(1);
		mSeekBar.setMaxProgress(100);
		mSeekBar.setSeekBarListener(mSeekBarListener);

		mItemPencil.setOnClickListener(mOnClickListener);
		mItemEraser.setOnClickListener(mOnClickListener);

		Utils.setTextUpperCase(mLayout, R.id.thickness, R.string.thickness);
		Utils.setTextUpperCase(mHeaderTitle, R.string.drawing_tool);
		Utils.setTextUpperCase(mLayout, R.id.tool_type, R.string.tool_type);

		int contentWidth = getDialogContentWidth(getDrawingActivity());
		setContentWidth(contentWidth);

		int fixedDialogHeight = getFixedDialogContentHeight(contentWidth, getContext());

		// When the full layout is taller than the available height, the three 64dp rows give up
		// the excess and the dialog takes the maximum height; otherwise it keeps the fixed height.
		if (getMaxContentHeight() < fixedDialogHeight) {
			int desiredContentHeight = getMaxContentHeight();
			if (desiredContentHeight < fixedDialogHeight) {
				int spaceToReduce = fixedDialogHeight - desiredContentHeight;
				adjustReduceSpace(spaceToReduce, getContext());
				setContentHeight(desiredContentHeight);
			} else {
				setContentHeight(fixedDialogHeight);
			}
		} else {
			setContentHeight(fixedDialogHeight);
		}
	}

	/**
	 * Spreads the excess evenly over the seek bar and the two tool rows, rounding each share to
	 * the nearest pixel: an excess of 31 px gives (int)(0.5 + 10.33) = 10, so each row becomes
	 * 64dp minus 10 px.
	 */
	private void adjustReduceSpace(int spaceToReduce, Context context) {
		int defaultHeight = Utils.dpToPixels(64, context);
		int itemReduceHeight = (int) (0.5f + spaceToReduce / 3.0f);
		setViewHeight(mSeekBar, defaultHeight - itemReduceHeight);
		setViewHeight(mItemPencil, defaultHeight - itemReduceHeight);
		setViewHeight(mItemEraser, defaultHeight - itemReduceHeight);
	}

	/**
	 * Sums the unshrunk content height: the preview sized for the width minus its 8dp side
	 * margins, a 48dp header, two dividers, the preview's vertical margins, three 64dp rows and
	 * two 32dp rows. The divider is clamped to at least one pixel so it never rounds away.
	 */
	private static int getFixedDialogContentHeight(int contentWidth,
			Context context) {
		int dividerHeight = Math.max(Utils.dpToPixels(0.6f, context), 1);
		int strokeViewMargin = Utils.dpToPixels(8, context);
		int fixedDialogHeight = StrokeView.getHeight(contentWidth
				- strokeViewMargin * 2)
				+ Utils.dpToPixels(48, context)
				+ dividerHeight * 2
				+ strokeViewMargin * 2
				+ Utils.dpToPixels(64, context) * 3
				+ Utils.dpToPixels(32, context) * 2;
		return fixedDialogHeight;
	}

	/**
	 * Width is 280dp unless the activity allows less; the method is static so fitWithPointer can
	 * use it without an instance.
	 */
	private static int getDialogContentWidth(DrawActivity activity) {
		return Math.min(Utils.dpToPixels(280, activity),
				DialogUtils.getDialogMaxContentWidth(activity, activity.getUIHelper()));
	}

	private void setViewHeight(View view, int height) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
		params.height = height;
		view.setLayoutParams(params);
	}

	private AppSeekBar.SeekBarListener mSeekBarListener = new AppSeekBar.SeekBarListener() {
		@Override
		public void onProgressChanged(int progress) {
			if (mStrokeView != null) {
				mStrokeView.setThickness(progress);
				mThicknessLabel.setText(String.valueOf(progress));
				if (mListener != null) {
					mListener.onDrawingToolThicknessChanged(mStrokeView.getPaint().getStrokeWidth());
				}
			}
		}
	};

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			enableRadioItem(v.getId());

			if (v.getId() == R.id.item_eraser) {
				// CLEAR makes the preview stroke erase; setPaintStyle later reads this mode back
				// to decide which radio is on.
				mStrokeView.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				if (mListener != null) {
					mListener.onDrawingToolChanged(DrawingTool.ERASER);
				}
			} else {
				mStrokeView.getPaint().setXfermode(null);
				if (mListener != null) {
					mListener.onDrawingToolChanged(DrawingTool.PENCIL);
				}
			}

			mStrokeView.invalidate();
		}
	};

	/**
	 * Only the pencil and eraser ids are passed here: each turns its own icon on and the other one
	 * off.
	 */
	private void enableRadioItem(int itemId) {
		mIconPencil.setImageResource(itemId == R.id.item_eraser ? R.drawable.ic_radio_off
				: R.drawable.ic_radio_on);
		mIconEraser.setImageResource(itemId == R.id.item_pencil ? R.drawable.ic_radio_off
				: R.drawable.ic_radio_on);
	}

	public void setBackgroundColor(int color) {
		mStrokeView.setBackgroundColor(color);
		mStrokeView.invalidate();
	}

	public void setPaintStyle(Style paintStyle) {
		// The radio state and seek bar are read back from the prepared paint, so they follow the
		// style rather than the last click.
		paintStyle.preparePaint(mStrokeView.getPaint(), true);

		if (mStrokeView.getPaint().getXfermode() == null) {
			enableRadioItem(R.id.item_pencil);
		} else {
			enableRadioItem(R.id.item_eraser);
		}

		// Thickness is truncated to an int for the seek bar, so 12.7 shows as 12.
		int thickness = (int) mStrokeView.getThickness();
		mSeekBar.setProgress(thickness);
		mThicknessLabel.setText(String.valueOf(thickness));

		mStrokeView.invalidate();
	}

	public void setDrawingToolDialogListener(DrawingToolDialogListener listener) {
		mListener = listener;
	}

	@Override
	@SuppressLint("InflateParams")
	protected View getContentLayout(LayoutInflater inflater) {
		mLayout = (LinearLayout) inflater.inflate(R.layout.dialog_drawing_tool, null);

		mHeaderTitle = (TextView) mLayout.findViewById(R.id.header_title);

		mStrokeView = (StrokeView) mLayout.findViewById(R.id.stroke_view);

		mSeekBar = (AppSeekBar) mLayout.findViewById(R.id.seekbar);
		mThicknessLabel = (TextView) mLayout.findViewById(R.id.thickness_label);
		mItemPencil = (LinearLayout) mLayout.findViewById(R.id.item_pencil);
		mIconPencil = (ImageView) mLayout.findViewById(R.id.radio_button_pencil);
		mItemEraser = (LinearLayout) mLayout.findViewById(R.id.item_eraser);
		mIconEraser = (ImageView) mLayout.findViewById(R.id.radio_button_eraser);

		return mLayout;
	}

	@Override
	protected void onDismiss() {
	}

	/**
	 * True when the dialog fits the pointer style at full height, with no row shrinking.
	 */
	public static boolean fitWithPointer(DrawActivity activity) {
		int contentWidth = getDialogContentWidth(activity);
		int fixedDialogHeight = getFixedDialogContentHeight(contentWidth, activity);
		int maxHeight = DialogUtils.getDialogMaxContentHeight(activity, DialogStyle.WITH_POINTER);
		return fixedDialogHeight <= maxHeight;
	}
}
