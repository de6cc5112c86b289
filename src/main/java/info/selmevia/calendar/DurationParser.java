/*
 * Reads a duration string into a sign and separate week, day, hour, minute and second counts,
 * which getMillis then folds into one signed millisecond value. parse must run first, and each
 * call resets every count, so one parser can be reused.
 */
package info.selmevia.calendar;

/**
 * Parses an RFC 5545 DURATION such as "P1D", "PT1H30M", "-P1W", "P90M" or "P3600S". As on the
 * platform, the "T" separator is optional, so "M" always means minutes.
 */
public class DurationParser {
    private int sign = 1;
    private int weeks, days, hours, minutes, seconds;

    public void parse(String text) throws DurationException {
        sign = 1;
        weeks = days = hours = minutes = seconds = 0;
        if (text == null || text.length() == 0) {
            throw new DurationException("empty duration");
        }
        int i = 0;
        char c = text.charAt(0);
        if (c == '-' || c == '+') {
            sign = c == '-' ? -1 : 1;
            i++;
        }
        if (i >= text.length() || text.charAt(i) != 'P') {
            throw new DurationException("duration must start with P: " + text);
        }
        i++;
        int n = 0;
        boolean digits = false;
        for (; i < text.length(); i++) {
            c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                n = n * 10 + (c - '0');
                digits = true;
            } else if (c == 'T') {
                continue;
            } else if (digits && "WDHMS".indexOf(c) >= 0) {
                switch (c) {
                    case 'W': weeks = n; break;
                    case 'D': days = n; break;
                    case 'H': hours = n; break;
                    case 'M': minutes = n; break;
                    default: seconds = n; break;
                }
                n = 0;
                digits = false;
            } else {
                throw new DurationException("bad character '" + c + "' in duration " + text);
            }
        }
    }

    public long getMillis() {
        // The 7L makes the sum long before it grows. For "PT1H30M", (1 * 60 + 30) * 60 = 5400
        // seconds, so getMillis returns 5400000.
        long s = ((((weeks * 7L + days) * 24 + hours) * 60 + minutes) * 60 + seconds);
        return sign * s * 1000L;
    }
}
