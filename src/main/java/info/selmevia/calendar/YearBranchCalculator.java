package info.selmevia.calendar;

import java.util.Calendar;

/** The branch and animal of the lunar year a date falls in. */
public class YearBranchCalculator {

    public static YearBranchInfo calculate(Calendar date) {
        GanzhiYear g = GanzhiProvider.getGanzhi(null, new LunarDate(date).lunarYear);
        YearBranchInfo info = new YearBranchInfo();
        info.branch = g.branch;
        info.name = g.animal;
        return info;
    }
}
