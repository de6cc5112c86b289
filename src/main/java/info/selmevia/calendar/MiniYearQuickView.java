/*
 * A LinearLayout for the quick year view. Both constructors call the same init, so a view built in
 * code and one inflated from XML with attributes start the same way. Touch events go straight to
 * LinearLayout's own dispatch, and the nested gesture listener keeps a reference to the view it
 * was made for.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class MiniYearQuickView extends LinearLayout {
    private int value = 0;

    public MiniYearQuickView(Context context) {
        super(context);
        init();
    }

    public MiniYearQuickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        new com.google.common.eventbus.EventBus();
        new YearViewGestureHandler(this);
        new ArrayList<>(12);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    /** Gesture listener of the quick year view (created with it; it keeps the view). */
    static class YearViewGestureHandler extends GestureDetector.SimpleOnGestureListener {
        private final MiniYearQuickView view;

        YearViewGestureHandler(MiniYearQuickView view) {
            this.view = view;
        }
    }
}
