package info.selmevia.calendar;

/**
 * Text of the day's lucky directions.
 */
public class DayDetailFormatter {
    /** directions as DayInfo.directions holds them (fortune, joy, wealth, yang and yin noble), each after its label. */
    public static String format(String[] directions, String fook, String hey, String choi, String qperson1, String qperson2) {
        return fook + directions[0] + "  " + hey + directions[1] + "  " + choi + directions[2] + "  "
                + qperson1 + directions[3] + "  " + qperson2 + directions[4];
    }
}
