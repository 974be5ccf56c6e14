/*
 * Builds a dialog with buttons whose content is a single text field. The window opens with the
 * soft keyboard hidden and pans rather than resizes when it appears. mEditText is assigned in
 * getContent, so setText and getText need the content built first.
 */
package com.valvofen.paint.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralrevex.fingerpaintfree.R;

public class DialogEditText extends DialogTemplate {
	
	private FrameLayout mLayout;
	private EditText mEditText;
	
	@SuppressLint("InflateParams")
	public DialogEditText(Activity activity, boolean init) {
		super(activity, init);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | 
				 	 WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	@Override
	protected boolean hasButtons() {
		return true;
	}

	@Override
	protected View getContent(LinearLayout parent, LayoutInflater inflater) {
		// Inflates against parent without attaching, so the layout's own parameters are kept.
		mLayout = (FrameLayout) getLayoutInflater().inflate(R.layout.dialog_content_edit, parent, false);
		mEditText = (EditText) mLayout.findViewById(R.id.edittext);
		return mLayout;
	}
	
	public void setText(String text) {
		mEditText.setText(text);
		// Places the cursor after the last character, then drops focus so the keyboard is not
		// raised.
		mEditText.setSelection(mEditText.getText().toString().length());
		mEditText.clearFocus();
	}
	
	public void setText(int id) {
		setText(getContext().getText(id).toString());
	}
	
	public String getText() {
		return mEditText.getText().toString();
	}
}
