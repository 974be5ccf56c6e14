/*
 * Lets the user choose a stroke width with a seek bar while a StrokeWidthView previews it, then
 * confirm or cancel. The constructor inflates the layout, finds the seek bar and preview, and
 * routes the two buttons to onClick. Callers supply the preview's paint and background colour and
 * set the starting width with setStrokeWidthDp. onCreate sizes the window with no background dim
 * and gives the preview a height of half the dialog width less the shadow size. Both buttons hand
 * the listener the seek bar's current progress as the width; the dialog does not dismiss itself.
 */
package com.valvofen.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.valvofen.views.StrokeWidthView;
import com.ralrevex.fingerpaintfree.R;

public class StrokeWidthDialog extends Dialog implements View.OnClickListener, OnSeekBarChangeListener{
	/**
	 * This amount is taken off the window width before the preview height is derived.
	 */
	private static final int DIALOG_SHADOW_SIZE_DP = 10;
	private static final int DIALOG_WIDTH_TABLET_DP = 360;
	private static final int DIALOG_MARGIN_DP = 10;
	
	public static final int POSITIVE_BUTTON = 0;
	public static final int NEGATIVE_BUTTON = 1;
	
	private StrokeWidthView mStrokeWidthView;
	private SeekBar mSeekBar;
	private LinearLayout mDialogLayout;
	
	private OnStrokeWidthDialogButtonClickListener mOnStrokeWidthDialogButtonClickListener;

	/* (non-Javadoc)
	 * @see android.app.Dialog#onCreate(android.os.Bundle)
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This is called ahead of setContentView, because Android forbids feature requests after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(mDialogLayout);
		
		int width;
		
		// TABLET selects the fixed DIALOG_WIDTH_TABLET_DP width. Other values give the display
		// width less DIALOG_MARGIN_DP per side.
		if (getContext().getResources().getInteger(R.integer.device_size_type) == DeviceSizeType.TABLET) {
			width = StrokeWidthView.Converter.dpToPixels(DIALOG_WIDTH_TABLET_DP, getContext());
		} else {
			// If 20 dp converts to 40 px on a 720 px display, the window is 680 px wide.
			int margin = StrokeWidthView.Converter.dpToPixels(DIALOG_MARGIN_DP * 2, getContext());
			Display display = getWindow().getWindowManager().getDefaultDisplay();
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
		// A value of zero means the content behind the dialog is not dimmed at all.
		lp.dimAmount = 0;
		
		// This runs after lp.width is assigned, so only the preview height uses the reduced width;
		// the window keeps the full width.
		width -=  StrokeWidthView.Converter.dpToPixels(DIALOG_SHADOW_SIZE_DP, getContext());
		// The height is half the reduced width. With width 680 px and 10 dp converting to 20 px,
		// 660 / 4 * 2 gives 330 px.
		int viewHeight = (int) (((float) width / 4.0f) * 2.0f);
		
		// The preview fills the layout's width at the derived height, replacing any params it had
		// from the layout file.
		mStrokeWidthView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, viewHeight));
		
		getWindow().setAttributes(lp);
		getWindow().setBackgroundDrawableResource(R.drawable.popup_view_shadow);
	}

	public StrokeWidthDialog(Context context) {
		super(context);
		
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDialogLayout = (LinearLayout) layoutInflater.inflate(R.layout.dialog_stroke_width, null);
		
		mSeekBar = (SeekBar) mDialogLayout.findViewById(R.id.seekBar);
		// The dialog listens to its own seek bar so that it can drive the preview.
		mSeekBar.setOnSeekBarChangeListener(this);
		
		mDialogLayout.findViewById(R.id.positiveButton).setOnClickListener(this);
		mDialogLayout.findViewById(R.id.negativeButton).setOnClickListener(this);
		
		mStrokeWidthView = (StrokeWidthView) mDialogLayout.findViewById(R.id.strokeWidthView);
	}
	
	public void setOnStrokeWidthDialogButtonClickListener(OnStrokeWidthDialogButtonClickListener onStrokeWidthDialogButtonClickListener) {
		mOnStrokeWidthDialogButtonClickListener = onStrokeWidthDialogButtonClickListener;
	}
	
	public void setStrokeWidthViewPaint(Paint paint) {
		mStrokeWidthView.setPaint(paint);
	}
	
	public void setStrokeWidthViewDrawBackgroundColor(int color) {
		mStrokeWidthView.setDrawBackgroundColor(color);
	}
	
	/**
	 * Adding 0.5 before the int cast rounds non-negative widths to the nearest step: 3.6 becomes
	 * 4.1 and then 4, while 3.4 becomes 3.9 and then 3.
	 */
	public void setStrokeWidthDp(float strokeWidth) {
		strokeWidth += 0.5f;
		mSeekBar.setProgress((int)strokeWidth);
	}

	/* (non-Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onProgressChanged(android.widget.SeekBar, int, boolean)
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only touch-driven changes reach the preview. Progress set through setStrokeWidthDp
		// arrives with fromUser false and leaves the preview as it was.
		if (fromUser) {
			mStrokeWidthView.setStrokeWidth(progress);
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onStartTrackingTouch(android.widget.SeekBar)
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/* (non-Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onStopTrackingTouch(android.widget.SeekBar)
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		// Both buttons report the current progress, so a cancel also carries the value the user
		// dragged to; the button constant is what separates the two cases. The int progress is
		// widened to float for the listener.
		switch (view.getId()) {
		case R.id.positiveButton:
			if (mOnStrokeWidthDialogButtonClickListener != null) {
				mOnStrokeWidthDialogButtonClickListener.onStrokeWidthDialogButtonClick(this, mSeekBar.getProgress(), POSITIVE_BUTTON);
			}
			break;
		case R.id.negativeButton:
			if (mOnStrokeWidthDialogButtonClickListener != null) {
				mOnStrokeWidthDialogButtonClickListener.onStrokeWidthDialogButtonClick(this, mSeekBar.getProgress(), NEGATIVE_BUTTON);
			}
			break;
		}
	}
	
    /**
     * strokeWidth is the whole-number seek bar progress; button is POSITIVE_BUTTON or
     * NEGATIVE_BUTTON.
     */
    public interface OnStrokeWidthDialogButtonClickListener {
        public void onStrokeWidthDialogButtonClick(StrokeWidthDialog dialog, float strokeWidth, int button);
    }
}
