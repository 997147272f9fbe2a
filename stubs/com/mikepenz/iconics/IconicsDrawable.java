// Stand-in for Android-Iconics' IconicsDrawable. The icon font is not part of this build, so it
// draws a plain placeholder: a filled circle in the given colour and size.
package com.mikepenz.iconics;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;

public class IconicsDrawable extends ShapeDrawable {
    private final Context context;

    public IconicsDrawable(Context context) {
        super(new OvalShape());
        this.context = context;
        // Iconics' defaults: black, 24dp.
        color(Color.BLACK);
        sizeDp(24);
    }

    /** Every icon gets the same placeholder shape. */
    public IconicsDrawable icon(FontAwesome.Icon icon) {
        return this;
    }

    /** Colour as ARGB. */
    public IconicsDrawable color(int color) {
        getPaint().setColor(color);
        invalidateSelf();
        return this;
    }

    /** Width and height in dp. */
    public IconicsDrawable sizeDp(int sizeDp) {
        int px = Math.round(sizeDp * context.getResources().getDisplayMetrics().density);
        setIntrinsicWidth(px);
        setIntrinsicHeight(px);
        setBounds(0, 0, px, px);
        return this;
    }
}
