package info.selmevia.calendar;

/**
 * The holiday or festival name found for one day.
 */
public class HolidayInfo {
    public String name;

    public HolidayInfo(String name) {
        this.name = name;
    }
}
