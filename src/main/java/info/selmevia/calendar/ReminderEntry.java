package info.selmevia.calendar;

/** One reminder as edited on screen; method 1 is e-mail, any other value an alert. */
public class ReminderEntry {
    public int minutes;
    public int method;
    public boolean deleted;
}
