package info.selmevia.calendar;

/** Holiday state of one day (MiniMonthView.getDayStatus). */
public class DayStatus {
    public boolean hasHoliday;
    /** The holiday name is marked with a leading "#". */
    public boolean special;
    public boolean highlighted;
}
