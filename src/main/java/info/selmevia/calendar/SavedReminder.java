package info.selmevia.calendar;

/** A reminder row as stored in the calendar provider (CalendarContract.Reminders). */
public class SavedReminder {
    public long id;
    public int minutes;
    public int method;
}
