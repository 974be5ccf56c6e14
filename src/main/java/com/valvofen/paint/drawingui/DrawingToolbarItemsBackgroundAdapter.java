/*
 * Chooses the background selector for one toolbar item from three inputs: whether it sits in the
 * popup list, whether it is first or last, and the layout placement style stored in this adapter.
 * Popup items round only their top or bottom ends. Toolbar items are rounded only for the two
 * tablet styles. Every case that matches none of these gets the square selector, and each call
 * loads a drawable from the context's resources.
 */
package com.valvofen.paint.drawingui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.ralrevex.fingerpaintfree.R;

public class DrawingToolbarItemsBackgroundAdapter implements DrawingToolbar.IDrawingToolbarItemsBackgroundAdapter
{
    private Context mContext;
    /**
     * Stays the phone style (all square) until setLayoutPlacementStyle is called.
     */
    private int mLayoutPlacementStyle = UILayer.STYLE_PHONE;

    public DrawingToolbarItemsBackgroundAdapter(Context context)
    {
        mContext = context;
    }

    /**
     * Phone style keeps all toolbar items square. Tablet portrait rounds the end items' bottom corners.
     * Any other value rounds their left and right sides. Popup list items ignore this style.
     */
    public void setLayoutPlacementStyle(int layoutPlacementStyle)
    {
        mLayoutPlacementStyle = layoutPlacementStyle;
    }

    /**
     * When an item is both first and last, the first-item branch wins. Middle popup items, middle
     * toolbar items and all phone toolbar items reach the square default. For example, with
     * STYLE_TABLET_LANDSCAPE and lastToolbarItem set, the result is selector_rounded_right.
     */
    @Override
    public Drawable getItemBackground(boolean popupListItem, boolean firstToolbarItem, boolean lastToolbarItem)
    {
        if(popupListItem)
        {
            if(firstToolbarItem)
            {
                return getDrawable(R.drawable.selector_rounded_top);
            }
            else if(lastToolbarItem)
            {
                return getDrawable(R.drawable.selector_rounded_bottom);
            }
        }
        else
        {
            // Covers both tablet styles; the inner check separates portrait from all other
            // non-phone values.
            if(mLayoutPlacementStyle != UILayer.STYLE_PHONE)
            {
                if(mLayoutPlacementStyle == UILayer.STYLE_TABLET_PORTRAIT)
                {
                    if(firstToolbarItem)
                    {
                        return getDrawable(R.drawable.selector_rounded_bottom_left);
                    }
                    else if(lastToolbarItem)
                    {
                        return getDrawable(R.drawable.selector_rounded_bottom_right);
                    }
                }
                else 
                {
                    if(firstToolbarItem)
                    {
                        return getDrawable(R.drawable.selector_rounded_left);
                    }
                    else if(lastToolbarItem)
                    {
                        return getDrawable(R.drawable.selector_rounded_right);
                    }
                }
            }
        }

        //If none of cases above is true then return default (square) background
        return getDrawable(R.drawable.selector_square);
    }

    private Drawable getDrawable(int resId)
    {
        return mContext.getResources().getDrawable(resId);
    }
}
