/*
 * Lets an ObjectAnimator animate the nine-patch's width. Every setWidth call resizes its bounds
 * from the left edge, and getWidth returns the last width set, or 0 before any.
 */
package com.melrolia.widget;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

/**
 * Holds the progress nine-patch for ObjectAnimator: its "width" property sets the drawable's
 * bounds, as wide as given and as high as the drawable itself.
 */
public class ShapeHolder {
    private Drawable mShape;
    private int mWidth;

    public ShapeHolder(NinePatchDrawable shape) {
        mShape = shape;
    }

    public Drawable getShape() {
        return mShape;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        mWidth = width;
        mShape.setBounds(0, 0, width, mShape.getIntrinsicHeight());
    }
}
