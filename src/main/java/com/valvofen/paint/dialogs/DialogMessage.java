/*
 * A dialog with a header and buttons whose content is a single text view set from a string
 * resource.
 */
package com.valvofen.paint.dialogs;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrevex.fingerpaintfree.R;

public class DialogMessage extends DialogTemplate {

    private TextView mTextView;

    public DialogMessage(Activity activity, boolean initParts) {
        super(activity, initParts);
    }

    @Override
    protected View getContent(LinearLayout parent, LayoutInflater inflater) {
        mTextView = (TextView) inflater.inflate(R.layout.dialog_content_message, parent, false);

        return mTextView;
    }

    /**
     * The content must be inflated first, by initParts true or by setParts; until then mTextView
     * is null.
     */
    public void setText(int resId) {
        mTextView.setText(resId);
    }

    @Override
    protected boolean hasButtons() {
        return true;
    }
}
