package info.selmevia.calendar;

/** Whether the event screens create a new event or change an existing one. */
public enum EventMode {
    ADD,
    EDIT
}
