package info.selmevia.calendar;

/**
 * One device calendar (a CalendarContract.Calendars row). id and calendarId hold the same value,
 * as do accountName and colorAccount (the account whose colour palette applies).
 */
public class CalendarInfo {
    public long id;
    public long calendarId;
    public String name;
    public String displayName;
    public String accountName;
    public String accountType;
    public String ownerAccount;
    public String colorAccount;
    public int color;
    /** The colour as "#AARRGGBB". */
    public String colorCode;
    public int colorKey;
    public int accessLevel;
}
