/*
 * Shows a popup where the user picks a mask filter and a path effect for a stroke, previewed live.
 * The constructor inflates the layout, connects the expandable list's adapter to the preview view
 * and registers itself on both buttons. setMaxDialogBounds must run before show, because show
 * sizes the popup and the preview from the width and height it stores, which otherwise stay 0.
 * setPaint gives the preview the caller's paint and the adapter a copy. On the positive button the
 * listener gets the preview paint's current filter and effect; on the negative button it gets
 * nulls.
 */
package com.valvofen.dialogs;

import android.content.Context;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Color;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.valvofen.views.StrokeWidthView;
import com.ralrevex.draw.tools.EffectsDialogAdapter;
import com.ralrevex.fingerpaintfree.R;

public class EffectsDialog implements OnClickListener {
	
	private final static int DIALOG_WIDTH_TABLET_DP = 360;
	private final static int DIALOG_MARGIN_DP = 10;
	
	/**
	 * Passed as the button argument of onEffectsDialogButtonClick so one listener can tell the two
	 * buttons apart.
	 */
	public final static int POSITIVE_BUTTON = 0;
	public final static int NEGATIVE_BUTTON = 1;
	
	public interface OnEffectsDialogButtonClickListener{
		public void onEffectsDialogButtonClick(EffectsDialog effectsDialog, MaskFilter maskFilter, PathEffect pathEffect, int button);
	}
	
	private Context mContext;
	
	private OnDismissListener mOnDismissListener;
	private OnEffectsDialogButtonClickListener mOnEffectsDialogButtonClickListener;
	
	private FrameLayout mDialogLayout;
	private StrokeWidthView mStrokeWidthView;
	private ExpandableListView mExpandableListView;
	
	private PopupWindow mPopupWindow;
	
	private EffectsDialogAdapter mEffectsDialogAdapter;
	
	/**
	 * Popup size in pixels, shadow included, written only by setMaxDialogBounds and only for the
	 * SMALL, LARGE and TABLET device types.
	 */
	private int mDialogWidth = 0;
	private int mDialogHeight = 0;
	
	public EffectsDialog(Context context){
		mContext = context;
		
		mDialogLayout = (FrameLayout)((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_effects, null);
		
		mStrokeWidthView = (StrokeWidthView)mDialogLayout.findViewById(R.id.strokeEffectsView);
		
		mExpandableListView = (ExpandableListView)mDialogLayout.findViewById(R.id.expandableListView);
		
		mDialogLayout.findViewById(R.id.positiveButton).setOnClickListener(this);
		mDialogLayout.findViewById(R.id.negativeButton).setOnClickListener(this);
		
		mExpandableListView.setGroupIndicator(null);
		
		mEffectsDialogAdapter = new EffectsDialogAdapter(context, mExpandableListView, mStrokeWidthView);
		mExpandableListView.setAdapter(mEffectsDialogAdapter);
	}

	/**
	 * SMALL takes the whole rect. LARGE and TABLET build the height from a 97dp fixed part, a
	 * preview half as tall as the dialog width, and up to seven 65dp list rows, trimming the list
	 * when rect is too short; a 10dp shadow offset is added to both width and height.
	 */
	public void setMaxDialogBounds(Rect rect){
		final int bigShadowOffsetInPhonePortrait = StrokeWidthView.Converter.dpToPixels(10, mContext);
		final int margin = StrokeWidthView.Converter.dpToPixels(DIALOG_MARGIN_DP, mContext);
		final int type = mContext.getResources().getInteger(R.integer.device_size_type);
		if(type == DeviceSizeType.SMALL){
			mDialogWidth = rect.width();
			mDialogHeight = rect.height();
		} else if(type == DeviceSizeType.LARGE || type == DeviceSizeType.TABLET){
			final int numItems = 7;
			final int itemHeight = StrokeWidthView.Converter.dpToPixels(64, mContext);
			final int dividerHeight = StrokeWidthView.Converter.dpToPixels(1, mContext);
			
			// Height outside the list and the preview, counted as 64 + 32 + 1 dp.
			final int nonListLayoutHeight = StrokeWidthView.Converter.dpToPixels(64 + 32 + 1, mContext);
			final int dialogWidth;
			// LARGE spans the given width minus the shadow and a margin on each side. TABLET uses
			// a fixed 360dp.
			if(type == DeviceSizeType.LARGE)	dialogWidth = rect.width() - bigShadowOffsetInPhonePortrait - margin * 2;
			else	dialogWidth = StrokeWidthView.Converter.dpToPixels(DIALOG_WIDTH_TABLET_DP, mContext);
			
			// The preview is half as tall as the dialog is wide, e.g. 600px wide gives 300px.
			final int paintLayoutHeight = (int)((dialogWidth) / 4f * 2f);
			
			// Room left for the list after the fixed part, preview, shadow and both margins; it
			// can be zero or negative on a short rect.
			final int listLayoutHeight = rect.height() - nonListLayoutHeight - paintLayoutHeight - bigShadowOffsetInPhonePortrait - margin * 2;
			
			// All seven rows fit, so the height is sized to exactly seven rows rather than filling
			// the rect.
			if(listLayoutHeight >= (itemHeight + dividerHeight) * numItems){
				mDialogWidth = dialogWidth + bigShadowOffsetInPhonePortrait;
				mDialogHeight = nonListLayoutHeight + paintLayoutHeight + (itemHeight + dividerHeight) * numItems + bigShadowOffsetInPhonePortrait;
			} else {
				// At density 1, a listLayoutHeight of 300px gives 300 / 65 = 4 whole rows.
				final int nItemsWithoutOverlap = listLayoutHeight / (itemHeight + dividerHeight);
				// With more than two whole rows the list is cut to whole rows minus the last
				// divider, e.g. 4 × 65 − 1 = 259px; with two or fewer the full remaining height is
				// used as is.
				if(nItemsWithoutOverlap > 2){
					final int listLayoutWithoutOverlapHeight = (itemHeight + dividerHeight) * nItemsWithoutOverlap - dividerHeight;
					mDialogHeight = nonListLayoutHeight + paintLayoutHeight + listLayoutWithoutOverlapHeight + bigShadowOffsetInPhonePortrait;
				} else {
					mDialogHeight = nonListLayoutHeight + paintLayoutHeight + listLayoutHeight + bigShadowOffsetInPhonePortrait;
				}
				
				mDialogWidth = dialogWidth + bigShadowOffsetInPhonePortrait;
			}
		}
	}
	
	public void setOnDismissListener(OnDismissListener listener){
		mOnDismissListener = listener;
	}
	
	public void setOnEffectsDialogButtonClickListener(OnEffectsDialogButtonClickListener listener){
		mOnEffectsDialogButtonClickListener = listener;
	}
	
	/**
	 * The adapter receives a separate Paint built here from the caller's, so the two never hold
	 * the same instance.
	 */
	public void setPaint(Paint paint){
		mStrokeWidthView.setPaint(paint);
		mEffectsDialogAdapter.setPaint(new Paint(paint));
	}
	
	public void setCanvasColor(int color){
		mStrokeWidthView.setDrawBackgroundColor(color);
	}

	/**
	 * Builds a new focusable PopupWindow on every call, centred in currentView's window. The
	 * preview height is recomputed from the stored width, e.g. on LARGE a 610px width with a 10px
	 * shadow gives (610 − 10) / 2 = 300px.
	 */
	@SuppressWarnings("deprecation")
	public void show(View currentView){
		
		int bigShadowOffsetInPhonePortrait; 
		if(mContext.getResources().getInteger(R.integer.device_size_type) == DeviceSizeType.SMALL)		bigShadowOffsetInPhonePortrait = 0; 
		else	bigShadowOffsetInPhonePortrait = StrokeWidthView.Converter.dpToPixels(10, mContext);
		// Uses the same half-width ratio as setMaxDialogBounds. SMALL has no shadow offset to
		// subtract.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)((mDialogWidth - bigShadowOffsetInPhonePortrait) / 4f * 2f));
		mStrokeWidthView.setLayoutParams(layoutParams);
		
		mPopupWindow = new PopupWindow(mDialogLayout, mDialogWidth, mDialogHeight, true);
		mPopupWindow.setAnimationStyle(R.style.popupWindowAnimation);
		// Touches outside the popup dismiss it, which reaches the dismiss callback below.
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				if(mOnDismissListener != null){
					// There is no DialogInterface to report here, so null is passed in its place.
					mOnDismissListener.onDismiss(null);
				}
			}
		});
		// SMALL gets a transparent background to match its zero shadow offset; the other types
		// draw the shadow drawable that the 10dp offset leaves room for.
		if(mContext.getResources().getInteger(R.integer.device_size_type) == DeviceSizeType.SMALL)			mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		else	mPopupWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.popup_view_shadow));
		mPopupWindow.showAtLocation(currentView, Gravity.CENTER, 0, 0);
	}

	/**
	 * Does nothing if show has not been called yet.
	 */
	public void dismiss(){
		if(mPopupWindow != null){
			mPopupWindow.dismiss();
		}
	}

	/**
	 * Neither button closes the popup here; the listener has to call dismiss.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.positiveButton:
			if(mOnEffectsDialogButtonClickListener != null){
				// The values are whatever the preview's paint holds at the moment of the tap.
				mOnEffectsDialogButtonClickListener.onEffectsDialogButtonClick(this, mStrokeWidthView.getPaint().getMaskFilter(), mStrokeWidthView.getPaint().getPathEffect(), POSITIVE_BUTTON);
			}
			break;
		case R.id.negativeButton:
			if(mOnEffectsDialogButtonClickListener != null){
				mOnEffectsDialogButtonClickListener.onEffectsDialogButtonClick(this, null, null, NEGATIVE_BUTTON);
			}
			break;
		}
	}
	
}
