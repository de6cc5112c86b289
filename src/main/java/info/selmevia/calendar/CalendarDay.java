package info.selmevia.calendar;

import android.graphics.drawable.Drawable;

/**
 * One cell of a month grid. month is 1-based; weekday is the cell's column; current is false for
 * the days of the neighbouring months.
 */
public class CalendarDay {
    public int day;
    public int weekday;
    public int month;
    public int year;
    public int color;
    public boolean current;
    public String text;
    public Drawable background;
    public boolean holiday;
    public boolean special;
    public boolean highlighted;
}
