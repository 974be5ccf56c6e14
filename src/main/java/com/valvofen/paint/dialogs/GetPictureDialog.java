/*
 * Shows a two-row popup for choosing where a picture comes from, gallery or camera. A tap on
 * either row reports the chosen source to the listener, if one is set, and then closes the dialog.
 */
package com.valvofen.paint.dialogs;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvofen.paint.utils.Utils;
import com.valvofen.paint.views.DrawingView;
import com.ralrevex.fingerpaintfree.R;

public class GetPictureDialog extends AbstractDialog {

	private TextView mHeaderTitle;
	private LinearLayout mItemGallery;
	private LinearLayout mItemCamera;

	private LinearLayout mLayout;

	public static class PictureSource {
		public static final int GALLERY = 1;
		public static final int CAMERA = 2;
	}

	private OnPicruteSourceSelectedListener mListener;

	public interface OnPicruteSourceSelectedListener {
		void onPicruteSourceSelected(int pictureSource);
	}

	public GetPictureDialog(DrawingView parent, int dialogStyle, int pointerAbsoluteX) {
		super(parent);

		setDialogStyle(dialogStyle);
		setPointerAbsoluteX(pointerAbsoluteX);

		mItemGallery.setOnClickListener(mOnClickListener);
		mItemCamera.setOnClickListener(mOnClickListener);

		Utils.setTextUpperCase(mHeaderTitle, R.string.get_picture);

		int contentWidth = Math.min(Utils.dpToPixels(250, getContext()),
				getMaxContentWidth());
		setContentWidth(contentWidth);
		// Height is the sum of the header, two dividers and two rows; only the width is capped by
		// the maximum content width.
		setContentHeight(Utils.dpToPixels(48, getContext())
				+ Utils.dpToPixels(0.6f, getContext()) * 2
				+ Utils.dpToPixels(64, getContext()) * 2);
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Any view other than the camera row maps to GALLERY.
			final int pictureSource = v.getId() == R.id.item_camera ? PictureSource.CAMERA
					: PictureSource.GALLERY;

			if (mListener != null) {
				mListener.onPicruteSourceSelected(pictureSource);
			}

			// The listener is called before dismiss(), and the dialog closes whether or not a
			// listener is set.
			dismiss();
		}
	};

	public void setOnPicruteSourceSelectedListener(OnPicruteSourceSelectedListener listener) {
		mListener = listener;
	}

	@Override
	@SuppressLint("InflateParams")
	protected View getContentLayout(LayoutInflater inflater) {
		// The constructor attaches click listeners to these rows, so they must be assigned here
		// before it continues.
		mLayout = (LinearLayout) inflater.inflate(R.layout.dialog_get_picture, null);

		mHeaderTitle = (TextView) mLayout.findViewById(R.id.header_title);

		mItemGallery = (LinearLayout) mLayout.findViewById(R.id.item_gallery);
		mItemCamera = (LinearLayout) mLayout.findViewById(R.id.item_camera);

		return mLayout;
	}

	@Override
	protected void onDismiss() {
	}
}
