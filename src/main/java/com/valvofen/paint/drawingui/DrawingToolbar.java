/*
 * Horizontal toolbar that builds its child views from an adapter as mNumVisibleItems equal slots.
 * When numItems is at least mNumVisibleItems, the last slot becomes an options icon that opens a
 * popup list of the remaining items. Building needs the view width, so setAdapter waits for the
 * first onLayout when no layout has happened yet. Bar icons and popup rows share one click
 * listener, which reads the tag on the clicked view and passes its id, bar/popup flag and center X
 * to the OnItemSelectedListener. draw adds divider lines between slots over the children.
 */
package com.valvofen.paint.drawingui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valvofen.paint.utils.Utils;
import com.ralrevex.fingerpaintfree.R;

public class DrawingToolbar extends LinearLayout {
    private IDrawingToolbarAdapter mAdapter;
    private IDrawingToolbarItemsBackgroundAdapter mItemsBackgroundAdapter;
    private OnItemSelectedListener mListener;
    private PopupWindow mPopupMenu;
    private int mItemDividerColor = 0xFFE2E2E2;
    private Paint mPaint;
    /**
     * Number of equal slots across the bar, also used as the weight sum and as the divisor in
     * getItemWidth.
     */
    private int mNumVisibleItems = 1;
    private float mItemDividerWidth;
    private float mItemDividerHeight;
    private RectF mServiceRect = new RectF();
    /**
     * Set by the first onLayout; before it, setAdapter only stores the adapter.
     */
    private boolean mLayoutOccured = false;
    /**
     * Right and top offsets passed to showAtLocation, which anchors the popup to the top right.
     */
    private int[] mPopupMenuRightTopOffset = new int[]{0, 0};
    /**
     * With the default 0, the Math.min calls in setAdapterInternal give zero content width or
     * height, so set these before items are built.
     */
    private int mPopupMenuMaxWidth = 0;
    private int mPopupMenuMaxHeight = 0;

    private OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(final View view) {
            // Dismissing first closes the popup when one of its rows is picked.
            if (mPopupMenu != null) {
                mPopupMenu.dismiss();
            }
            // setAdapterInternal attaches this tag to every view that gets this listener.
            DrawingToolbarItemTag tag = (DrawingToolbarItemTag) view.getTag();
            if (mListener != null) {
                mListener.onItemSelected(tag.id, tag.isVisible, tag.iconCenterX);
            }
        }
    };

    public DrawingToolbar(Context context) {
        super(context);
        init(context);
    }

    public DrawingToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @SuppressLint("NewApi")
    public DrawingToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @SuppressLint("NewApi")
    public DrawingToolbar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    @SuppressLint("RtlHardcoded")
    private void init(Context context) {
        mItemDividerWidth = Math.max(Utils.dpToPixelsF(0.6f, context), 1);
        mItemDividerHeight = Utils.dpToPixelsF(24, context);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        setOrientation(HORIZONTAL);

        setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mItemDividerColor);
    }

    public void setPopupMenuOffset(int offsetRight, int offsetTop) {
        mPopupMenuRightTopOffset[0] = offsetRight;
        mPopupMenuRightTopOffset[1] = offsetTop;
    }

    public void setPopupMenuMaxWidth(int maxWidth) {
        mPopupMenuMaxWidth = maxWidth;
    }

    public void setPopupMenuMaxHeight(int maxHeight) {
        mPopupMenuMaxHeight = maxHeight;
    }

    public void setNumVisibleItems(int numVisibleItems) {
        mNumVisibleItems = numVisibleItems;
        // A weight sum equal to the slot count makes each weight-1 child take one slot. Existing
        // children are not rebuilt here.
        setWeightSum(numVisibleItems);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mListener = listener;
    }

    public void setAdapter(IDrawingToolbarAdapter adapter) {
        mAdapter = adapter;
        // Before the first layout the width is 0, so slot centers could not be computed yet.
        if (mLayoutOccured) {
            setAdapterInternal(adapter);
        }
    }

    public void setItemsBackgroundAdapter(IDrawingToolbarItemsBackgroundAdapter adapter) {
        mItemsBackgroundAdapter = adapter;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!mLayoutOccured && mAdapter != null) {
            // Building happens inside the layout pass, and the posted requestLayout lays out the
            // new children.
            setAdapterInternal(mAdapter);
            // Views added during this pass are laid out by the next one.
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
        // Set even without an adapter, so a later setAdapter builds right away.
        mLayoutOccured = true;
    }

    @SuppressLint("RtlHardcoded")
    private void setAdapterInternal(IDrawingToolbarAdapter adapter) {
        // Clears earlier children so that rebuilding replaces them instead of appending.
        removeAllViews();
        // A single item object is refilled by getItem for each index, so its fields are read right
        // after each call.
        DrawingToolbarItem item = new DrawingToolbarItem();
        DrawingToolbarItemTag tag;
        int itemWidth = getItemWidth();
        ImageView icon;

        final int numItems = adapter.getNumItems();
        // One slot is kept for the options icon. With 5 slots and 8 items, 4 icons go in the bar.
        // With 5 slots and 3 items, loopNumItems is 3.
        final int loopNumItems = Math.min(mNumVisibleItems - 1, numItems);

        int i;
        for (i = 0; i < loopNumItems; i++) {
            adapter.getItem(item, i);
            tag = new DrawingToolbarItemTag();
            tag.id = item.id;
            tag.isVisible = true;
            // Slot center in parent coordinates; for example left 0, padding 0 and item width 100
            // put slot 2 at 250.
            tag.iconCenterX = getLeft() + getPaddingLeft() + itemWidth * i + itemWidth / 2;
            icon = createIconView();
            icon.setImageDrawable(item.icon);
            icon.setOnClickListener(mOnClickListener);
            icon.setContentDescription(item.title);
            icon.setTag(tag);
            if (mItemsBackgroundAdapter != null) {
                // The last flag is set only when the bar holds every item, so no options icon
                // follows.
                Utils.setBackground(icon, mItemsBackgroundAdapter.getItemBackground(false, i == 0, i == loopNumItems - 1 && numItems == loopNumItems));
            }
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
            iconParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            addView(icon, getChildCount(), iconParams);
        }

        // Overflow starts as soon as items fill all slots, since the last one is the options icon.
        // For example, 5 slots and 5 items give 4 bar icons and 1 popup row.
        if (mNumVisibleItems <= numItems) {
            icon = createIconView();
            icon.setImageResource(R.drawable.ic_draw_toolbar_options);
            icon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (mPopupMenu != null) {
                        mPopupMenu.showAtLocation(DrawingToolbar.this, Gravity.TOP | Gravity.RIGHT, mPopupMenuRightTopOffset[0], mPopupMenuRightTopOffset[1]);
                    }
                }
            });

            if (mItemsBackgroundAdapter != null) {
                Utils.setBackground(icon, mItemsBackgroundAdapter.getItemBackground(false, false, true));
            }

            addView(icon, getChildCount(), new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));

            ScrollView popupScrollView = new ScrollView(getContext());
            LinearLayout popupList = new LinearLayout(getContext());
            popupList.setOrientation(LinearLayout.VERTICAL);
            LinearLayout listItem;
            TextView label;
            LinearLayout.LayoutParams layoutParams;
            int maxPopupListItemWidth = 0;
            int widthMeasureSpec, heightMeasureSpec, measuredItemWidth;
            int popupListHeight = 0;
            int listItemHeight = Utils.dpToPixels(56, getContext());

            // Popup rows start at the first index not shown in the bar.
            for (i = mNumVisibleItems - 1; i < numItems; i++) {
                adapter.getItem(item, i);
                tag = new DrawingToolbarItemTag();
                tag.id = item.id;
                tag.isVisible = false;
                // Popup items have no bar icon, so they report the toolbar's right edge plus its
                // right padding.
                tag.iconCenterX = getRight() + getPaddingRight();
                icon = createIconView();
                icon.setImageDrawable(item.icon);
                icon.setContentDescription(item.title);
                listItem = new LinearLayout(getContext());
                listItem.setOrientation(LinearLayout.HORIZONTAL);
                listItem.setOnClickListener(mOnClickListener);
                listItem.setTag(tag);
                listItem.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, listItemHeight));
                if (mItemsBackgroundAdapter != null) {
                    // In the popup, first and last refer to list positions, not bar slots.
                    Utils.setBackground(listItem, mItemsBackgroundAdapter.getItemBackground(true, i == mNumVisibleItems - 1, i == numItems - 1));
                }
                layoutParams = new LinearLayout.LayoutParams(Utils.dpToPixels(56, getContext()), LinearLayout.LayoutParams.MATCH_PARENT);
                layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                listItem.addView(icon, layoutParams);

                label = new TextView(getContext());
                label.setText(item.title);
                label.setTextSize(16);
                label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                label.setMaxLines(1);
                label.setSingleLine(true);
                label.setEllipsize(TextUtils.TruncateAt.END);
                label.setTextColor(0xFF626262);
                label.setPadding(Utils.dpToPixels(10, getContext()), 0, Utils.dpToPixels(17, getContext()), 0);
                // The label is measured with unbounded width to get its natural width. A row needs
                // 56dp for the icon plus that width; for example 112px plus a 120px label gives
                // 232px.
                widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(Utils.dpToPixels(56, getContext()), View.MeasureSpec.EXACTLY);
                label.measure(widthMeasureSpec, heightMeasureSpec);
                measuredItemWidth = Utils.dpToPixels(56, getContext()) + label.getMeasuredWidth();
                maxPopupListItemWidth = Math.max(maxPopupListItemWidth, measuredItemWidth);
                layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                listItem.addView(label, layoutParams);
                popupList.addView(listItem);
                // Heights add up uncapped here; mPopupMenuMaxHeight caps them below and the
                // ScrollView scrolls the rest.
                popupListHeight += listItemHeight;
            }

            popupScrollView.addView(popupList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            popupScrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            Drawable popupBackground = adapter.getPopupMenuBackground();
            Rect popupBackgroundPadding = new Rect();
            // The background's padding is added around the content, so the content area keeps its
            // computed size inside the drawable's insets.
            popupBackground.getPadding(popupBackgroundPadding);
            // Content width is at least 200dp and at least the widest row, capped by the maximum.
            // At density 2, a 288px widest row, 400px for 200dp and a max of 500 give 400.
            int popupMenuContentWidth = Math.min(mPopupMenuMaxWidth, Math.max(maxPopupListItemWidth, Utils.dpToPixels(200, getContext())));
            int popupMenuContentHeight = Math.min(mPopupMenuMaxHeight, popupListHeight);
            mPopupMenu = new PopupWindow(popupScrollView, popupBackgroundPadding.left + popupMenuContentWidth + popupBackgroundPadding.right,
                    popupBackgroundPadding.top + popupMenuContentHeight + popupBackgroundPadding.bottom, true);
            // Focusable and outside-touchable with a background drawable set, so a touch outside
            // closes the window.
            mPopupMenu.setFocusable(true);
            mPopupMenu.setOutsideTouchable(true);
            mPopupMenu.setBackgroundDrawable(popupBackground);
            mPopupMenu.setAnimationStyle(R.style.drawToolbarDialogAnimation);
            mPopupMenu.setClippingEnabled(true);
        } else {
            // Without overflow no options icon was added, so there is no popup to show.
            mPopupMenu = null;
        }
    }

    private ImageView createIconView() {
        ImageView icon = new ImageView(getContext());
        icon.setScaleType(ImageView.ScaleType.CENTER);
        return icon;
    }

    private int getItemWidth() {
        // Rounds the padded width per slot to the nearest pixel; for example 1000 over 3 slots
        // gives 333.
        return (int) ((getWidth() - getPaddingLeft() - getPaddingRight()) / (float) mNumVisibleItems + 0.5f);
    }

    @Override
    public void draw(Canvas canvas) {
        // Dividers are drawn after super.draw so they lie over the children.
        super.draw(canvas);

        if (mNumVisibleItems > 1) {
            int i;
            int heightNoPadding = getHeight() - getPaddingTop() - getPaddingBottom();
            float itemWidth = getItemWidth();
            // n slots need n-1 dividers. Each one is centered on a slot boundary, stepping one
            // rounded item width from the left padding, so boundaries are 333 and 666 for the
            // 1000/3 case.
            int numDividers = mNumVisibleItems - 1;
            float currentDividerOffsetLeft = getPaddingLeft();
            // Dividers are 24dp tall and centered in the padded height, whatever the view height.
            mServiceRect.top = (getPaddingTop() + heightNoPadding / 2f) - mItemDividerHeight / 2;
            mServiceRect.bottom = (getPaddingTop() + heightNoPadding / 2f) + mItemDividerHeight / 2;
            float halfOfDividerWidth = mItemDividerWidth / 2;
            for (i = 1; i <= numDividers; i++) {
                currentDividerOffsetLeft += itemWidth;
                mServiceRect.left = currentDividerOffsetLeft - halfOfDividerWidth;
                mServiceRect.right = mServiceRect.left + mItemDividerWidth;
                canvas.drawRect(mServiceRect, mPaint);
            }
        }
    }

    /**
     * Filled in place by the adapter's getItem.
     */
    protected static class DrawingToolbarItem {
        public String title;
        public Drawable icon;
        public int id;
    }

    /**
     * isVisible is true for bar icons and reaches the listener as isInBarRegion.
     */
    private static class DrawingToolbarItemTag {
        public int id;
        public boolean isVisible;
        public int iconCenterX;
    }

    public interface OnItemSelectedListener {
        /**
         * iconCenterX is the center of the item's slot, or the right edge for popup items.
         */
        void onItemSelected(int id, boolean isInBarRegion, int iconCenterX);
    }

    public interface IDrawingToolbarAdapter {
        int getNumItems();

        /**
         * Writes into the given object instead of returning a new one.
         */
        void getItem(DrawingToolbarItem item, int index);

        /**
         * Only called when a popup is built; the popup's size includes this drawable's padding.
         */
        Drawable getPopupMenuBackground();
    }

    protected interface IDrawingToolbarItemsBackgroundAdapter {
        /**
         * first and last mark position within the bar or popup, as chosen by inPopupMenu.
         */
        Drawable getItemBackground(boolean inPopupMenu, boolean first, boolean last);
    }
}
