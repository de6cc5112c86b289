package info.selmevia.calendar;

/** The stem, branch and animal of a year of the sixty-year cycle. */
public class GanzhiYear {
    public String stem;
    public String branch;
    public String animal;
}
