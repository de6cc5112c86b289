// Stands in for the AOSP colour picker library (com.android.colorpicker), which no Maven registry serves.
package com.android.colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.GridLayout;
import android.widget.ScrollView;

/** A dialog with a grid of colour swatches; picking one reports it and closes the dialog. */
public class ColorPickerDialog extends DialogFragment implements ColorPickerSwatch.OnColorSelectedListener {
    public static final int SIZE_LARGE = 1;

    private ColorPickerSwatch.OnColorSelectedListener listener;

    public static ColorPickerDialog newInstance(int titleResId, int[] colors, int selectedColor, int columns, int size) {
        ColorPickerDialog d = new ColorPickerDialog();
        Bundle b = new Bundle();
        b.putInt("title_id", titleResId);
        b.putIntArray("colors", colors);
        b.putInt("selected_color", selectedColor);
        b.putInt("columns", columns);
        b.putInt("size", size);
        d.setArguments(b);
        return d;
    }

    public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onColorSelected(int color) {
        // Only the listener set through setOnColorSelectedListener is told of the pick here. The
        // AOSP dialog also tells its target fragment when that fragment is a listener.
        if (listener != null) {
            listener.onColorSelected(color);
        }
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle b = getArguments();
        int[] colors = b.getIntArray("colors");
        float density = getActivity().getResources().getDisplayMetrics().density;
        int side = (int) ((b.getInt("size") == SIZE_LARGE ? 64 : 48) * density);
        int margin = (int) (4 * density);
        GridLayout grid = new GridLayout(getActivity());
        grid.setColumnCount(b.getInt("columns"));
        for (int i = 0; colors != null && i < colors.length; i++) {
            ColorPickerSwatch s = new ColorPickerSwatch(getActivity(), colors[i],
                    colors[i] == b.getInt("selected_color"), this);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = side;
            lp.height = side;
            lp.setMargins(margin, margin, margin, margin);
            grid.addView(s, lp);
        }
        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(grid);
        return new AlertDialog.Builder(getActivity()).setTitle(b.getInt("title_id")).setView(scroll).create();
    }
}
