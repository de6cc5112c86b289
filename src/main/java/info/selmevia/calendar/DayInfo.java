package info.selmevia.calendar;

/**
 * One day's almanac (filled by DayInfoLoader) or, in the day tile, its label and lunar date.
 */
public class DayInfo {
    public String canDo = "";
    public String cannotDo = "";
    public String conflictDay = "";
    public String conflictAnimal = "";
    /** Branch index (0 = Rat) of the animal the day clashes with, -1 = none. */
    public int conflictIndex = -1;
    /** Fortune, joy, wealth, yang noble and yin noble directions. */
    public String[] directions;
    public boolean yearBreak;
    public boolean fourSplit;
    public boolean fourEnd;
    public boolean upsor;
    /** Branch indexes of the lucky (yellow-path) hours. */
    int[] goodHours = new int[0];

    public String label = "";
    public String lunarDate = "";

    /** The lucky hours as "<branch><unit>" separated by spaces. */
    public String formatHour(String hourUnit) {
        StringBuilder sb = new StringBuilder();
        for (int h : goodHours) {
            sb.append(sb.length() > 0 ? " " : "").append(GanzhiProvider.BRANCHES.charAt(h)).append(hourUnit);
        }
        return sb.toString();
    }
}
