package info.selmevia.calendar;

/** The earthly branch of a year and the animal it stands for. */
public class YearBranchInfo {
    public String branch;
    public String name;
}
