package info.selmevia.calendar;

import java.util.Calendar;

/** A solstice date and the sixty-cycle name of its day. */
public class JiaZiDateResult {
    public String ganZhi;
    public Calendar date;
}
