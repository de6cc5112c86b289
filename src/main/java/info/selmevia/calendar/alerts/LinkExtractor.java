package info.selmevia.calendar.alerts;

import android.net.Uri;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.text.util.Linkify;

/**
 * Finds the links in an event location: phone numbers become "tel:" links, and the place itself
 * (the text left after the numbers) becomes a "geo:" search link.
 */
public class LinkExtractor {

    public static URLSpan[] extractLinks(String text) {
        if (text == null || text.trim().length() == 0) {
            return new URLSpan[0];
        }
        SpannableString s = new SpannableString(text);
        Linkify.addLinks(s, Linkify.PHONE_NUMBERS);
        URLSpan[] phones = s.getSpans(0, s.length(), URLSpan.class);
        StringBuilder place = new StringBuilder(text);
        for (int i = phones.length - 1; i >= 0; i--) {
            place.delete(s.getSpanStart(phones[i]), s.getSpanEnd(phones[i]));
        }
        String rest = place.toString().replaceAll("[\\s,;:/-]+", " ").trim();
        if (rest.length() == 0) {
            return phones;
        }
        URLSpan[] all = new URLSpan[phones.length + 1];
        all[0] = new URLSpan("geo:0,0?q=" + Uri.encode(rest));
        System.arraycopy(phones, 0, all, 1, phones.length);
        return all;
    }
}
