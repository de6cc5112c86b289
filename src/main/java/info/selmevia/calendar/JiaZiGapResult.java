package info.selmevia.calendar;

/** The winter solstice that opens the ascending nine-star cycle, and the cycle name of its day. */
public class JiaZiGapResult extends JiaZiDateResult {
}
