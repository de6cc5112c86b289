package info.selmevia.calendar;

/**
 * One statutory holiday on a Gregorian date (month 1-based).
 */
public class Holiday {
    public int year;
    public int month;
    public int day;
    public String name;

    public Holiday(int year, int month, int day, String name) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.name = name;
    }
}
