/*
 * Compound view that inflates calendar_color_square_custom_box to fill itself, then paints that
 * child with the square drawable tinted by a color and shows or hides its dropdown arrow with the
 * enabled state.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rili.kankan.R;

public class CalendarColorSquare extends LinearLayout {

    private View contentView = null;

    public CalendarColorSquare(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflateLayout(context);
    }

    public CalendarColorSquare(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflateLayout(context);

    }

    private void inflateLayout(Context context) {

        // A null context leaves contentView null, so both overrides below then skip their work on
        // the child.
        if (context != null) {
            LayoutInflater mInflater = LayoutInflater.from(context);

            // Inflated without a parent, so the child's root layout attributes are dropped and the
            // MATCH_PARENT params passed to addView apply instead.
            contentView = mInflater.inflate(
                    R.layout.calendar_color_square_custom_box, null);

            int w = LayoutParams.MATCH_PARENT;
            int h = LayoutParams.MATCH_PARENT;

            LinearLayout.LayoutParams kvParams = new LinearLayout.LayoutParams(
                    w, h);

            addView(contentView, kvParams);
        }
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {

        // super is never called, so this layout's own background stays as it is; the color goes to
        // the inflated child as a one-layer ColorStateDrawable.
        Drawable[] layers = new Drawable[1];
        layers[0] = getContext().getResources().getDrawable(R.drawable.calendar_color_square);

        if (contentView != null) {
            contentView.setBackgroundDrawable(new com.android.colorpicker.ColorStateDrawable(
                    layers, backgroundColor));
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if (contentView != null) {
            ImageView ivDropdown = (ImageView) contentView.findViewById(R.id.ivDropdown);
            if (ivDropdown != null) {
                if (enabled) {
                    ivDropdown.setVisibility(View.VISIBLE);
                } else {
                    // GONE lets the arrow give up its space while the view is disabled.
                    ivDropdown.setVisibility(View.GONE);
                }

            }
        }

        invalidate();
    }


}
