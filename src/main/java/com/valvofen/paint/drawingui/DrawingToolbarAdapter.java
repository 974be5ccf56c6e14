/*
 * Supplies the drawing toolbar with its items: three leading entries (canvas color, paint color,
 * drawing tool) whose drawables are held in fields and changed in place, then six fixed entries
 * read from the ITEMS table. The toolbar takes its count from getNumItems and fills a caller-owned
 * item object per index through getItem. getItem returns the same three drawable instances every
 * time, so setCanvasIconColor, setPaintIconColor and resetDrawingToolIcon change what every holder
 * of those items draws.
 */
package com.valvofen.paint.drawingui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.valvofen.paint.dialogs.DrawingToolDialog;
import com.valvofen.paint.drawables.ColorCircleDrawable;
import com.valvofen.paint.utils.Utils;
import com.ralrevex.fingerpaintfree.R;

public class DrawingToolbarAdapter implements DrawingToolbar.IDrawingToolbarAdapter
{
    /**
     * Each ID names an item regardless of its position; getItem writes it into item.id.
     */
    public static final int ID_CANVAS_COLOR           = 0;
    public static final int ID_PAINT_COLOR            = 1;
    public static final int ID_DRAWING_TOOL           = 2;
    public static final int ID_EFFECTS                = 3;
    public static final int ID_SYMMETRY               = 4;
    public static final int ID_ADD_IMAGE              = 5;
    public static final int ID_SHARE                  = 6;
    public static final int ID_SAVE                   = 7;
    public static final int ID_DELETE                 = 8;

    private Context mContext;

    private ColorCircleDrawable mCanvasIcon, mPaintIcon;
    private Drawable mEraserIcon;
    private Drawable mPencilIcon;
    private LayerDrawable mDrawingToolIcon;

    public static final int DESIRED_TOOLBAR_NUM_VISIBLE_ITEMS = 6;

    /**
     * Each row is {icon drawable, title string, item id}, and row i serves toolbar index i + 3
     * because indices 0 to 2 are the fixed-field items; for example, index 3 maps to ITEMS[0], the
     * effects entry.
     */
    private static final int[][] ITEMS = 
        {
            {R.drawable.ic_effects,      R.string.effects,  ID_EFFECTS},
            {R.drawable.ic_symmetry,     R.string.symmetry, ID_SYMMETRY},
            {R.drawable.ic_add_image,    R.string.add_image, ID_ADD_IMAGE},
            {R.drawable.ic_share,        R.string.share,    ID_SHARE},
            {R.drawable.ic_save,         R.string.save,     ID_SAVE},
            {R.drawable.ic_discard,      R.string.delete,   ID_DELETE}
        };

    @SuppressWarnings("deprecation")
    public DrawingToolbarAdapter(Context context)
    {
        // Must be assigned before createColorCircleDrawable runs, since that method converts dp
        // through mContext.
        mContext = context;

        mCanvasIcon = createColorCircleDrawable();
        mPaintIcon  = createColorCircleDrawable();

        mEraserIcon = context.getResources().getDrawable(R.drawable.ic_eraser);
        mPencilIcon = context.getResources().getDrawable(R.drawable.ic_pencil);

        // The cast requires the drawing_tool_icon resource to inflate as a layer list, or
        // construction throws ClassCastException.
        mDrawingToolIcon = (LayerDrawable)context.getResources().getDrawable(R.drawable.drawing_tool_icon);
        // Starts with the pencil so the layer holds a known icon before first display.
        resetDrawingToolIcon(DrawingToolDialog.DrawingTool.PENCIL);
    }

    /**
     * Builds a 30dp square circle icon with a 10dp radius. The tile shader offset is half the
     * width minus 20dp: at a density of 2, iconWidth is 60, so tileTranslate = 30 - 40 = -10 px on
     * both axes.
     */
    private ColorCircleDrawable createColorCircleDrawable()
    {
        int iconWidth = Utils.dpToPixels(30.0f, mContext);

        float circleRadius = Utils.dpToPixelsF(10, mContext);
        float circleThickness = Utils.dpToPixelsF(4, mContext);
        float protectionCircleThickness = Utils.dpToPixelsF(6, mContext);

        float tileTranslate = iconWidth / 2.0f - Utils.dpToPixelsF(20, mContext);

        ColorCircleDrawable cd = new ColorCircleDrawable(mContext);
        cd.setIntrinsicSize(iconWidth, iconWidth);
        cd.setCircleRadius(circleRadius);
        cd.setCircleThickness(circleThickness);
        cd.setProtectionCircleThickness(protectionCircleThickness);
        cd.setTilesShaderMatrixTranslate(tileTranslate, tileTranslate);

        return cd;
    }

    @Override
    public int getNumItems() 
    {
        // Six table rows plus the three leading items gives 9.
        return ITEMS.length + 3;
    }

    @Override
    public void getItem(DrawingToolbar.DrawingToolbarItem item, int index) 
    {
        // Valid indices are 0 to getNumItems() - 1; anything above 8 indexes past ITEMS.
        switch(index)
        {
        case 0:
            item.icon  = mCanvasIcon;
            item.title = getString(R.string.canvas_color);
            item.id    = ID_CANVAS_COLOR;
            break;
        case 1:
            item.icon  = mPaintIcon;
            item.title = getString(R.string.paint_color);
            item.id    = ID_PAINT_COLOR;
            break;
        case 2:
            item.icon  = mDrawingToolIcon;
            item.title = getString(R.string.drawing_tool);
            item.id    = ID_DRAWING_TOOL;
            break;
        default:
            // Fixed entries load a new drawable from resources on each call, unlike the three
            // shared icons above.
            item.icon  = getDrawable(ITEMS[index - 3][0]);
            item.title = getString(ITEMS[index - 3][1]);
            item.id    = ITEMS[index - 3][2];
            break;
        }

    }

    @Override
    public Drawable getPopupMenuBackground()
    {
        return getDrawable(R.drawable.rounded_background);
    }

    private Drawable getDrawable(int resId)
    {
        return mContext.getResources().getDrawable(resId);
    }

    private String getString(int resId)
    {
        return mContext.getResources().getString(resId);
    }

    public void setCanvasIconColor(int color)
    {
        setIconColor(mCanvasIcon, color);
    }

    public void setPaintIconColor(int color)
    {
        setIconColor(mPaintIcon, color);
    }

    /**
     * Sets the ring color and turns the protection circle on or off from that same color, so the
     * two always match.
     */
    private void setIconColor(ColorCircleDrawable drawable, int color)
    {
        if(drawable != null)
        {
            drawable.setCircleColor(color);
            drawable.setProtectionCircleEnabled(needProtectionCircle(color));
        }
    }

    /**
     * The protection circle is needed for bright or translucent colors. White (255,255,255)
     * averages 255, which is above 200, so it is needed. Yellow (255,255,0) averages 170, so it is
     * not. Any alpha below 0xFF also turns it on, even for a dark color.
     */
    private boolean needProtectionCircle(int color)
    {
        return ((Color.red(color) + Color.green(color) + Color.blue(color)) / 3.0f) > 200
                || Color.alpha(color) < 0xFF;
    }

    /**
     * Only PENCIL is checked; every other tool value shows the eraser.
     */
    public void resetDrawingToolIcon(int currentTool)
    {
        // Anything other than the pencil is the eraser
        if(currentTool == DrawingToolDialog.DrawingTool.PENCIL)
        {
            mDrawingToolIcon.setDrawableByLayerId(R.id.layer, mPencilIcon);
        }
        else
        {
            // The eraser takes the pencil's current bounds so that it draws in the same area as
            // the layer it replaces.
            mEraserIcon.setBounds(mPencilIcon.getBounds());
            mDrawingToolIcon.setDrawableByLayerId(R.id.layer, mEraserIcon);
        }

        // Asks the layer drawable's callback to redraw it so the swapped icon appears.
        mDrawingToolIcon.invalidateSelf();
    }
}
