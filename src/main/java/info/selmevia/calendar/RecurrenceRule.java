package info.selmevia.calendar;

/**
 * The parts of an RRULE the event screens show. freq uses the platform codes 4 daily, 5 weekly,
 * 6 monthly, 7 yearly (0 when missing); interval and count are 0 when absent; until keeps the
 * RFC 5545 text.
 */
public class RecurrenceRule {
    public int freq;
    public int interval;
    public int count;
    public String until;

    public void parse(String rrule) {
        freq = 0;
        interval = 0;
        count = 0;
        until = null;
        if (rrule == null) {
            return;
        }
        for (String part : rrule.split(";")) {
            int eq = part.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = part.substring(0, eq).trim().toUpperCase();
            String value = part.substring(eq + 1).trim();
            try {
                if (key.equals("FREQ")) {
                    int f = java.util.Arrays.asList("SECONDLY", "MINUTELY", "HOURLY", "DAILY", "WEEKLY", "MONTHLY",
                            "YEARLY").indexOf(value.toUpperCase());
                    freq = f + 1;
                } else if (key.equals("INTERVAL")) {
                    interval = Integer.parseInt(value);
                } else if (key.equals("COUNT")) {
                    count = Integer.parseInt(value);
                } else if (key.equals("UNTIL")) {
                    until = value;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }
}
