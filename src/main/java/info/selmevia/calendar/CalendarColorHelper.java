package info.selmevia.calendar;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.Hashtable;

/** The event colour palette of a calendar account (CalendarContract.Colors, type event). */
public class CalendarColorHelper {
    /** Palette colour to its colour key; null until a palette was found. */
    public Hashtable<Integer, Integer> colorMap;

    /** The account's event colours, or null when it has none (or they cannot be read). */
    public int[] loadColors(ContentResolver cr, Context context, String account, String accountType) {
        ArrayList<Integer> colors = new ArrayList<Integer>();
        Hashtable<Integer, Integer> map = new Hashtable<Integer, Integer>();
        Cursor c = null;
        try {
            c = cr.query(CalendarContract.Colors.CONTENT_URI,
                    new String[]{CalendarContract.Colors.COLOR, CalendarContract.Colors.COLOR_KEY},
                    CalendarContract.Colors.ACCOUNT_NAME + "=? AND " + CalendarContract.Colors.ACCOUNT_TYPE + "=? AND "
                            + CalendarContract.Colors.COLOR_TYPE + "=" + CalendarContract.Colors.TYPE_EVENT,
                    new String[]{String.valueOf(account), String.valueOf(accountType)}, null);
            while (c != null && c.moveToNext()) {
                try {
                    map.put(c.getInt(0), Integer.parseInt(c.getString(1).trim()));
                    colors.add(c.getInt(0));
                } catch (NumberFormatException e) {
                    // the screens store colour keys as numbers; other keys cannot be chosen
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (colors.isEmpty()) {
            return null;
        }
        colorMap = map;
        int[] result = new int[colors.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = colors.get(i);
        }
        return result;
    }
}
