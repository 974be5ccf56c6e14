package com.valvofen.paint.drawingui;

/**
 * Dimensions in dp. The UILayer layout placement styles select the phone, tablet portrait and tablet
 * landscape values.
 */
public class UIConstants
{
    public static final int BUTTON_WIDTH_DP                                 = 64;
    public static final int BUTTON_HEIGHT_DP                                = 48;
    public static final int UI_ELEMENT_MARGIN_DP                            = 4;
    public static final int UI_ELEMENT_SHADOW_SIZE_DP                       = 5;
    public static final int DIALOG_CONTENT_MARGIN_TOP_PHONE_DP              = 71;
    public static final int DIALOG_CONTENT_MARGIN_TOP_TABLET_PORTRAIT_DP    = 76;
    public static final int DIALOG_CONTENT_MARGIN_TOP_TABLET_LANDSCAPE_DP   = 82;
    public static final int DT_HEIGHT_PHONE_DP                              = 56;
    public static final int DT_HEIGHT_TABLET_PORTRAIT_DP                    = 56;
    public static final int DT_HEIGHT_TABLET_LANDSCAPE_DP                   = 48;
    public static final int DT_ITEM_WIDTH_PHONE_DP                          = 56;
    public static final int DT_ITEM_WIDTH_TABLET_PORTRAIT_DP                = 64;
    public static final int DT_ITEM_WIDTH_TABLET_LANDSCAPE_DP               = 64;

    /**
     * Unknown style values fall back to the phone height of 56dp. The landscape tablet toolbar
     * is the shorter one at 48dp.
     */
    public static final int getToolbarHeightDp(int layoutPlacementStyle)
    {
        int heightDp = DT_HEIGHT_PHONE_DP;
        switch(layoutPlacementStyle)
        {
            case UILayer.STYLE_PHONE:
                heightDp = DT_HEIGHT_PHONE_DP;
                break;
            case UILayer.STYLE_TABLET_PORTRAIT:
                heightDp = DT_HEIGHT_TABLET_PORTRAIT_DP;
                break;
            case UILayer.STYLE_TABLET_LANDSCAPE:
                heightDp = DT_HEIGHT_TABLET_LANDSCAPE_DP;
                break;
        }

        return heightDp;
    }

    /**
     * Unknown style values fall back to the phone width of 56dp. Both tablet styles use 64dp.
     */
    public static final int getToolbarItemWidthDp(int layoutPlacementStyle)
    {
        int widthDp = DT_ITEM_WIDTH_PHONE_DP;
        switch(layoutPlacementStyle)
        {
            case UILayer.STYLE_PHONE:
                widthDp = DT_ITEM_WIDTH_PHONE_DP;
                break;
            case UILayer.STYLE_TABLET_PORTRAIT:
                widthDp = DT_ITEM_WIDTH_TABLET_PORTRAIT_DP;
                break;
            case UILayer.STYLE_TABLET_LANDSCAPE:
                widthDp = DT_ITEM_WIDTH_TABLET_LANDSCAPE_DP;
                break;
        }

        return widthDp;
    }

    /**
     * Unknown style values fall back to 71dp. The margin grows from 71dp to 76dp to 82dp
     * across the phone, tablet portrait and tablet landscape styles.
     */
    public static final int getDialogContentMarginTopDp(int layoutPlacementStyle)
    {
        int marginTopDp = DIALOG_CONTENT_MARGIN_TOP_PHONE_DP;
        switch(layoutPlacementStyle)
        {
            case UILayer.STYLE_PHONE:
                marginTopDp = DIALOG_CONTENT_MARGIN_TOP_PHONE_DP;
                break;
            case UILayer.STYLE_TABLET_PORTRAIT:
                marginTopDp = DIALOG_CONTENT_MARGIN_TOP_TABLET_PORTRAIT_DP;
                break;
            case UILayer.STYLE_TABLET_LANDSCAPE:
                marginTopDp = DIALOG_CONTENT_MARGIN_TOP_TABLET_LANDSCAPE_DP;
                break;
        }

        return marginTopDp;
    }
}
