package info.selmevia.calendar;

/** What a week-calendar column shows for one day: an event title ("" for none), its colour and the day's event count. */
public class DaySummary {
    public String text = "";
    public int color;
    public int count;
}
