/*
 * Hosts the drawing toolbar and a full-width strip holding the menu, undo and redo buttons, and
 * repositions them on every measure pass. computeLayoutPlacement picks one of three placement
 * styles from the measured width and the orientation. onMeasure then rewrites the children's
 * layout params, the toolbar's item count, background and popup limits, and the shared toolbar
 * bounds, and only then lets FrameLayout measure. Style 0 stretches the toolbar across the top and
 * puts the buttons at the bottom, style 1 centers a six-item toolbar at the top, and style 2 puts
 * the toolbar and buttons in one row at the top right. The toolbar's item adapter is also told the
 * chosen style.
 */
package com.valvofen.paint.drawing.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valvofen.paint.drawing.ui.adapters.ToolbarItemsAdapter;
import com.valvofen.paint.utils.DensityUtils;
import com.ralrevex.fingerpaintfree.R;

public class UILayer extends FrameLayout {

	private DrawingToolbar drawingToolbar;
	private ImageView undoButton;
	private ImageView redoButton;
	private ImageView menuButton;
	private FrameLayout buttonsParent;
	private ScalePopup scalePopup;
	private Context context;
	/**
	 * Starts at 0 and is recomputed at the start of each onMeasure, so the getter returns the
	 * value from the latest pass.
	 */
	private int layoutPlacementStyle = 0;
	/**
	 * A single Rect is reused across passes; the getter hands out this same object, and each later
	 * measure pass overwrites it in place.
	 */
	private Rect toolbarBounds = new Rect();
	private ToolbarItemsAdapter toolbarAdapter;
	private LayoutSpec layoutSpec;

	public UILayer(Context context) {
		super(context);
		initViews(context);
	}

	public UILayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public UILayer(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context);
	}

	/**
	 * Sizes each button as its content plus a shadow on both sides; for example, a 48 px button
	 * with a 4 px shadow gets 56 px. The button is added to buttonsParent, so layoutSpec and
	 * buttonsParent must both exist before this is called.
	 */
	private ImageView createButton(int layoutVisibility) {
		ImageView button = new ImageView(context);
		button.setScaleType(ImageView.ScaleType.CENTER);
		button.setBackgroundResource(R.drawable.rounded_background);
		button.setVisibility(layoutVisibility);
		LayoutParams layoutParams = new LayoutParams(
				layoutSpec.buttonWidth +
						layoutSpec.shadowSize * 2,
				layoutSpec.buttonHeight +
						layoutSpec.shadowSize * 2);
		button.setLayoutParams(layoutParams);
		buttonsParent.addView(button);
		return button;
	}

	/**
	 * Portrait always gets style 0. In landscape, style 2 needs room for six style-2 items, three
	 * buttons, ten shadows and five margins; with 48 px items and buttons, a 4 px shadow and an 8
	 * px margin that is 288 + 144 + 40 + 40 = 512 px. If that does not fit, style 1 needs six
	 * style-1 items, four shadows and two margins.
	 */
	private void computeLayoutPlacement(int availableWidth, int availableHeight) {
		boolean isLandscape = DensityUtils.isLandscape(context);
		int preferredWidthForTopLayout = layoutSpec.getItemWidth(2) * 6 +
				layoutSpec.buttonWidth * 3 + layoutSpec.shadowSize * 10 + layoutSpec.margin * 5;
		/**
		 * The widest placement that still fits into the available width is chosen.
		 */
		if (preferredWidthForTopLayout <= availableWidth && DensityUtils.isLandscape(context)) {
			layoutPlacementStyle = 2;
		}
		else if (6 * layoutSpec.getItemWidth(1) + layoutSpec.shadowSize * 4 + layoutSpec.margin * 2 <= availableWidth
				&& isLandscape) {
			layoutPlacementStyle = 1;
		} else {
			layoutPlacementStyle = 0;
		}
	}

	/**
	 * Child order matters here. buttonsParent is added before the toolbar, so FrameLayout draws
	 * the toolbar above the strip where they overlap. The buttons are created only after
	 * layoutSpec and buttonsParent exist. The menu button starts visible, while undo and redo
	 * start gone.
	 */
	private void initViews(Context context) {
		this.context = context;
		layoutSpec = LayoutSpec.from(context);
		buttonsParent = new FrameLayout(context);
		LayoutParams buttonsLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				DensityUtils.dpToPx(78f, context));
		buttonsParent.setLayoutParams(buttonsLayoutParams);
		addView(buttonsParent);
		drawingToolbar = new DrawingToolbar(context);
		LayoutParams toolbarLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		drawingToolbar.setLayoutParams(toolbarLayoutParams);
		addView(drawingToolbar);
		menuButton = createButton(VISIBLE);
		undoButton = createButton(GONE);
		redoButton = createButton(GONE);
		toolbarAdapter = new ToolbarItemsAdapter(context);
		drawingToolbar.setItemsBackgroundAdapter(toolbarAdapter);
		scalePopup = new ScalePopup(context);
	}

	public FrameLayout getButtonsParent() {
		return buttonsParent;
	}

	public DrawingToolbar getDrawingToolbar() {
		return drawingToolbar;
	}

	public int getLayoutPlacementStyle() {
		return layoutPlacementStyle;
	}

	public ImageView getMenuButton() {
		return menuButton;
	}

	public ImageView getRedoButton() {
		return redoButton;
	}

	public ScalePopup getScalePopup() {
		return scalePopup;
	}

	public Rect getToolbarBoundsWithoutShadow() {
		return toolbarBounds;
	}

	public ImageView getUndoButton() {
		return undoButton;
	}

	@Override
	@SuppressLint("RtlHardcoded")
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		computeLayoutPlacement(width, height);
		int desiredCompositionHeight = layoutSpec.getToolbarHeight(
				layoutPlacementStyle);
		int desiredItemWidth = layoutSpec.getItemWidth(
				layoutPlacementStyle);
		LayoutParams menuButtonLayoutParams =
				(LayoutParams) menuButton.getLayoutParams();
		LayoutParams undoButtonLayoutParams =
				(LayoutParams) undoButton.getLayoutParams();
		LayoutParams redoButtonLayoutParams =
				(LayoutParams) redoButton.getLayoutParams();
		LayoutParams buttonsParentLayoutParams = (LayoutParams) buttonsParent.getLayoutParams();
		if (layoutPlacementStyle == 2) {
			/**
			 * We place the menuButton to the right edge of the screen with some margins
			 */
			menuButtonLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
			menuButtonLayoutParams.topMargin = layoutSpec.margin + layoutSpec.shadowSize;
			menuButtonLayoutParams.rightMargin = layoutSpec.margin + layoutSpec.shadowSize;
			/**
			 * We place the redoButton to the left of the menuButton
			 */
			redoButtonLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
			redoButtonLayoutParams.topMargin = layoutSpec.margin + layoutSpec.shadowSize;
			// The toolbar's outer left edge lies 6 items + 5 shadows + 2 margins + one button
			// width from the right edge, and this adds one more margin, so redo sits one margin to
			// the left of the toolbar.
			redoButtonLayoutParams.rightMargin =
					desiredItemWidth * 6 + layoutSpec.shadowSize * 5 + layoutSpec.margin * 3 + layoutSpec.buttonWidth;
			/**
			 * We place the undoButton to the left of the redoButton
			 */
			undoButtonLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
			undoButtonLayoutParams.topMargin = layoutSpec.margin + layoutSpec.shadowSize;
			// Undo sits further left of redo by one button width, its two shadows and one margin.
			undoButtonLayoutParams.rightMargin =
					redoButtonLayoutParams.rightMargin + layoutSpec.buttonWidth + layoutSpec.shadowSize * 2 + layoutSpec.margin;
			buttonsParentLayoutParams.gravity = Gravity.TOP;
		} else {
			/**
			 * We place the menuButton to the bottom right edge of the screen with some margins
			 */
			menuButtonLayoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			menuButtonLayoutParams.bottomMargin = layoutSpec.margin + layoutSpec.shadowSize;
			menuButtonLayoutParams.rightMargin = layoutSpec.margin + layoutSpec.shadowSize;
			/**
			 * We place the undoButton to the bottom left edge of the screen with some margins
			 */
			undoButtonLayoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
			undoButtonLayoutParams.bottomMargin = layoutSpec.margin + layoutSpec.shadowSize;
			undoButtonLayoutParams.leftMargin = layoutSpec.margin + layoutSpec.shadowSize;
			/**
			 * We place the redoButton to the right of the undoButton
			 */
			redoButtonLayoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
			redoButtonLayoutParams.bottomMargin = layoutSpec.margin + layoutSpec.shadowSize;
			// Undo takes up a margin plus a shadow and then its own width with two shadows, so
			// redo starts one margin after it: 2 margins + 3 shadows + one button width.
			redoButtonLayoutParams.leftMargin =
					layoutSpec.margin * 2 + layoutSpec.shadowSize * 3 + layoutSpec.buttonWidth;
			buttonsParentLayoutParams.gravity = Gravity.BOTTOM;
		}
		LayoutParams toolbarLayoutParams =
				(LayoutParams) drawingToolbar.getLayoutParams();
		// These margins are cleared on every pass because style 2 sets them and the params object
		// persists; without the reset, a later switch to style 0 or 1 would keep them.
		toolbarLayoutParams.topMargin = 0;
		toolbarLayoutParams.rightMargin = 0;
		switch (layoutPlacementStyle) {
			case 0: {
				/**
				 * The toolbar spans the whole width at the top of the screen.
				 */
				int numVisibleItems = Math.min(width / desiredItemWidth, 6);
				toolbarLayoutParams.width = LayoutParams.MATCH_PARENT;
				toolbarLayoutParams.height = layoutSpec.shadowSize + desiredCompositionHeight;
				toolbarLayoutParams.gravity = Gravity.TOP;
				drawingToolbar.setNumVisibleItems(numVisibleItems);
				drawingToolbar.setBackgroundResource(R.drawable.draw_toolbar_background);
				// The popup width leaves a margin and two shadows on each side, and its height
				// reserves room for a button row.
				drawingToolbar.setPopupMenuMaxWidth(width -
						(layoutSpec.margin * 2 + layoutSpec.shadowSize * 4));
				drawingToolbar.setPopupMenuMaxHeight(height -
						(layoutSpec.shadowSize * 4 + layoutSpec.margin * 3 + layoutSpec.buttonHeight));
				drawingToolbar.setPopupMenuMargins(layoutSpec.margin + layoutSpec.shadowSize,
						layoutSpec.margin + layoutSpec.shadowSize);
				toolbarBounds.left = 0;
				toolbarBounds.top = 0;
				toolbarBounds.right = width;
				// The bounds cover the toolbar without its bottom shadow.
				toolbarBounds.bottom = toolbarLayoutParams.height - layoutSpec.shadowSize;
				break;
			}
			case 1: {
				/**
				 * Six items, centered horizontally at the top of the screen.
				 */
				int toolbarWidth = 6 * desiredItemWidth + layoutSpec.shadowSize * 2;
				toolbarLayoutParams.width = toolbarWidth;
				toolbarLayoutParams.height = layoutSpec.shadowSize + desiredCompositionHeight;
				toolbarLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
				toolbarBounds.top = 0;
				toolbarBounds.bottom = toolbarLayoutParams.height - layoutSpec.shadowSize;
				// The toolbar is centered, so its content starts half the free width plus one
				// shadow from the left. For example, with an 800 px width, 64 px items and a 4 px
				// shadow, the toolbar is 392 px, left is 208, right is 592, and the content width
				// is 384, which is six items.
				toolbarBounds.left = (width - toolbarWidth) / 2 + layoutSpec.shadowSize;
				toolbarBounds.right = toolbarWidth + (width - toolbarWidth) / 2 - layoutSpec.shadowSize;
				drawingToolbar.setNumVisibleItems(6);
				drawingToolbar.setBackgroundResource(
						R.drawable.rounded_bottom_background);
				drawingToolbar.setPopupMenuMaxWidth(
						toolbarBounds.width());
				drawingToolbar.setPopupMenuMaxHeight(height -
						(layoutSpec.shadowSize * 4 + layoutSpec.margin * 3 +
								layoutSpec.buttonHeight));
				// Lines the popup's right margin up with the toolbar's outer right edge; in the
				// example above that is 800 − (592 + 4) = 204.
				drawingToolbar.setPopupMenuMargins(width - (toolbarBounds.right + layoutSpec.shadowSize),
						layoutSpec.margin + layoutSpec.shadowSize);
				break;
			}
			case 2:
				/**
				 * In this placement we leave room for the menu button to the right.
				 */
				toolbarLayoutParams.topMargin = layoutSpec.margin + layoutSpec.shadowSize;
				toolbarLayoutParams.rightMargin =
						layoutSpec.buttonWidth + layoutSpec.margin * 2 + layoutSpec.shadowSize * 3;
				// In this style the bounds are derived from the margins first, and the layout size
				// is then taken from the bounds plus one shadow on each side.
				toolbarBounds.top = toolbarLayoutParams.topMargin + layoutSpec.shadowSize;
				toolbarBounds.right = width - toolbarLayoutParams.rightMargin -
						layoutSpec.shadowSize;
				toolbarBounds.left = toolbarBounds.right - 6 * desiredItemWidth;
				toolbarBounds.bottom = toolbarBounds.top + desiredCompositionHeight;
				toolbarLayoutParams.width = toolbarBounds.width() + layoutSpec.shadowSize * 2;
				toolbarLayoutParams.height = toolbarBounds.height() + layoutSpec.shadowSize * 2;
				toolbarLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
				drawingToolbar.setNumVisibleItems(6);
				drawingToolbar.setBackgroundResource(R.drawable.rounded_background);
				drawingToolbar.setPopupMenuMaxWidth(toolbarBounds.width());
				// The vertical popup room subtracts one margin and two shadows at both the top and
				// the bottom.
				drawingToolbar.setPopupMenuMaxHeight(height -
						(layoutSpec.shadowSize * 2 + layoutSpec.margin) * 2);
				drawingToolbar.setPopupMenuMargins(toolbarLayoutParams.rightMargin,
						toolbarLayoutParams.topMargin);
				break;
			default:
				break;
		}
		// The adapter is told the chosen style on every pass.
		toolbarAdapter.setLayoutPlacementStyle(layoutPlacementStyle);
		// Runs after all params have been rewritten, so FrameLayout measures the children with
		// this pass's placement.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
