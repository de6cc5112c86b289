package info.selmevia.calendar;

/** Thrown by DurationParser for text that is not an RFC 5545 duration. */
public class DurationException extends Exception {
    public DurationException(String message) {
        super(message);
    }
}
