package info.selmevia.calendar;

/** Posted on the year view's bus when it moves to another year. */
public class YearChangedEvent {
    public int year;
}
