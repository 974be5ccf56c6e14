/*
 * Base for untitled, full-screen-flagged dialogs built from a vertical LinearLayout holding a
 * header, a content view supplied by the subclass and, when hasButtons returns true, a buttons
 * row. The parts are either made in the constructor or handed in later through setParts, which
 * lets several dialogs share one header and one buttons row. Either way, createLayout inserts the
 * content at index 1 and sets the layout as the content view. Width and height limits come from
 * the display rectangle captured at construction. Buttons hold a weak link to the dialog that
 * started last, which is set in onStart and cleared in onStop, and dismiss that dialog after
 * calling the listener.
 */
package com.valvofen.paint.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvofen.paint.utils.Utils;
import com.ralrevex.fingerpaintfree.R;

import java.lang.ref.WeakReference;

public abstract class DialogTemplate extends Dialog {

    private static final int DIALOG_MARGIN_DP = 15;
    private static final int DIALOG_WIDTH_TABLET_DP = 360;

    /**
     * Dialog item selection listener
     */
    protected OnDialogItemSelectedListener mItemsListener;

    private Header mHeader;
    private Buttons mButtons;

    /**
     * Stays -1 until setCustomId is called; the base class never reads it.
     */
    private int mCustomId = -1;

    /**
     * Maximum bounds dialog can cover
     */
    private Rect mMaxBounds;

    private LinearLayout mLayout;

    public DialogTemplate(Activity activity, boolean initParts) {
        super(activity);

        // Must come before setContentView, which createLayout may call at the end of this
        // constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window w = getWindow();
        if (w != null) {
            w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Read only once here, so a later rotation or display change does not affect getWidth or
        // the height limits of this dialog.
        mMaxBounds = Utils.getDisplayRect(activity);

        mLayout = new LinearLayout(activity);
        mLayout.setOrientation(LinearLayout.VERTICAL);
        mLayout.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT));

        // With initParts false the layout stays empty and no content view is set until setParts is
        // called. hasButtons and getContent run here before subclass field initializers, so they
        // can rely only on what they assign themselves.
        if (initParts) {
            mHeader = new Header(activity);
            mLayout.addView(mHeader.root);

            if (hasButtons()) {
                mButtons = new Buttons(activity);
                mLayout.addView(mButtons.root);
            }

            createLayout();
        }
    }

    private void createLayout() {
        // Index 1 places the content right after the header at index 0 and before the buttons row,
        // if there is one.
        mLayout.addView(getContent(mLayout, getLayoutInflater()), 1);

        setContentView(mLayout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.windowAnimations = R.style.dialogAnimation;
        params.width = getWidth();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.dimAmount = 0.7f;
        getWindow().setAttributes(params);

        // Transparent window background, so only the inflated layouts' own backgrounds show.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mButtons != null) {
            // Points the buttons at this dialog while it is visible. When buttons are shared, the
            // dialog started last receives the clicks.
            mButtons.setDialog(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mButtons != null) {
            // Drops the link, so clicks after the dialog stops do nothing.
            mButtons.releaseRefs();
        }
    }

    public void setOnDialogItemSelectedListener(OnDialogItemSelectedListener l) {
        mItemsListener = l;
    }

    /**
     * Returns dialog margins in pixels
     */
    protected int getMargin() {
        return Utils.dpToPixels(DIALOG_MARGIN_DP, getContext());
    }

    /**
     * Returns dialog width
     */
    protected int getWidth() {
        // Tablets always get 360dp. Phones get 360dp only in landscape when the screen minus both
        // margins is wider than that; otherwise they get the screen width minus the margins. At
        // density 2 the margins total 60 px, so a 1920 px landscape phone gives 720 and a 1080 px
        // portrait phone gives 1020.
        int w;

        final Context context = getContext();
        final int orientation = context.getResources().getConfiguration().orientation;
        final int horzMargins = getMargin() * 2;
        final int dialogWidth = Utils.dpToPixels(DIALOG_WIDTH_TABLET_DP, context);

        if (Utils.isTablet(context)) {
            w = dialogWidth;
        } else {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE && mMaxBounds.width() - horzMargins > dialogWidth) {
                w = dialogWidth;
            } else {
                w = mMaxBounds.width() - horzMargins;
            }
        }

        return w;
    }

    /**
     * Returns fixed dialog height in pixels without margins
     */
    protected int getFixedHeight() {
        // 48dp for the header, plus 49dp for the buttons row when there is one.
        return Utils.dpToPixels(hasButtons() ? 48 + 49 : 48, getContext());
    }

    /**
     * Returns maximum content height without header, buttons and margins
     */
    protected int getMaxContentHeight() {
        // At density 2 with buttons and 1800 px bounds: 1800 - 194 - 60 = 1546 px.
        return mMaxBounds.height() - getFixedHeight() - getMargin() * 2;
    }

    /**
     * Returns maximum dialog height
     */
    protected int getMaxHeight() {
        return mMaxBounds.height();
    }

    /**
     * Returns dialog buttons
     */
    public Buttons getButtons() {
        return mButtons;
    }

    /**
     * Sets dialog header and buttons. Useful if you want to share dialog elements.
     */
    public void setParts(Header header, Buttons buttons) {
        // All old views are removed first, so content from an earlier createLayout is not kept
        // alongside the new content.
        mHeader = header;

        mLayout.removeAllViews();

        // prepare detaches the shared root from any other dialog's layout, since a view can have
        // only one parent.
        mHeader.prepare();
        mLayout.addView(mHeader.root);

        // With hasButtons false, the buttons argument is ignored and mButtons is left unchanged.
        if (hasButtons()) {
            mButtons = buttons;

            mButtons.prepare();
            mLayout.addView(mButtons.root);
        }

        createLayout();
    }

    public void setIcon(int resId) {
        // mHeader is null until the constructor with initParts true, or setParts, assigns it.
        mHeader.icon.setImageResource(resId);
    }

    @Override
    public void setTitle(int resId) {
        mHeader.title.setText(resId);
    }

    public void setPositiveButtonText(int resId) {
        // The same holds for mButtons, which also stays null for dialogs without buttons.
        Utils.setTextUpperCase(mButtons.positive, resId);
    }

    public void setNegativeButtonText(int resId) {
        Utils.setTextUpperCase(mButtons.negative, resId);
    }

    public void setCustomId(int id) {
        mCustomId = id;
    }

    public int getCustomId() {
        return mCustomId;
    }

    protected abstract View getContent(LinearLayout parent, LayoutInflater inflater);

    protected abstract boolean hasButtons();

    public static interface OnDialogItemSelectedListener {

        void onDialogItemSelected(DialogTemplate dialog, int id);
    }

    // Parts

    public static abstract class DialogPart {

        protected View root;
        private Context mContext;

        public DialogPart(Context context, int layoutResId, boolean setDefaultLayoutParams) {
            mContext = context;

            // The layout's root must be a LinearLayout or this cast fails. It is inflated without
            // a parent, so its layout params come only from the flag below.
            root = (LinearLayout) LayoutInflater.from(context).inflate(layoutResId, null, false);

            if (setDefaultLayoutParams) {
                root.setLayoutParams(getDefaultContentLayoutParams());
            }
        }

        public void prepare() {
            ViewParent parent = root.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(root);
            }
        }

        public Context getContext() {
            return mContext;
        }

        public void releaseRefs() {
        }
    }

    public static class Header extends DialogPart {

        private ImageView icon;
        private TextView title;

        @SuppressLint("InflateParams")
        public Header(Context context) {
            super(context, R.layout.dialog_template_header, true);

            icon = (ImageView) root.findViewById(R.id.icon);
            title = (TextView) root.findViewById(R.id.title);
        }
    }

    public static class Buttons extends DialogPart {

        private TextView positive, negative;
        WeakReference<DialogTemplate> mDialog;

        @SuppressLint("NewApi")
        public Buttons(Context context) {
            super(context, R.layout.dialog_template_buttons, true);

            positive = (TextView) root.findViewById(R.id.button_positive);
            negative = (TextView) root.findViewById(R.id.button_negative);

            if (Utils.hasLollipop()) {
                positive.setOutlineProvider(null);
                negative.setOutlineProvider(null);
            }

            positive.setOnClickListener(onClickListener);
            negative.setOnClickListener(onClickListener);
        }

        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicks before onStart, after onStop, or after the dialog has been collected do
                // nothing.
                if (mDialog != null) {
                    DialogTemplate dialog = mDialog.get();
                    if (dialog != null) {
                        if (v.getId() == R.id.button_negative) {
                            // A ButtonsListener must be set before any click reaches here, because
                            // it is called without a null check.
                            mButtonsListener.onNegativeButtonClick(dialog);
                        } else {
                            mButtonsListener.onPositiveButtonClick(dialog);
                        }

                        // Both buttons close the dialog after the listener returns.
                        dialog.dismiss();
                    }
                }
            }
        };

        ButtonsListener mButtonsListener;

        public void setButtonsListener(ButtonsListener buttonsListener) {
            mButtonsListener = buttonsListener;
        }

        public void setDialog(DialogTemplate dialog) {
            mDialog = new WeakReference<DialogTemplate>(dialog);
        }

        @Override
        public void releaseRefs() {
            // Needs a prior setDialog, because mDialog stays null until the first onStart.
            mDialog.clear();
        }

        public static interface ButtonsListener {

            void onPositiveButtonClick(DialogTemplate dialog);

            void onNegativeButtonClick(DialogTemplate dialog);
        }
    }

    public static WindowManager.LayoutParams getDefaultContentLayoutParams() {
        return new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
    }
}
