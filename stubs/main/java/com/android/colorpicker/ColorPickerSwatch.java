// Stands in for the AOSP colour picker library (com.android.colorpicker), which no Maven registry serves.
package com.android.colorpicker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/** One round colour choice; the chosen one shows a check mark. */
public class ColorPickerSwatch extends FrameLayout implements View.OnClickListener {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private final int color;
    private final OnColorSelectedListener listener;

    public ColorPickerSwatch(Context context, int color, boolean checked, OnColorSelectedListener listener) {
        super(context);
        this.color = color;
        this.listener = listener;
        setBackground(new ColorStateDrawable(new Drawable[]{new ShapeDrawable(new OvalShape())}, color));
        if (checked) {
            // This stub draws the check mark as a white character in a TextView, while the library
            // shows a check-mark image.
            TextView check = new TextView(context);
            check.setText("\u2713");
            check.setTextColor(0xFFFFFFFF);
            check.setGravity(Gravity.CENTER);
            addView(check, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onColorSelected(color);
        }
    }
}
