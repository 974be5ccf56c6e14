/*
 * Shows an effects popup with a stroke preview above an expandable list whose adapter edits the
 * preview's paint. setPaintStyle loads the current style into that paint and tells the adapter to
 * refresh, and nothing is reported while the dialog is open. On dismiss, the paint's mask filter
 * and path effect are read back and handed to the listener.
 */
package com.valvofen.paint.dialogs;

import android.annotation.SuppressLint;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvofen.paint.adapters.EffectsDialogAdapter;
import com.valvofen.paint.projectutils.DashEffect;
import com.valvofen.paint.projectutils.Style;
import com.valvofen.paint.utils.Utils;
import com.valvofen.paint.views.DrawingView;
import com.valvofen.paint.views.StrokeView;
import com.ralrevex.fingerpaintfree.R;

public class EffectsDialog extends AbstractDialog {

	private StrokeView mStrokeView;
	private TextView mHeaderTitle;
	private ExpandableListView mExpandableListView;
	private EffectsDialogAdapter mEffectsDialogAdapter;

	private OnEffectsPickedListener mListener;

	private LinearLayout mLayout;

	public interface OnEffectsPickedListener {
		void onEffectsPicked(MaskFilter maskFilter, DashEffect dashEffect);
	}

	public EffectsDialog(DrawingView parent, int dialogStyle, int pointerAbsoluteX) {
		super(parent);

		setDialogStyle(dialogStyle);
		setPointerAbsoluteX(pointerAbsoluteX);

		Utils.setTextUpperCase(mHeaderTitle, R.string.effects);

		mExpandableListView.setGroupIndicator(null);
		mEffectsDialogAdapter = new EffectsDialogAdapter(getContext(), mExpandableListView, mStrokeView);
		mExpandableListView.setAdapter(mEffectsDialogAdapter);

		int contentWidth = Math.min(Utils.dpToPixels(280, getContext()),
				getMaxContentWidth());
		setContentWidth(contentWidth);

		// TODO code duplication
		int dividerHeight = Math.max(Utils.dpToPixels(0.6f, getContext()), 1);
		int strokeViewMargin = Utils.dpToPixels(8, getContext());
		int fixedDialogHeight = StrokeView.getHeight(contentWidth - strokeViewMargin * 2)
				+ Utils.dpToPixels(48, getContext()) + dividerHeight
				+ strokeViewMargin * 2;
		// The fixed part is the preview, header, one divider and margins; the list gets 2 to 7
		// rows of 64dp. If the desired height leaves room for more than two rows, it is used,
		// capped at seven rows; otherwise the maximum height is used with the same cap. With 1 px
		// per dp: max list 7*64+6 = 454, min 129, so fixed 200 and desired 700 give min(700, 654)
		// = 654.
		int desiredContentHeight = getMaxDesiredContentHeight();
		int itemHeight = Utils.dpToPixels(64, getContext());
		int maxDesiredListHeight = itemHeight * 7 + dividerHeight * 6;
		int minDesiredListHeight = itemHeight * 2 + dividerHeight;
		if (desiredContentHeight - fixedDialogHeight > minDesiredListHeight) {
			setContentHeight(Math.min(desiredContentHeight, maxDesiredListHeight + fixedDialogHeight));
		} else {
			int maxContentHeight = getMaxContentHeight();
			setContentHeight(Math.min(maxContentHeight, maxDesiredListHeight + fixedDialogHeight));
		}
	}

	public void setPaintStyle(Style paintStyle) {
		// The adapter is notified after the paint changes so its rows reflect the new style.
		paintStyle.preparePaint(mStrokeView.getPaint(), true);
		mEffectsDialogAdapter.notifyPaintStyleChanged();
	}

	public void setBackgroundColor(int color) {
		mStrokeView.setBackgroundColor(color);
	}

	public void setOnEffectsPickedListener(OnEffectsPickedListener listener) {
		mListener = listener;
	}

	@Override
	@SuppressLint("InflateParams")
	protected View getContentLayout(LayoutInflater inflater) {
		mLayout = (LinearLayout) inflater.inflate(R.layout.dialog_effects, null);

		mHeaderTitle = (TextView) mLayout.findViewById(R.id.header_title);

		mStrokeView = (StrokeView) mLayout.findViewById(R.id.stroke_view);

		mExpandableListView = (ExpandableListView) mLayout.findViewById(R.id.expandable_listview);

		return mLayout;
	}

	@Override
	protected void onDismiss() {
		if (mListener != null) {
			Paint paint = mStrokeView.getPaint();
			// The path effect must be null or a DashEffect, or this cast throws.
			mListener.onEffectsPicked(paint.getMaskFilter(), (DashEffect) paint.getPathEffect());
		}
	}
}
