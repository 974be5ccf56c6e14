/*
 * Shows a full-screen backdrop behind an options menu and fades it in and out. On SDK 7 the
 * backdrop is a translucent dark gray color. On other levels showBackgound captures the content
 * view into a bitmap shrunk by six and blurs it on a worker thread, using the native library on
 * SDK 8 to 16 and the RenderScript intrinsic otherwise. The blurred bitmap then goes back to the
 * UI thread, where it becomes the backdrop and fades in. The two custom animations only change the
 * drawable's alpha, while their listeners swap the visibility of the backdrop and the content
 * view. Both views must be set before showing or hiding.
 */
package com.ralrevex.draw.tools;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.Transformation;

import com.ralrevex.draw.DrawActivity;

/**
 * After a options menu is shown the backgound is changed to its blurred version in Android API
 * 8 and above, below API 8 background is just darkened. This class handles all background operations.
 * 
 */
public class OptionsMenuBackgroundController {

	/**
	 * Drawable currently set as the backdrop; the animations change its alpha, and
	 * recycleBackground detaches it and recycles its bitmap.
	 */
	private Drawable mPopupBackgound;
	private View mOptionsBackgoundView;
	private View mViewToBlur;
	private DrawActivity mDrawActivity;
	/**
	 * Stored as the backdrop view's tag; onBitmapBlured compares the tag with FADING_IN to decide
	 * whether a finished blur is still wanted.
	 */
	private static final int FADING_IN = 0;
	private static final int FADING_OUT = 1;
	private static final int FADE_IN_ANIMATION_DURATION = 340;
	private static final int FADE_OUT_ANIMATION_DURATION = 150;
	/**
	 * Divisor for the capture size: a 1080 by 1920 content view gives a 180 by 320 bitmap, so the
	 * blur works on far fewer pixels.
	 */
	private static final float BLURED_BITMAP_SCALE = 6f;
	private AnimationListener mFadeInAnimationListener;
	private AnimationListener mFadeOutAnimationListener;
	private Animation mFadeInAnimation;
	private Animation mFadeOutAnimation;
	/**
	 * One-shot listener: the fade-out cleanup calls it once and then clears it, so it has to be
	 * set again before each hide that needs it.
	 */
	private OnBackgroundHideListener mOnBackgroundHideListener;

	public interface OnBackgroundHideListener {
		public void onBackgroundHide();
	}

	static {
		// The native library is loaded only on the SDK levels that blurBitmapAsync sends to
		// blurBitmap.
		if (Build.VERSION.SDK_INT > 7 && Build.VERSION.SDK_INT < 17) {
			System.loadLibrary("GaussianBlur");
		}
	}

	private native void blurBitmap(Bitmap bitmap, float radius);

	{
		mFadeInAnimationListener = new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				mOptionsBackgoundView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// On SDK 7 the backdrop is a translucent color, so the content must stay visible
				// beneath it; elsewhere the blurred copy covers the content, which is hidden once
				// the fade-in ends.
				if (Build.VERSION.SDK_INT != 7) {
					mViewToBlur.setVisibility(View.GONE);
				}
			}
		};
		mFadeOutAnimationListener = new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// The real content is shown again before the blur starts fading, so it is there as
				// the backdrop turns transparent.
				if (Build.VERSION.SDK_INT != 7) {
					mViewToBlur.setVisibility(View.VISIBLE);
				}
				mOptionsBackgoundView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Cleanup is posted to the root view, so it runs on a later UI-thread pass rather
				// than inside the animation callback.
				mDrawActivity.getRoot().post(new Runnable() {
					@Override
					public void run() {
						mOptionsBackgoundView.setVisibility(View.GONE);
						if (mDrawActivity.getRoot() == mOptionsBackgoundView.getParent()) {
							mDrawActivity.getRoot().removeView(mOptionsBackgoundView);
						}
						recycleBackground();
						if (mOnBackgroundHideListener != null) {
							mOnBackgroundHideListener.onBackgroundHide();
							// Cleared after one call so a later hide does not notify the same
							// listener again.
							mOnBackgroundHideListener = null;
						}
					}
				});
			}
		};
	}

	@SuppressLint("NewApi")
	public OptionsMenuBackgroundController(DrawActivity drawActivity) {
		mDrawActivity = drawActivity;
		mFadeInAnimation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (mPopupBackgound != null) {
					// Alpha is rounded: an interpolatedTime of 0.5 gives (int) 128.0 = 128, and
					// 1.0 gives 255.
					mPopupBackgound.setAlpha((int) (255 * interpolatedTime + 0.5f));
				}
			}
		};
		mFadeInAnimation.setDuration(FADE_IN_ANIMATION_DURATION);
		mFadeInAnimation.setFillAfter(false);
		mFadeInAnimation.setAnimationListener(mFadeInAnimationListener);
		mFadeOutAnimation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (mPopupBackgound != null) {
					// Mirror of the fade-in: at 0.5 the alpha is 255 - 128 = 127, and it reaches 0
					// at the end.
					mPopupBackgound.setAlpha(255 - (int) (255 * interpolatedTime + 0.5f));
				}
			}
		};
		mFadeOutAnimation.setDuration(FADE_OUT_ANIMATION_DURATION);
		mFadeOutAnimation.setFillAfter(false);
		mFadeOutAnimation.setAnimationListener(mFadeOutAnimationListener);
	}

	public void setOnBackgroundHideListener(OnBackgroundHideListener onBackgroundHideListener) {
		mOnBackgroundHideListener = onBackgroundHideListener;
	}

	/**
	 * 
	 * @param popupBackgroundView view where a blurred background must be shown
	 */
	@SuppressLint("NewApi")
	public void setOptionsBackgoundView(View popupBackgroundView) {
		mOptionsBackgoundView = popupBackgroundView;
		if (Build.VERSION.SDK_INT >= 11) {
			// From API 11 on, the backdrop is drawn through a hardware layer.
			mOptionsBackgoundView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
	}

	/**
	 * 
	 * @param viewToBlur app content
	 */
	public void setViewToBlur(View viewToBlur) {
		mViewToBlur = viewToBlur;
	}

	public boolean isBackgroundVisible() {
		// The backdrop counts as visible while it has a parent, including during a fade-out, until
		// the posted cleanup removes it.
		return (mOptionsBackgoundView.getParent() != null);
	}

	public void showBackgound() {
		// The tag is set first, so a blur that finishes later sees this show request.
		mOptionsBackgoundView.setTag(FADING_IN);
		if (Build.VERSION.SDK_INT == 7) {
			mPopupBackgound = new ColorDrawable(Color.argb(50 + 180, 50, 50, 50));
			setOptionsBackgoundAndStartFadeInAnimation(mPopupBackgound);
		} else {
			Bitmap bmp = createDrawingCacheBitmap();
			// The radius is the shorter side divided by 40: a 180 by 320 capture gives 180 / 40 =
			// 4.5.
			final float radius = ((bmp.getWidth() > bmp.getHeight()) ? bmp.getHeight() : bmp
					.getWidth()) / 40f;
			blurBitmapAsync(bmp, radius);
		}
	}

	public void hideBackgound() {
		// Marking the view as fading out makes any blur still in progress recycle its bitmap
		// instead of showing it.
		mOptionsBackgoundView.setTag(FADING_OUT);
		mOptionsBackgoundView.setVisibility(View.VISIBLE);
		mOptionsBackgoundView.clearAnimation();
		mOptionsBackgoundView.startAnimation(mFadeOutAnimation);
	}

	/**
	 * Ends the backdrop at once, running the fade-out cleanup directly instead of waiting for the
	 * animation.
	 */
	public void hideBackgoundImmediate() {
		mOptionsBackgoundView.clearAnimation();
		if (Build.VERSION.SDK_INT != 7) {
			mViewToBlur.setVisibility(View.VISIBLE);
		}
		mOptionsBackgoundView.setVisibility(View.GONE);
		if (mDrawActivity.getRoot() == mOptionsBackgoundView.getParent()) {
			mDrawActivity.getRoot().removeView(mOptionsBackgoundView);
		}
		recycleBackground();
	}

	@SuppressLint("NewApi")
	private void setOptionsBackgoundAndStartFadeInAnimation(Drawable background) {
		if (Build.VERSION.SDK_INT >= 16) {
			mOptionsBackgoundView.setBackground(background);
		} else {
			mOptionsBackgoundView.setBackgroundDrawable(background);
		}
		mOptionsBackgoundView.clearAnimation();
		mOptionsBackgoundView.startAnimation(mFadeInAnimation);
	}

	@SuppressLint("NewApi")
	private void onBitmapBlured(Bitmap bitmap) {
		// The blur is shown only if the backdrop is still attached and no hide was requested
		// since; otherwise nothing would ever display the bitmap, so it is recycled.
		if (mOptionsBackgoundView.getParent() != null
				&& (Integer) mOptionsBackgoundView.getTag() == FADING_IN) {
			mPopupBackgound = new BitmapDrawable(mDrawActivity.getResources(), bitmap);
			setOptionsBackgoundAndStartFadeInAnimation(mPopupBackgound);
		} else {
			bitmap.recycle();
		}
	}

	@SuppressLint("NewApi")
	private void recycleBackground() {
		// The drawable is detached from the view before its bitmap is recycled, so the view never
		// draws a recycled bitmap; a ColorDrawable has no bitmap and is just dropped.
		if (Build.VERSION.SDK_INT >= 16) {
			mOptionsBackgoundView.setBackground(null);
		} else {
			mOptionsBackgoundView.setBackgroundDrawable(null);
		}
		if (mPopupBackgound != null) {
			if (mPopupBackgound instanceof BitmapDrawable) {
				Bitmap bitmap = ((BitmapDrawable) mPopupBackgound).getBitmap();
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
				
		}
		mPopupBackgound = null;
	}

	private Bitmap createDrawingCacheBitmap() {
		mViewToBlur.setDrawingCacheEnabled(true);
		int width = (int) (mViewToBlur.getWidth() / BLURED_BITMAP_SCALE);
		int height = (int) (mViewToBlur.getHeight() / BLURED_BITMAP_SCALE);
		// Example: 800 by 1280 scales to 133 by 213, where diff = 133 % 4 = 1, giving 132 by 212.
		if (Build.VERSION.SDK_INT >= 17) {
			// both sizes are reduced by the amount that aligns the width to 4
			int diff = width % 4;
			width = width - diff;
			height = height - diff;
		}
		Bitmap bmp = mViewToBlur.getDrawingCache();
		// When no drawing cache is available, a bitmap of the computed size filled with a fixed
		// color is blurred instead.
		if (bmp == null) {
			bmp = Bitmap.createBitmap(width, height, Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			canvas.drawColor(0xfff9f9f9);
		} else {
			bmp = Bitmap.createScaledBitmap(bmp, width, height, true);
		}
		// Caching is switched off again once the scaled copy has been made.
		mViewToBlur.setDrawingCacheEnabled(false);
		return bmp;
	}

	/**
	 * Blurs the bitmap on a background thread (natively below API 17, with RenderScript
	 * otherwise) and passes it to the UI thread.
	 */
	private void blurBitmapAsync(Bitmap bmp, float radius) {
		final float radiusf = radius;
		final Bitmap bitmapFinal = bmp;
		// A new thread is started for each show, and the bitmap is handed to the UI thread only
		// after the blur is done.
		new Thread(new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				if (Build.VERSION.SDK_INT >= 8 && Build.VERSION.SDK_INT < 17) {
					blurBitmap(bitmapFinal, radiusf);
				} else {
					RenderScript rs = RenderScript.create(mDrawActivity);
					Allocation input = Allocation.createFromBitmap(rs, bitmapFinal);
					// The output allocation has the input's type, and copyTo writes the result
					// back into the same bitmap that onBitmapBlured receives.
					Allocation output = Allocation.createTyped(rs, input.getType());
					ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
					script.setInput(input);
					script.setRadius(radiusf);
					script.forEach(output);
					output.copyTo(bitmapFinal);
					rs.destroy();
					Canvas canvas = new Canvas(bitmapFinal);
					// On this path, black at alpha 160 is painted over the blur to darken it.
					int color = Color.argb(160, 0, 0, 0);
					canvas.drawColor(color);
				}
				mDrawActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onBitmapBlured(bitmapFinal);
					}
				});
			}
		}).start();
	}
}
