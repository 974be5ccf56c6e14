package com.valvofen.paint.dialogs;

import android.content.Context;
import android.graphics.Rect;

import com.valvofen.paint.appcomponents.DrawActivity;
import com.valvofen.paint.drawingui.UIConstants;
import com.valvofen.paint.drawingui.UIHelper;
import com.valvofen.paint.drawingui.UILayer;
import com.valvofen.paint.utils.Utils;
import com.valvofen.paint.views.DrawingView;

public class DialogUtils {

    public static int getDialogMaxContentWidth(Context context, UIHelper uiHelper) {
        final int margin = Utils.dpToPixels(UIConstants.UI_ELEMENT_MARGIN_DP, context);
        final int shadow = Utils.dpToPixels(UIConstants.UI_ELEMENT_SHADOW_SIZE_DP, context);
        final Rect toolbarBounds = uiHelper.getToolbarBounds();

        // The phone style subtracts four shadows and two margins. For example, a 1000 px toolbar at
        // density 2 gives 1000 - 40 - 16 = 944. Other styles use the full toolbar width.
        return uiHelper.getLayoutPlacementStyle() == UILayer.STYLE_PHONE ? toolbarBounds.width() - shadow * 4 - margin * 2
                : toolbarBounds.width();
    }

    public static int getDialogMaxContentHeight(DrawActivity activity, int dialogStyle) {
        final UIHelper uiHelper = activity.getUIHelper();
        final DrawingView view = activity.getDrawingView();
        final int margin = Utils.dpToPixels(UIConstants.UI_ELEMENT_MARGIN_DP, activity);
        final int shadow = Utils.dpToPixels(UIConstants.UI_ELEMENT_SHADOW_SIZE_DP, activity);
        // Bottom limit of the drawing view, less one margin and two shadows.
        final int bottom = view.getHeight() - margin - shadow * 2;

        int maxContentHeight;

        // WITH_POINTER starts below a top margin that depends on the toolbar layout style. Other styles
        // subtract one more margin and two more shadows.
        if (dialogStyle == AbstractDialog.DialogStyle.WITH_POINTER) {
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

        // Leave room for the buttons row unless layout placement style is tablet landscape
        if (activity.getUIHelper().getLayoutPlacementStyle() != UILayer.STYLE_TABLET_LANDSCAPE) {
            final int margin = Utils.dpToPixels(UIConstants.UI_ELEMENT_MARGIN_DP, activity);
            final int shadow = Utils.dpToPixels(UIConstants.UI_ELEMENT_SHADOW_SIZE_DP, activity);
            final int buttonHeight = Utils.dpToPixels(UIConstants.BUTTON_HEIGHT_DP, activity);

            // Example at density 2: 96 + 20 + 8 = 124 px are removed for the buttons row.
            maxContentHeight = maxContentHeight - buttonHeight - shadow * 2 - margin;
        }

        return maxContentHeight;
    }
}
