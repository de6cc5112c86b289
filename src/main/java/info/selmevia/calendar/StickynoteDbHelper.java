/*
 * Opens the sticky note database through SQLiteOpenHelper, which creates the table on first use.
 * It reads every row into StickynoteItem objects for the note widget and the edit screen. Writes
 * are done by those callers with their own SQL on getWritableDatabase.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** The sticky note database, file "Stickynote" with table "stickynote" keyed by the widget id (idpk). */
public class StickynoteDbHelper extends SQLiteOpenHelper {
    static final String DB_NAME = "Stickynote";

    public StickynoteDbHelper(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS stickynote (idpk INTEGER PRIMARY KEY, content TEXT, textColor TEXT,"
                + " bgColor TEXT, textSize REAL, notifyFlag TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade only reruns the IF NOT EXISTS create, so existing rows and columns are kept
        // as they are.
        onCreate(db);
    }

    /** Every note, in idpk order. */
    public List<StickynoteItem> queryAll() {
        List<StickynoteItem> items = new ArrayList<StickynoteItem>();
        // idpk is read with getString, so callers compare ids as text. The cursor is closed in
        // finally even when a getter throws.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT idpk, content, textColor, bgColor, textSize, notifyFlag FROM stickynote ORDER BY idpk", null);
        try {
            while (c.moveToNext()) {
                StickynoteItem item = new StickynoteItem();
                item.id = c.getString(0);
                item.content = c.getString(1);
                item.textColor = c.getString(2);
                item.bgColor = c.getString(3);
                item.textSize = c.getFloat(4);
                item.notifyFlag = c.getString(5);
                items.add(item);
            }
        } finally {
            c.close();
        }
        return items;
    }
}
