package info.selmevia.calendar;

/** Posted to the year view's data listener once its twelve months are drawn. */
public class RenderFinishedEvent {
}
