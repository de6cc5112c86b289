/*
 * Computes one day's DayInfo once in the constructor with a new DayInfoLoader and copies its
 * fields into public fields under other names. The DayInfo itself is kept so that good hours can
 * be formatted on demand later.
 */
package info.selmevia.calendar;

import java.util.Calendar;

/**
 * The almanac of one day under the names the event view uses; computed by DayInfoLoader.
 */
public class AlmanacDay {
    public String goodThings;
    public String badThings;
    public boolean yearBreak;
    public boolean fourSplit;
    public boolean fourEnd;
    public boolean upsor;
    public String conflictDay;
    public String conflictAnimal;
    public int conflictIndex;
    /**
     * Kept after construction only for getGoodHours. The public fields are values taken at
     * construction and are not read back from it.
     */
    private final DayInfo info;

    public AlmanacDay(Calendar day) {
        info = new DayInfoLoader().getDayInfo(day);
        goodThings = info.canDo;
        badThings = info.cannotDo;
        yearBreak = info.yearBreak;
        fourSplit = info.fourSplit;
        fourEnd = info.fourEnd;
        upsor = info.upsor;
        conflictDay = info.conflictDay;
        conflictAnimal = info.conflictAnimal;
        conflictIndex = info.conflictIndex;
    }

    /**
     * Passes the caller's hour unit straight through to the kept DayInfo.
     */
    public String getGoodHours(String hourUnit) {
        return info.formatHour(hourUnit);
    }
}
