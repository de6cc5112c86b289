package info.selmevia.calendar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The weather cache database: one table a region, one row a feed (language + type number) holding
 * the fetched text in json or xml and its expiry time (expiredNum, epoch millis).
 */
public class WeatherDbHelper extends SQLiteOpenHelper {

    static final String[] WEATHER_TABLES = {"weatherhk", "weathermo", "weathersg", "weathertw"};

    public WeatherDbHelper(Context context) {
        super(context, "weather.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : WEATHER_TABLES) {
            db.execSQL("CREATE TABLE " + table + " (idpk INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT,"
                    + " lang TEXT, typeNum INTEGER, queryDate TEXT, expiredNum INTEGER, xml TEXT,"
                    + " createDate TEXT, modifyDate TEXT)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // Empties every region's weather table.
    public void clearWeatherCache() {
        SQLiteDatabase db = getWritableDatabase();
        for (String table : WEATHER_TABLES) {
            db.delete(table, null, null);
        }
    }

    // The cached feed text (column json or xml) for a language and type; null when none is cached.
    String readFeed(String table, String column, String lang, long type) {
        Cursor c = getReadableDatabase().query(table, new String[] {column}, "lang = ? AND typeNum = ?",
                new String[] {lang, String.valueOf(type)}, null, null, "idpk DESC", "1");
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    // True when the row for this language and type exists and has not expired.
    boolean isFresh(String table, String lang, long type) {
        Cursor c = getReadableDatabase().query(table, new String[] {"expiredNum"}, "lang = ? AND typeNum = ?",
                new String[] {lang, String.valueOf(type)}, null, null, null, "1");
        try {
            return c.moveToFirst() && c.getLong(0) > System.currentTimeMillis();
        } finally {
            c.close();
        }
    }

    // Replaces the row for this language and type with freshly fetched text, valid for expiryMillis.
    void saveFeed(String table, String column, String lang, long type, String text, long expiryMillis) {
        SQLiteDatabase db = getWritableDatabase();
        long now = System.currentTimeMillis();
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(now));
        String[] key = {lang, String.valueOf(type)};
        ContentValues values = new ContentValues();
        values.put(column, text);
        values.put("queryDate", stamp);
        values.put("expiredNum", now + expiryMillis);
        values.put("modifyDate", stamp);
        if (db.update(table, values, "lang = ? AND typeNum = ?", key) == 0) {
            values.put("lang", lang);
            values.put("typeNum", type);
            values.put("createDate", stamp);
            db.insert(table, null, values);
        }
    }
}
