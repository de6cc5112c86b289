package info.selmevia.calendar;

import java.util.ArrayList;

/** The year view's festival days, sorted by date, posted to its data listener. */
public class DayEventList {
    public ArrayList<DayEvent> items;
}
