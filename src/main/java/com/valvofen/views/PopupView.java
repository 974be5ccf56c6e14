/*
 * Wraps a PopupWindow so that each of its dismiss methods closes the window and then reports a
 * DismissSource to one registered listener. Plain dismiss() reports FROM_UNKNOWN_SOURCE, while
 * each named dismiss method reports its own source. The listener is optional and is skipped when
 * none is set.
 */
package com.valvofen.views;

import android.view.View;
import android.widget.PopupWindow;

public class PopupView extends PopupWindow {
	
	public interface OnPopupViewDismissListener {
		
		public void onPopupViewDismiss(DismissSource source);
		
	}
	
	public static enum DismissSource {
		
		FROM_OPTIONS_ITEM_CLICK,
		FROM_UNKNOWN_SOURCE,
		FROM_DIALOG_BUTTON_CLICK, 
		FROM_PICTURE_SOURCE_DIALOG
		
	}
	
	/**
	 * A plain holder of flags and values; PopupView itself never reads these fields, so their
	 * meaning rests with the code that fills them.
	 */
	public static class DismissSettings {
		
		public boolean changeOptionsButtonVisibility;
		public int optionsButtonVisibility;
		public boolean changeOptionsButtonStyle;
		public OptionsButton.Style optionsButtonStyle;
		public boolean hideBluredLayer;
		public boolean hideBluredLayerWithAnimation;
		public boolean animateOptionsButtonAppearance;
		
	}
	
	private OnPopupViewDismissListener mOnPopupViewDismissListener;

	public PopupView(View contentView, int width, int height, boolean focusable) {
		super(contentView, width, height, focusable);
	}
	
	public void setOnPopupViewDismissListener(OnPopupViewDismissListener onPopupViewDismissListener) {
		
		mOnPopupViewDismissListener = onPopupViewDismissListener;
		
	}

	@Override
	public void dismiss() {
		super.dismiss();
		if (mOnPopupViewDismissListener != null)
			mOnPopupViewDismissListener.onPopupViewDismiss(PopupView.DismissSource.FROM_UNKNOWN_SOURCE);
	}
	
	public void dismissFromOptionsItemClick() {
		// Calls the base dismiss directly so the overridden dismiss() does not also run and send a
		// second, FROM_UNKNOWN_SOURCE, callback.
		super.dismiss();
		if (mOnPopupViewDismissListener != null)
			mOnPopupViewDismissListener.onPopupViewDismiss(PopupView.DismissSource.FROM_OPTIONS_ITEM_CLICK);
	}
	
	public void dismissFromDialogButtonClick() {
		super.dismiss();
		if (mOnPopupViewDismissListener != null)
			mOnPopupViewDismissListener.onPopupViewDismiss(PopupView.DismissSource.FROM_DIALOG_BUTTON_CLICK);
	}
	
	public void dismissFromPictureSourceDialog() {
		super.dismiss();
		if (mOnPopupViewDismissListener != null)
			mOnPopupViewDismissListener.onPopupViewDismiss(PopupView.DismissSource.FROM_PICTURE_SOURCE_DIALOG);
	}
	
}
