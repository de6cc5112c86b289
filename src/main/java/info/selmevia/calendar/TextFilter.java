package info.selmevia.calendar;

/** Tells whether a text holds Chinese characters, which the app converts to the chosen script. */
public class TextFilter {

    public static boolean needsConversion(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN) {
                return true;
            }
            i += Character.charCount(cp);
        }
        return false;
    }

    public static boolean matches(String text) {
        return needsConversion(text);
    }
}
