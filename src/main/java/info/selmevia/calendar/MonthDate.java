package info.selmevia.calendar;

/** A day picked in a month grid (month 1-based), posted on the grid's event bus. */
public class MonthDate {
    public int year;
    public int month;
    public int day;
}
