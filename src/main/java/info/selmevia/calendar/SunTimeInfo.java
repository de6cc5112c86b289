package info.selmevia.calendar;

import java.util.Calendar;

/**
 * A computed sunrise or sunset instant.
 */
public class SunTimeInfo {
    public Calendar time;

    public SunTimeInfo(Calendar time) {
        this.time = time;
    }
}
