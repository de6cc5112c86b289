package info.selmevia.calendar;

/**
 * One dated row of the year view lists. month is 1-based and key is "M/D". The month summary
 * fills text (a festival name or "[EVRX]" + event id) and status (the record's festId); the year
 * screen's drawer fills calNo (the year), dateText and description.
 */
public class DayEvent {
    public int month;
    public int day;
    public String key;
    public String text;
    public long status;
    public int calNo;
    public String dateText;
    public String description;
}
