// Stands in for the AOSP colour picker library (com.android.colorpicker), which no Maven registry serves.
package com.android.colorpicker;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/** A swatch drawable in one colour that darkens while pressed or focused. */
public class ColorStateDrawable extends LayerDrawable {
    private final int color;

    public ColorStateDrawable(Drawable[] layers, int color) {
        super(layers);
        this.color = color;
    }

    @Override
    protected boolean onStateChange(int[] states) {
        boolean pressed = false;
        for (int s : states) {
            if (s == android.R.attr.state_pressed || s == android.R.attr.state_focused) {
                pressed = true;
            }
        }
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= pressed ? 0.7f : 1f;
        setColorFilter(Color.HSVToColor(Color.alpha(color), hsv), PorterDuff.Mode.SRC_ATOP);
        return super.onStateChange(states);
    }

    @Override
    public boolean isStateful() {
        return true;
    }
}
