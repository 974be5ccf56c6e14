/*
 * Lets the user choose landscape or portrait for the canvas with two radio-style items and no
 * buttons row. The current choice is read from Preferences when the dialog is built. A click marks
 * the chosen item, stores it and closes the dialog at once.
 */
package com.valvofen.paint.dialogs;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvofen.paint.utils.Preferences;
import com.ralrevex.fingerpaintfree.R;

public class DialogOrientation extends DialogTemplate {

    private LinearLayout mLayout;
    private LinearLayout mItemLandscape, mItemPortrait;
    private ImageView mRadioLandscape, mRadioPortrait;

    private Preferences mPreferences;

    public DialogOrientation(Activity activity) {
        // initParts true makes the base constructor call getContent, so the item and radio views
        // exist before the listeners are attached below.
        super(activity, true);

        setIcon(R.drawable.ic_dialog_orientation);
        setTitle(R.string.canvas_orientation);

        mPreferences = Preferences.getInstance(activity);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int orientation;

                // Only the landscape item maps to landscape; any other clicked view stores
                // portrait.
                if (v.getId() == R.id.item_lanscape) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }

                // Marked before dismiss, so the radios are already correct if this instance is
                // shown again.
                setOrientationSelected(orientation);
                mPreferences.setCanvasOrientation(orientation);
                dismiss();
            }
        };

        mItemLandscape.setOnClickListener(listener);
        mItemPortrait.setOnClickListener(listener);

        // Reflects the stored choice once, when the dialog is built, not on each show.
        setOrientationSelected(mPreferences.getCanvasOrientation());
    }

    @Override
    protected View getContent(LinearLayout parent, LayoutInflater inflater) {
        mLayout = (LinearLayout) inflater.inflate(R.layout.dialog_content_orientation, parent, false);
        mItemLandscape = (LinearLayout) mLayout.findViewById(R.id.item_lanscape);
        mItemPortrait = (LinearLayout) mLayout.findViewById(R.id.item_portrait);
        mRadioLandscape = (ImageView) mLayout.findViewById(R.id.radio_lanscape);
        mRadioPortrait = (ImageView) mLayout.findViewById(R.id.radio_portrait);

        return mLayout;
    }

    @Override
    protected boolean hasButtons() {
        // With no buttons row, getFixedHeight counts only the 48dp header.
        return false;
    }

    /**
     * Any value other than landscape is shown as portrait.
     */
    private void setOrientationSelected(int orientation) {
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            mRadioLandscape.setImageResource(R.drawable.ic_radio_on);
            mRadioPortrait.setImageResource(R.drawable.ic_radio_off);
        } else {
            mRadioLandscape.setImageResource(R.drawable.ic_radio_off);
            mRadioPortrait.setImageResource(R.drawable.ic_radio_on);
        }
    }
}
