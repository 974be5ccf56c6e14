/*
 * A grid that animates its items in and draws a header drawable behind the first row while that
 * row is in view. After each layout, updateHeader decides whether the header shows and offsets it
 * by the first child's top, so it scrolls with the content. The header listener hears only changes
 * in visibility, plus the current state when it is set. Scroll events go to a separate listener
 * object attached at init.
 */
package com.valvofen.paint.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.GridLayoutAnimationController;
import android.widget.GridView;

import com.ralrevex.fingerpaintfree.R;

public class ProjectsGrid extends GridView {
    private final Matrix headerMatrix = new Matrix();
    private Drawable headerDrawable;
    private int headerHeight = 0;
    private boolean headerVisible = false;
    private HeaderDrawableListener headerListener;

    public ProjectsGrid(Context context) {
        super(context);
        init();
    }

    public ProjectsGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProjectsGrid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressLint("NewApi")
    public ProjectsGrid(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        final Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.gridview_item_in);
        // A column delay and row delay of 0.5 start each item half an animation's duration after
        // its neighbour.
        final GridLayoutAnimationController controller = new GridLayoutAnimationController(animation, 0.5f, 0.5f);
        setLayoutAnimation(controller);
        setOnScrollListener(new GridScrollListener(this));
        // A GridView skips onDraw by default; clearing this flag lets onDraw paint the header.
        setWillNotDraw(false);
    }

    final void updateHeader() {
        final boolean wasVisible = headerVisible;
        // With no children, no positive height or no drawable, the header is hidden.
        if (getChildCount() == 0 || headerHeight <= 0 || headerDrawable == null) {
            headerVisible = false;
        } else {
            final int numColumns = getNumColumns();
            final View firstChild = getChildAt(0);
            final int firstVisiblePosition = getFirstVisiblePosition();
            // The local height is the smaller of the configured height and the first child's
            // height: a header of 200 and a child of 150 give 150.
            final int headerHeight = firstChild.getHeight() >= this.headerHeight ? this.headerHeight : firstChild
                    .getHeight();
            // Measured from the top padding; it turns negative as the first row scrolls up.
            final int top = firstChild.getTop() - getPaddingTop();

            // Shown only while a first-row item is visible and the row has moved less than that
            // height. With a height of 150 and a top of -40, it shows shifted up 40; a top of -150
            // hides it.
            if (headerHeight > 0 && firstVisiblePosition < numColumns && Math.abs(top) < headerHeight) {
                headerMatrix.setTranslate(0, top);
                headerVisible = true;
            } else {
                headerVisible = false;
            }
        }

        // Listeners are called only when visibility flips.
        if (wasVisible != headerVisible) {
            notifyHeaderListener(headerVisible);
        }
    }

    private void notifyHeaderListener(boolean visible) {
        if (headerListener != null) {
            if (visible) {
                headerListener.onHeaderShown();
            } else {
                headerListener.onHeaderHidden();
            }
        }
    }

    public void setHeaderDrawable(Drawable drawable, int height) {
        headerDrawable = drawable;
        headerHeight = height;
        // The new layout reruns updateHeader through onLayout with the new drawable and height.
        requestLayout();
    }

    public void postHeaderVisibility(boolean visible) {
        post(new HeaderVisibilityTask(this, visible));
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (headerVisible) {
            // Bounds use the configured height, not the clamped one; headerMatrix then shifts the
            // header by the row's offset.
            headerDrawable.setBounds(0, 0, getWidth(), headerHeight);
            canvas.save();
            canvas.concat(headerMatrix);
            headerDrawable.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Defers to the super implementation.
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updateHeader();
    }

    public void setHeaderDrawableListener(HeaderDrawableListener listener) {
        headerListener = listener;
        // A new listener is told the current state at once instead of waiting for a change.
        if (headerListener != null) {
            if (headerVisible) {
                headerListener.onHeaderShown();
            } else {
                headerListener.onHeaderHidden();
            }
        }
    }
}
