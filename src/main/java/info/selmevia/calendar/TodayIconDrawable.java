/*
 * Draws a square 24 dp calendar-sheet icon: a rounded outline, a rule a quarter of the way down,
 * and the day number below it, all in white. setDay stores the number and requests a redraw;
 * setAlpha and setColorFilter reach both paints, so the icon fades or tints as one.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/** The action-bar "today" icon: a calendar sheet showing the day of month. */
public class TodayIconDrawable extends Drawable {
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int size;
    private int day = 1;

    public TodayIconDrawable(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Intrinsic size in pixels, e.g. 24 * 3.0 = 72 on a density-3 screen; width and height
        // both return it.
        size = (int) (24 * density);
        framePaint.setColor(0xFFFFFFFF);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * density);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setDay(int day) {
        this.day = day;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float stroke = framePaint.getStrokeWidth();
        // Inset by one stroke width on each side, doubled at the top, so the centred stroke stays
        // inside the bounds.
        RectF sheet = new RectF(b.left + stroke, b.top + stroke * 2, b.right - stroke, b.bottom - stroke);
        canvas.drawRoundRect(sheet, stroke, stroke, framePaint);
        canvas.drawLine(sheet.left, sheet.top + sheet.height() / 4, sheet.right, sheet.top + sheet.height() / 4, framePaint);
        textPaint.setTextSize(sheet.height() * 0.55f);
        // Text size follows sheet height, and subtracting half of ascent plus descent centres the
        // glyphs on a point 62% down; e.g. a 60 px sheet gives 33 px text centred 37.2 px below
        // its top.
        float baseline = sheet.top + sheet.height() * 0.62f - (textPaint.ascent() + textPaint.descent()) / 2;
        canvas.drawText(String.valueOf(day), sheet.centerX(), baseline, textPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        framePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        framePaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT because only the outline and number are painted and the rest of the bounds
        // stays transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
