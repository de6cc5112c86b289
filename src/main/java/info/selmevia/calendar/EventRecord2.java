package info.selmevia.calendar;

/** A reminder row as stored in the calendar provider (CalendarContract.Reminders). */
public class EventRecord2 {
    public long id;
    public int minutes;
    public int method;
}
