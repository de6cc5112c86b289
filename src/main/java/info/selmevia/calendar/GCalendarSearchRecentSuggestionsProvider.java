package info.selmevia.calendar;

import android.content.SearchRecentSuggestionsProvider;

public class GCalendarSearchRecentSuggestionsProvider extends SearchRecentSuggestionsProvider {
    /**
     * The authority is the class's full name, so the manifest entry must match it.
     */
    public final static String authority = GCalendarSearchRecentSuggestionsProvider.class.getName();

    public GCalendarSearchRecentSuggestionsProvider() {
        // Mode 1 records query text only.
        setupSuggestions(authority, DATABASE_MODE_QUERIES);
    }
}
