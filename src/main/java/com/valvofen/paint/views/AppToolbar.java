/*
 * A toolbar that extends its height to cover the top system inset plus a 2dp shadow strip. It
 * records the top inset from whichever inset callback the platform calls. A global layout listener
 * then grows the layout height and padding to include that inset and the shadow. The listener
 * removes itself on its first run.
 */
package com.valvofen.paint.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.valvofen.paint.utils.Utils;
import com.ralrevex.fingerpaintfree.R;

public class AppToolbar extends Toolbar{
	private int mInsetTop = 0;

	public AppToolbar(Context context) {
		super(context);
		init();
	}

	public AppToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AppToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}
	
	private void init(){
		// Registered at construction; it runs after the first layout pass.
		getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
		setBackgroundResource(R.drawable.preview_toolbar_background);
	}
	
	@SuppressLint("NewApi")
	@Override
	public WindowInsets onApplyWindowInsets(WindowInsets insets) {
		// The insets are only recorded here and are returned unconsumed.
		mInsetTop = insets.getSystemWindowInsetTop();
		return insets;
	}
	
	@Override
	protected boolean fitSystemWindows(Rect insets) {
		mInsetTop = insets.top;
		return super.fitSystemWindows(insets);
	}
	
	private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener(){
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@SuppressWarnings("deprecation")
		@Override
		public void onGlobalLayout() {
			int shadowHeight = Utils.dpToPixels(2, getContext()); //2dp toolbar shadow
			// For example, a 24px inset, a 56px height and a 2px shadow give 82px.
			int finalHeight = mInsetTop + getHeight() + shadowHeight;
			
			// The cast assumes the parent supplies FrameLayout.LayoutParams.
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)getLayoutParams();
			params.height = finalHeight;
			setLayoutParams(params);
			setPadding(getPaddingLeft(), mInsetTop, getPaddingRight(), shadowHeight);
			
			// Removing the listener matters because getHeight already includes the added space
			// after the resize; running again would add the inset and shadow a second time.
			if (Utils.hasJellyBean()) {
				getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			else{
				getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		}
	};
}
