/*
 * Builds the drawing screen's overlay: a strip holding three rounded buttons (menu, undo, redo)
 * and a drawing toolbar, both stacked in this frame. On every measure pass it first picks one of
 * three placement styles from the available width and a tablet check. It then rewrites the layout
 * params of the buttons, the strip and the toolbar for that style, and passes popup limits to the
 * toolbar. It also fills a shared rect with the toolbar's visible area, excluding shadow. Only
 * after that does the normal frame measurement run, so the getters for style and bounds reflect
 * the most recent measure.
 */
package com.valvofen.paint.drawingui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valvofen.paint.utils.Utils;
import com.ralrevex.fingerpaintfree.R;

public class UILayer extends FrameLayout {

    /**
     * These values are also passed to UIConstants, to look up dimensions, and to the items
     * background adapter.
     */
    public static final int STYLE_PHONE = 0;
    public static final int STYLE_TABLET_PORTRAIT = 1;
    public static final int STYLE_TABLET_LANDSCAPE = 2;

    private ImageView mButtonMenu;
    private ImageView mButtonUndo;
    private ImageView mButtonRedo;
    private int mButtonWidth;
    private int mButtonHeight;
    private FrameLayout mButtonsParent;
    private DrawingToolbar mDrawingToolbar;
    /**
     * A single instance is rewritten in place on each measure and returned directly by its getter,
     * so holders of it see later updates.
     */
    private Rect mToolbarBoundsWithoutShadow = new Rect();
    /**
     * Stays phone until the first measure computes a style.
     */
    private int mLayoutPlacementStyle = STYLE_PHONE;
    private Context mContext;
    private DrawingToolbarItemsBackgroundAdapter mItemsBackgroundAdapter;
    private int mUIElementShadowSize;
    private int mUIElementMargin;

    public UILayer(Context context) {
        super(context);
        init(context);
    }

    public UILayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UILayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * All dp sizes are converted to pixels once here. The buttons strip is added before the
     * toolbar, so the toolbar is drawn above it where they overlap.
     */
    private void init(Context context) {
        mContext = context;
        mUIElementShadowSize = Utils.dpToPixels(UIConstants.UI_ELEMENT_SHADOW_SIZE_DP, context);
        mUIElementMargin = Utils.dpToPixels(UIConstants.UI_ELEMENT_MARGIN_DP, context);
        mButtonWidth = Utils.dpToPixels(UIConstants.BUTTON_WIDTH_DP, context);
        mButtonHeight = Utils.dpToPixels(UIConstants.BUTTON_HEIGHT_DP, context);

        mButtonsParent = new FrameLayout(context);
        mButtonsParent.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT,
                Utils.dpToPixels(78.0F, context)));
        addView(mButtonsParent);

        mDrawingToolbar = new DrawingToolbar(context);
        mDrawingToolbar.setLayoutParams(new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(mDrawingToolbar);
        // The button sizes and the strip must already exist at this point, because createButton
        // reads the sizes and adds each button to the strip. Undo and redo start hidden.
        mButtonMenu = createButton(R.drawable.ic_fullscreen, VISIBLE);
        mButtonUndo = createButton(R.drawable.ic_undo, GONE);
        mButtonRedo = createButton(R.drawable.ic_redo, GONE);

        // The adapter only gets its placement style later, at the end of each measure pass.
        mItemsBackgroundAdapter = new DrawingToolbarItemsBackgroundAdapter(context);
        mDrawingToolbar.setItemsBackgroundAdapter(mItemsBackgroundAdapter);
    }

    /**
     * Each button's box is padded by the shadow on every side. For example, a 48 px button with a
     * 4 px shadow gets a 56 px box.
     */
    private ImageView createButton(int imageRes, int visibility) {
        ImageView button = new ImageView(mContext);
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setBackgroundResource(R.drawable.rounded_background);
        button.setImageResource(imageRes);
        button.setVisibility(visibility);
        int width = mButtonWidth + mUIElementShadowSize * 2;
        int height = mButtonHeight + mUIElementShadowSize * 2;
        button.setLayoutParams(new LayoutParams(width, height));
        mButtonsParent.addView(button);
        return button;
    }

    public int getLayoutPlacementStyle() {
        return mLayoutPlacementStyle;
    }

    /**
     * Holds meaningful values only after onMeasure has run at least once.
     */
    public Rect getToolbarBoundsWithoutShadow() {
        return mToolbarBoundsWithoutShadow;
    }

    public DrawingToolbar getDrawingToolbar() {
        return mDrawingToolbar;
    }

    public ImageView getMenuButton() {
        return mButtonMenu;
    }

    public ImageView getUndoButton() {
        return mButtonUndo;
    }

    public ImageView getRedoButton() {
        return mButtonRedo;
    }

    public FrameLayout getButtonsParent() {
        return mButtonsParent;
    }

    @SuppressLint("RtlHardcoded")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the sizes of the specs are used, not their modes. The toolbar is sized for a fixed
        // count of seven items.
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        int numToolbarItems = 7;

        // Must run first, because the toolbar height and item width below depend on the chosen
        // style.
        computeLayoutPlacementStyle(maxWidth, maxHeight);

        int toolbarHeightNoShadow = Utils.dpToPixels(
                UIConstants.getToolbarHeightDp(mLayoutPlacementStyle), mContext);
        int toolbarItemWidth = Utils.dpToPixels(
                UIConstants.getToolbarItemWidthDp(mLayoutPlacementStyle), mContext);

        FrameLayout.LayoutParams menuButtonParams =
                (FrameLayout.LayoutParams) mButtonMenu.getLayoutParams();
        FrameLayout.LayoutParams undoButtonParams =
                (FrameLayout.LayoutParams) mButtonUndo.getLayoutParams();
        FrameLayout.LayoutParams redoButtonParams =
                (FrameLayout.LayoutParams) mButtonRedo.getLayoutParams();
        FrameLayout.LayoutParams buttonsParentParams =
                (FrameLayout.LayoutParams) mButtonsParent.getLayoutParams();

        // In tablet landscape all three buttons sit along the top right. The menu button is at the
        // corner, to the right of the toolbar.
        if (mLayoutPlacementStyle == STYLE_TABLET_LANDSCAPE) {
            menuButtonParams.gravity = Gravity.TOP | Gravity.RIGHT;
            menuButtonParams.topMargin = mUIElementMargin + mUIElementShadowSize;
            menuButtonParams.rightMargin = mUIElementMargin + mUIElementShadowSize;

            redoButtonParams.gravity = Gravity.TOP | Gravity.RIGHT;
            redoButtonParams.topMargin = mUIElementMargin + mUIElementShadowSize;
            // Adds up the toolbar's right margin (button + 2 margins + 3 shadows) and its width (7
            // items + 2 shadows), plus one more margin. This puts redo's box one margin left of
            // the toolbar's outer left edge.
            redoButtonParams.rightMargin = toolbarItemWidth * numToolbarItems
                    + mUIElementShadowSize * 5 + mUIElementMargin * 3 + mButtonWidth;

            undoButtonParams.gravity = Gravity.TOP | Gravity.RIGHT;
            undoButtonParams.topMargin = mUIElementMargin + mUIElementShadowSize;
            // Undo goes one redo box (button + 2 shadows) plus one margin further left than redo.
            undoButtonParams.rightMargin = redoButtonParams.rightMargin + mButtonWidth
                    + mUIElementShadowSize * 2 + mUIElementMargin;
            buttonsParentParams.gravity = Gravity.TOP;
        } else {
            // Phone and tablet portrait put the buttons along the bottom, with menu at the right
            // and undo and redo at the left.
            menuButtonParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            menuButtonParams.bottomMargin = mUIElementMargin + mUIElementShadowSize;
            menuButtonParams.rightMargin = mUIElementMargin + mUIElementShadowSize;

            undoButtonParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
            undoButtonParams.bottomMargin = mUIElementMargin + mUIElementShadowSize;
            undoButtonParams.leftMargin = mUIElementMargin + mUIElementShadowSize;

            redoButtonParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
            redoButtonParams.bottomMargin = mUIElementMargin + mUIElementShadowSize;
            // Equals undo's left margin (margin + shadow), plus undo's box width (button + 2
            // shadows), plus one margin, so redo sits just right of undo.
            redoButtonParams.leftMargin = mUIElementMargin * 2 + mUIElementShadowSize * 3
                    + mButtonWidth;

            buttonsParentParams.gravity = Gravity.BOTTOM;
        }

        FrameLayout.LayoutParams toolbarParams =
                (FrameLayout.LayoutParams) mDrawingToolbar.getLayoutParams();
        // Layout params persist across measures, and only the landscape case sets these margins.
        // Resetting them keeps a stale offset from surviving a style change.
        toolbarParams.topMargin = 0;
        toolbarParams.rightMargin = 0;
        switch (mLayoutPlacementStyle) {
            case STYLE_PHONE: {
                // Integer division caps the item count by what fits. For example, 300 px width
                // with 48 px items gives 6, and wide screens are capped at 7.
                int numItems = Math.min(maxWidth / toolbarItemWidth, numToolbarItems);
                toolbarParams.width = LayoutParams.MATCH_PARENT;
                toolbarParams.height = mUIElementShadowSize + toolbarHeightNoShadow;
                toolbarParams.gravity = Gravity.TOP;

                mDrawingToolbar.setNumVisibleItems(numItems);
                mDrawingToolbar.setBackgroundResource(R.drawable.draw_toolbar_background);
                // Leaves a margin plus two shadows of space on each side of the popup.
                mDrawingToolbar.setPopupMenuMaxWidth(maxWidth
                        - (mUIElementMargin * 2 + mUIElementShadowSize * 4));
                // Leaves room at the bottom for the button row, which is one button height plus
                // its shadows and margins.
                mDrawingToolbar.setPopupMenuMaxHeight(maxHeight - (mUIElementShadowSize * 4
                        + mUIElementMargin * 3 + mButtonHeight));
                mDrawingToolbar.setPopupMenuOffset(mUIElementMargin + mUIElementShadowSize,
                        mUIElementMargin + mUIElementShadowSize);

                // The visible area spans the full width and the toolbar's height without its
                // bottom shadow.
                mToolbarBoundsWithoutShadow.left = 0;
                mToolbarBoundsWithoutShadow.top = 0;
                mToolbarBoundsWithoutShadow.right = maxWidth;
                mToolbarBoundsWithoutShadow.bottom = toolbarParams.height - mUIElementShadowSize;
                break;
            }
            case STYLE_TABLET_PORTRAIT: {
                // In tablet portrait the toolbar is centered at the top with a fixed width of
                // seven items plus a shadow on each side.
                int toolbarWidth = numToolbarItems * toolbarItemWidth
                        + mUIElementShadowSize * 2;
                toolbarParams.width = toolbarWidth;
                toolbarParams.height = mUIElementShadowSize + toolbarHeightNoShadow;
                toolbarParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

                mToolbarBoundsWithoutShadow.top = 0;
                mToolbarBoundsWithoutShadow.bottom = toolbarParams.height - mUIElementShadowSize;
                // Tracing 800 px width, 80 px items and a 4 px shadow: the toolbar width is 568,
                // so left = 116 + 4 = 120 and right = 116 + 568 - 4 = 680, giving the 560 px of
                // items.
                mToolbarBoundsWithoutShadow.left = (maxWidth - toolbarWidth) / 2
                        + mUIElementShadowSize;
                mToolbarBoundsWithoutShadow.right = (maxWidth - toolbarWidth) / 2
                        + toolbarWidth - mUIElementShadowSize;

                mDrawingToolbar.setNumVisibleItems(numToolbarItems);
                mDrawingToolbar.setBackgroundResource(R.drawable.rounded_bottom_background);
                mDrawingToolbar.setPopupMenuMaxWidth(mToolbarBoundsWithoutShadow.width());
                mDrawingToolbar.setPopupMenuMaxHeight(maxHeight - (mUIElementShadowSize * 4
                        + mUIElementMargin * 3 + mButtonHeight));
                // The horizontal offset is the gap from the frame's right edge to the toolbar's
                // outer right edge. In the example above that is 800 - (680 + 4) = 116.
                mDrawingToolbar.setPopupMenuOffset(maxWidth
                        - (mToolbarBoundsWithoutShadow.right + mUIElementShadowSize),
                        mUIElementMargin + mUIElementShadowSize);
                break;
            }
            case STYLE_TABLET_LANDSCAPE:
                // In tablet landscape the toolbar is a floating box at the top right, to the left
                // of the menu button. Its margins leave room for that button's box plus two
                // margins.
                toolbarParams.topMargin = mUIElementMargin + mUIElementShadowSize;
                toolbarParams.rightMargin = mButtonWidth + mUIElementMargin * 2
                        + mUIElementShadowSize * 3;
                // The visible rect is found inward from the margins, one shadow further in. The
                // outer size is then derived back from the rect plus a shadow on each side.
                mToolbarBoundsWithoutShadow.top = toolbarParams.topMargin
                        + mUIElementShadowSize;
                mToolbarBoundsWithoutShadow.right = maxWidth - toolbarParams.rightMargin
                        - mUIElementShadowSize;
                mToolbarBoundsWithoutShadow.left = mToolbarBoundsWithoutShadow.right
                        - numToolbarItems * toolbarItemWidth;
                mToolbarBoundsWithoutShadow.bottom = mToolbarBoundsWithoutShadow.top
                        + toolbarHeightNoShadow;

                toolbarParams.width = mToolbarBoundsWithoutShadow.width()
                        + mUIElementShadowSize * 2;
                toolbarParams.height = mToolbarBoundsWithoutShadow.height()
                        + mUIElementShadowSize * 2;
                toolbarParams.gravity = Gravity.TOP | Gravity.RIGHT;

                mDrawingToolbar.setNumVisibleItems(numToolbarItems);
                mDrawingToolbar.setBackgroundResource(R.drawable.rounded_background);
                mDrawingToolbar.setPopupMenuMaxWidth(mToolbarBoundsWithoutShadow.width());
                // Leaves a margin plus two shadows at both the top and the bottom.
                mDrawingToolbar.setPopupMenuMaxHeight(maxHeight - (mUIElementShadowSize * 2
                        + mUIElementMargin) * 2);
                // The popup is offset by the same margins as the toolbar itself, so the two line
                // up at the top right.
                mDrawingToolbar.setPopupMenuOffset(toolbarParams.rightMargin,
                        toolbarParams.topMargin);
                break;
        }

        // Keeps the adapter's item backgrounds in step with the style just chosen.
        mItemsBackgroundAdapter.setLayoutPlacementStyle(mLayoutPlacementStyle);

        // Called last, so the children are measured with the layout params set above.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Tries the wider layouts first and falls back. Tablet landscape needs room for seven
     * landscape items, three buttons, ten shadows and five margins. Tablet portrait needs seven
     * portrait items, four shadows and two margins. Each test requires the tablet check to pass,
     * so non-tablets always get the phone style.
     */
    private void computeLayoutPlacementStyle(int maxWidth, int maxHeight) {
        int numToolbarItems = 7;
        boolean isTablet = Utils.isTablet(mContext);

        int toolbarItemWidth = Utils.dpToPixels(UIConstants.DT_ITEM_WIDTH_TABLET_LANDSCAPE_DP, mContext);
        int tabletLandWidth = numToolbarItems * toolbarItemWidth
                + mButtonWidth * 3
                + mUIElementShadowSize * 10
                + mUIElementMargin * 5;
        // The choice depends on width only, so a wide enough tablet in any orientation gets this
        // style.
        if (tabletLandWidth <= maxWidth && Utils.isTablet(mContext)) {
            mLayoutPlacementStyle = STYLE_TABLET_LANDSCAPE;
            return;
        }

        toolbarItemWidth = Utils.dpToPixels(UIConstants.DT_ITEM_WIDTH_TABLET_PORTRAIT_DP, mContext);
        int tabletPortWidth = numToolbarItems * toolbarItemWidth
                + mUIElementShadowSize * 4 + mUIElementMargin * 2;
        if (tabletPortWidth <= maxWidth && isTablet) {
            mLayoutPlacementStyle = STYLE_TABLET_PORTRAIT;
            return;
        }

        // Reached when the device is not a tablet or neither tablet layout fits the width.
        mLayoutPlacementStyle = STYLE_PHONE;
    }
}
