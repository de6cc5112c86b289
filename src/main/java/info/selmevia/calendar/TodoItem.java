package info.selmevia.calendar;

/** A row of the "todo" table; id is its idpk. */
public class TodoItem {
    public int id;
}
