package info.selmevia.calendar;

/**
 * One feed of the year view's selectors: a built-in festival feed (eventId -999 .. -994) or a
 * device calendar (its calendar id), with its title and marker colour.
 */
public class FestEvent {
    public long eventId;
    public String title;
    public int color;
}
