package com.valvofen.paint.dialogs;

import android.content.Context;
import android.graphics.Rect;

import com.valvofen.paint.appcomponents.DrawActivity;
import com.valvofen.paint.drawingui.UIConstants;
import com.valvofen.paint.drawingui.UIHelper;
import com.valvofen.paint.utils.Utils;
import com.valvofen.paint.views.DrawingView;

public class DialogUtils {

    public static int getDialogMaxContentWidth(Context context, UIHelper uiHelper) {
        final int margin = Utils.dpToPixels(4, context);
        final int shadow = Utils.dpToPixels(5, context);
        final Rect toolbarBounds = uiHelper.getToolbarBounds();

        // Style 0 subtracts four shadows and two margins. For example, a 1000 px toolbar at
        // density 2 gives 1000 - 40 - 16 = 944. Other styles use the full toolbar width.
        return uiHelper.getLayoutPlacementStyle() == 0 ? toolbarBounds.width() - shadow * 4 - margin * 2
                : toolbarBounds.width();
    }

    public static int getDialogMaxContentHeight(DrawActivity activity, int dialogStyle) {
        final UIHelper uiHelper = activity.getUIHelper();
        final DrawingView view = activity.getDrawingView();
        final int margin = Utils.dpToPixels(4, activity);
        final int shadow = Utils.dpToPixels(5, activity);
        // Bottom limit of the drawing view, less one margin and two shadows.
        final int bottom = view.getHeight() - margin - shadow * 2;

        int maxContentHeight;

        // Style 0 starts below a top margin that depends on the toolbar layout style. Other styles
        // subtract one more margin and two more shadows.
        if (dialogStyle == 0) {
            final int toolbarLayoutStyle = uiHelper.getLayoutPlacementStyle();
            final int dialogContentMarginTop = Utils.dpToPixels(
                    UIConstants.getDialogContentMarginTopDp(toolbarLayoutStyle), activity);

            maxContentHeight = bottom - dialogContentMarginTop;
        } else {
            maxContentHeight = bottom - margin - shadow * 2;
        }

        return maxContentHeight;
    }

    protected static int getDialogMaxDesiredContentHeight(DrawActivity activity, int dialogStyle) {
        int maxContentHeight = getDialogMaxContentHeight(activity, dialogStyle);

        // Leave room for the buttons row unless layout placement style is 2
        if (activity.getUIHelper().getLayoutPlacementStyle() != 2) {
            final int margin = Utils.dpToPixels(4, activity);
            final int shadow = Utils.dpToPixels(5, activity);
            final int buttonHeight = Utils.dpToPixels(48, activity);

            // Example at density 2: 96 + 20 + 8 = 124 px are removed for the buttons row.
            maxContentHeight = maxContentHeight - buttonHeight - shadow * 2 - margin;
        }

        return maxContentHeight;
    }
}
