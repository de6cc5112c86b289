package info.selmevia.calendar;

/** A year and the animal whose people offend the year's Tai Sui. */
public class TaisaiYear {
    public int year;
    public String name;
}
