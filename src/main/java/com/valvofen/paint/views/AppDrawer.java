/*
 * A DrawerLayout subclass that adds no behavior; each constructor only passes its arguments to the
 * matching DrawerLayout constructor.
 */
package com.valvofen.paint.views;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

public class AppDrawer extends DrawerLayout{
	public AppDrawer(Context context) {
		super(context);
	}

	public AppDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AppDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
