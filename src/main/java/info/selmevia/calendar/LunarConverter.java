package info.selmevia.calendar;

import java.util.Calendar;

/**
 * Gregorian -> Chinese lunar dates from a table of the lunar years 1899..2100 (new moons and
 * principal terms in China's time, leap month by the rule of the winter-solstice year), and the
 * day's almanac.
 */
public class LunarConverter {

    private static final int FIRST_YEAR = 1899;
    // One lunar year each: bits 0-12 the months in order (1 = 30 days, 0 = 29 days, a leap month
    // in its place after the month it repeats), bits 13-16 the leap month (0 = none).
    private static final int[] YEAR_INFO = {
        0x00ad5, 0x116d2, 0x00752, 0x00ea5, 0x0b64a, 0x0064b, 0x00a9b, 0x09556, 0x0056a, 0x00b59,
        0x05752, 0x00752, 0x0db25, 0x00b25, 0x00a4b, 0x0b4ab, 0x002ad, 0x0056b, 0x04b69, 0x00da9,
        0x0fd92, 0x00e92, 0x00d25, 0x0ba4d, 0x00a56, 0x002b6, 0x095b5, 0x006d4, 0x00ea9, 0x05e92,
        0x00e92, 0x0cd26, 0x0052b, 0x00a57, 0x0b2b6, 0x00b5a, 0x006d4, 0x06ec9, 0x00749, 0x0f693,
        0x00a93, 0x0052b, 0x0ca5b, 0x00aad, 0x0056a, 0x09b55, 0x00ba4, 0x00b49, 0x05a93, 0x00a95,
        0x0f52d, 0x00536, 0x00aad, 0x0b5aa, 0x005b2, 0x00da5, 0x07d4a, 0x00d4a, 0x10a95, 0x00a97,
        0x00556, 0x0cab5, 0x00ad5, 0x006d2, 0x08ea5, 0x00ea5, 0x0064a, 0x06c97, 0x00a9b, 0x0f55a,
        0x0056a, 0x00b69, 0x0b752, 0x00b52, 0x00b25, 0x0964b, 0x00a4b, 0x114ab, 0x002ad, 0x0056d,
        0x0cb69, 0x00da9, 0x00d92, 0x09d25, 0x00d25, 0x15a4d, 0x00a56, 0x002b6, 0x0c5b5, 0x006d5,
        0x00ea9, 0x0be92, 0x00e92, 0x00d26, 0x06a56, 0x00a57, 0x114d6, 0x0035a, 0x006d5, 0x0b6c9,
        0x00749, 0x00693, 0x0952b, 0x0052b, 0x00a5b, 0x0555a, 0x0056a, 0x0fb55, 0x00ba4, 0x00b49,
        0x0ba93, 0x00a95, 0x0052d, 0x08aad, 0x00ab5, 0x135aa, 0x005d2, 0x00da5, 0x0dd4a, 0x00d4a,
        0x00c95, 0x0952e, 0x00556, 0x00ab5, 0x055b2, 0x006d2, 0x0cea5, 0x00725, 0x0064b, 0x0ac97,
        0x00cab, 0x0055a, 0x06ad6, 0x00b69, 0x17752, 0x00b52, 0x00b25, 0x0da4b, 0x00a4b, 0x004ab,
        0x0a55b, 0x005ad, 0x00b6a, 0x05b52, 0x00d92, 0x0fd25, 0x00d25, 0x00a55, 0x0b4ad, 0x004b6,
        0x005b5, 0x06daa, 0x00ec9, 0x11e92, 0x00e92, 0x00d26, 0x0ca56, 0x00a57, 0x004d6, 0x086d5,
        0x00755, 0x00749, 0x06e93, 0x00693, 0x0f52b, 0x0052b, 0x00a5b, 0x0b55a, 0x0056a, 0x00b65,
        0x0974a, 0x00b4a, 0x11a95, 0x00a95, 0x0052d, 0x0caad, 0x00ab5, 0x005aa, 0x08ba5, 0x00da5,
        0x00d4a, 0x07c95, 0x00c96, 0x0f94e, 0x00556, 0x00ab5, 0x0b5b2, 0x006d2, 0x00ea5, 0x08e4a,
        0x0068b, 0x10c97, 0x004ab, 0x0055b, 0x0cad6, 0x00b6a, 0x00752, 0x09725, 0x00b45, 0x00a8b,
        0x0549b, 0x004ab};
    // day number of each lunar new year, from 1899-02-10, plus the end of the last year
    private static final int[] NEW_YEARS = new int[YEAR_INFO.length + 1];

    static {
        NEW_YEARS[0] = jdn(1899, 2, 10);
        for (int i = 0; i < YEAR_INFO.length; i++) {
            int days = 0;
            for (int m = 0; m < monthCount(FIRST_YEAR + i); m++) {
                days += 29 + (YEAR_INFO[i] >> m & 1);
            }
            NEW_YEARS[i + 1] = NEW_YEARS[i] + days;
        }
    }

    /** The almanac (good and bad activities, clashes, special days) of the given day. */
    public AlmanacDay getAlmanac(Calendar day) {
        return new AlmanacDay(day);
    }

    /** Julian day number of a Gregorian date (month 1-based). */
    static int jdn(int y, int m, int d) {
        int a = (14 - m) / 12, yy = y + 4800 - a, mm = m + 12 * a - 3;
        return d + (153 * mm + 2) / 5 + 365 * yy + yy / 4 - yy / 100 + yy / 400 - 32045;
    }

    static int jdn(Calendar c) {
        return jdn(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /** {year, month 1-based, day} of a Julian day number. */
    static int[] fromJdn(int j) {
        int a = j + 32044, b = (4 * a + 3) / 146097, c = a - 146097 * b / 4;
        int d = (4 * c + 3) / 1461, e = c - 1461 * d / 4, m = (5 * e + 2) / 153;
        return new int[] {100 * b + d - 4800 + m / 10, m + 3 - 12 * (m / 10), e - (153 * m + 2) / 5 + 1};
    }

    /** The leap month of a lunar year, 0 when it has none. */
    static int leapMonth(int lunarYear) {
        return YEAR_INFO[lunarYear - FIRST_YEAR] >> 13;
    }

    private static int monthCount(int lunarYear) {
        return leapMonth(lunarYear) == 0 ? 12 : 13;
    }

    /** Days of a lunar month (29 or 30). */
    static int monthDays(int lunarYear, int month, boolean leap) {
        int lm = leapMonth(lunarYear);
        int index = month - 1 + (leap || (lm != 0 && month > lm) ? 1 : 0);
        return 29 + (YEAR_INFO[lunarYear - FIRST_YEAR] >> index & 1);
    }

    /** Julian day number of lunar new year's day of a lunar year. */
    static int newYear(int lunarYear) {
        return NEW_YEARS[lunarYear - FIRST_YEAR];
    }

    /** {lunar year, month 1-12, day, 1 in a leap month else 0} of a Julian day number. */
    static int[] toLunar(int jdn) {
        int i = 0;
        while (NEW_YEARS[i + 1] <= jdn) {
            i++;
        }
        int year = FIRST_YEAR + i, leap = leapMonth(year), offset = jdn - NEW_YEARS[i];
        for (int m = 0; ; m++) {
            int days = 29 + (YEAR_INFO[i] >> m & 1);
            if (offset < days) {
                boolean isLeap = leap != 0 && m == leap;
                int month = leap != 0 && m >= leap ? m : m + 1;
                return new int[] {year, month, offset + 1, isLeap ? 1 : 0};
            }
            offset -= days;
        }
    }
}
