/*
 * Shows a dialog that asks whether a picture should come from the camera or from the gallery. The
 * constructor inflates the layout and registers itself on both items. onCreate installs the layout
 * and sets the window's width, animation, background and dim level. A tap on an item reports
 * PICTURE_SOURCE_CAMERA or PICTURE_SOURCE_GALLERY to the listener and leaves the dialog open.
 * dismiss and dismissImmediate both close it and tell the dismiss listener which of the two was
 * used.
 */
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.valvofen.views.StrokeWidthView;
import com.ralrevex.fingerpaintfree.R;

public class GetPictureDialog extends Dialog implements OnClickListener {
	
	private final static int DIALOG_WIDTH_TABLET_DP = 360;
	private final static int DIALOG_MARGIN_DP = 10;
	
	public final static int PICTURE_SOURCE_CAMERA = 0;
	public final static int PICTURE_SOURCE_GALLERY = 1;
	
	public interface OnPictureSourceSelectedListener{
		public void onPictureSourceSelected(GetPictureDialog getPictureDialog, int pictureSource);
	}
	
	public interface OnDialogDismissListener{
		public void onDialogDismiss(boolean immediate);
	}
	
	private LinearLayout mDialogLayout;
	
	private OnPictureSourceSelectedListener mOnPictureSourceSelectedListener;
	private OnDialogDismissListener mOnDialogDismissListener;
	
	public GetPictureDialog(Context context) {
		super(context);
		
		mDialogLayout = (LinearLayout)((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_get_picture, null);
		
		mDialogLayout.findViewById(R.id.cameraItem).setOnClickListener(this);
		mDialogLayout.findViewById(R.id.galleryItem).setOnClickListener(this);
	}
	
	/**
	 * requestWindowFeature has to come before setContentView, which Android requires for window
	 * features. TABLET uses a fixed 360dp width; other types use the display width minus 10dp per
	 * side, e.g. a 720px display at density 2 gives 720 − 40 = 680px.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(mDialogLayout);
		
		int width;
		if(getContext().getResources().getInteger(R.integer.device_size_type) == DeviceSizeType.TABLET){
			width = StrokeWidthView.Converter.dpToPixels(DIALOG_WIDTH_TABLET_DP, getContext());
		} else{
			final int margin = StrokeWidthView.Converter.dpToPixels(DIALOG_MARGIN_DP * 2, getContext());	//margin on both sides
			Display display = getWindow().getWindowManager().getDefaultDisplay();
			// Display.getSize exists only from API 13, so older releases fall back to the
			// deprecated getWidth.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
				Point point = new Point();
				display.getSize(point);
				width = point.x - margin;
			} else {
				width = display.getWidth() - margin;
			}
		}
		
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.windowAnimations = R.style.popupWindowAnimation;
		layoutParams.width = width;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// A dim amount of 0 leaves the screen behind the dialog undarkened.
		layoutParams.dimAmount = 0.0f;
		getWindow().setAttributes(layoutParams); 
		getWindow().setBackgroundDrawableResource(R.drawable.popup_view_shadow);
	}
	
	public void setOnPictureSourceSelectedListener(OnPictureSourceSelectedListener listener){
		mOnPictureSourceSelectedListener = listener;
	}
	
	public void setOnDialogDismissListener(OnDialogDismissListener listener){
		mOnDialogDismissListener = listener;
	}
	
	/**
	 * Reports false to the dismiss listener, so it can tell this path apart from dismissImmediate.
	 */
	@Override
	public void dismiss() {
		super.dismiss();
		
		if(mOnDialogDismissListener != null){
			mOnDialogDismissListener.onDialogDismiss(false);
		}
	}
	
	/**
	 * Closes the dialog like dismiss but reports true; what changes as a result is up to the
	 * listener.
	 */
	public void dismissImmediate(){
		super.dismiss();
		
		if(mOnDialogDismissListener != null){
			mOnDialogDismissListener.onDialogDismiss(true);
		}
	}

	/**
	 * Selecting an item does not close the dialog; the listener decides whether to dismiss it.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.cameraItem:
			if(mOnPictureSourceSelectedListener != null){
				mOnPictureSourceSelectedListener.onPictureSourceSelected(this, PICTURE_SOURCE_CAMERA);
			}
			break;
		case R.id.galleryItem:
			if(mOnPictureSourceSelectedListener != null){
				mOnPictureSourceSelectedListener.onPictureSourceSelected(this, PICTURE_SOURCE_GALLERY);
			}
			break;
		}
	}

}
