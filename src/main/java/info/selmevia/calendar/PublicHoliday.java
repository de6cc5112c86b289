package info.selmevia.calendar;

/**
 * One public holiday set the user can choose (AppSettings.publicHolidayId), with its name in each script.
 */
public class PublicHoliday {
    public int id;
    public String name;
    public String nameSimplified;
    public String nameTraditional;
    public String nameAlternative;
}
