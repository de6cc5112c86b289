package info.selmevia.calendar;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rili.kankan.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** What the four regions' weather loaders share: the HTTP fetch, feed dates and times, the background run. */
final class WeatherFeed {

    // A cached feed counts as fresh for this long after it was fetched.
    static final long EXPIRY_MS = 30 * 60 * 1000L;
    // Hong Kong, Macau, Singapore and Taiwan all keep UTC+8; feed dates and times are read in it.
    static final TimeZone ZONE = TimeZone.getTimeZone("GMT+08:00");

    // Throws when the index-th feed text of an update cannot be read.
    interface Check {
        void parse(int index, String text) throws Exception;
    }

    private WeatherFeed() {
    }

    // GET the address; the body as text (UTF-8). Anything but HTTP 200 is an IOException.
    static String get(String address) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(address).openConnection();
        con.setConnectTimeout(15000);
        con.setReadTimeout(15000);
        try {
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + con.getResponseCode() + " for " + address);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
            StringBuilder buffer = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line).append('\n');
            }
            reader.close();
            return buffer.toString();
        } finally {
            con.disconnect();
        }
    }

    // The UI language code (en, tw, cn, ...).
    static String lang(Context context) {
        return context.getString(R.string.lang_code);
    }

    // A feed date in the given pattern (e.g. yyyyMMdd) as a Calendar at local midnight.
    static Calendar parseDate(String date, String pattern) throws ParseException {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new SimpleDateFormat(pattern, Locale.US).parse(date));
        return cal;
    }

    // A day as "2024-05-02 (Thu)", in the default locale's weekday names.
    static String dayText(Calendar cal) {
        return new SimpleDateFormat("yyyy-MM-dd (EEE)", Locale.getDefault()).format(cal.getTime());
    }

    // A feed date as a short grid label "6/2 (Mon)"; the raw text when it cannot be read.
    static String shortDay(String date, String pattern) {
        try {
            return new SimpleDateFormat("M/d (EEE)", Locale.getDefault()).format(parseDate(date, pattern).getTime());
        } catch (ParseException e) {
            return date;
        }
    }

    // Fills a forecast grid row; desc and note go only to rows that have tvDesc / tvDayNote.
    static void bindRow(View row, String day, int icon, String temp, String desc, String note) {
        ((TextView) row.findViewById(R.id.tvDate)).setText(day);
        ((ImageView) row.findViewById(R.id.ivIcon)).setImageResource(icon);
        ((TextView) row.findViewById(R.id.tvTemp)).setText(temp);
        TextView descView = (TextView) row.findViewById(R.id.tvDesc);
        if (descView != null) {
            descView.setText(desc);
        }
        TextView noteView = (TextView) row.findViewById(R.id.tvDayNote);
        if (noteView != null) {
            noteView.setText(note);
        }
    }

    // Fills a cache viewer row: the row's key, query time and expiry, then the cached text.
    static void bindCacheRow(View row, String key, String queryDate, long expiredNum, String text) {
        String expiry = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(expiredNum));
        ((TextView) row.findViewById(R.id.tvTitle)).setText(key + "  " + queryDate + " - " + expiry);
        ((TextView) row.findViewById(R.id.tvContent)).setText(text);
    }

    // A feed time (ISO 8601 with offset) in the user's date and time format, in UTC+8; the raw text
    // when it cannot be read.
    static String formatTime(Context context, String iso) {
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(iso);
            java.text.DateFormat day = DateFormat.getDateFormat(context);
            java.text.DateFormat time = DateFormat.getTimeFormat(context);
            day.setTimeZone(ZONE);
            time.setTimeZone(ZONE);
            return day.format(date) + " " + time.format(date);
        } catch (Exception e) {
            return iso;
        }
    }

    /**
     * Fetches every address and, when each text passes check, caches them in table (column json or
     * xml) as typeNum 1, 2, ... for lang; a feed that fails keeps the old cache. A background call
     * (no screen) without force skips a cache that has not expired. Afterwards done runs on the main
     * thread, also on failure; without a network it runs at once, after a no-network toast when a
     * screen waits.
     */
    static void update(Context context, Activity screen, boolean force, final String table, final String column,
            final String lang, final String[] addresses, final Check check, final Runnable done) {
        final Context ctx = context.getApplicationContext();
        if (screen == null && !force) {
            WeatherDbHelper db = new WeatherDbHelper(ctx);
            boolean fresh = db.isFresh(table, lang, 1);
            db.close();
            if (fresh) {
                return;
            }
        }
        if (!AppUtils.isNetworkAvailable(ctx)) {
            if (screen != null) {
                Toast.makeText(screen, R.string.no_network_connection, Toast.LENGTH_SHORT).show();
            }
            done.run();
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String[] texts = new String[addresses.length];
                    for (int i = 0; i != addresses.length; i++) {
                        texts[i] = WeatherFeed.get(addresses[i]);
                        check.parse(i, texts[i]);
                    }
                    WeatherDbHelper db = new WeatherDbHelper(ctx);
                    for (int i = 0; i != texts.length; i++) {
                        db.saveFeed(table, column, lang, i + 1, texts[i], EXPIRY_MS);
                    }
                    db.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                done.run();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
