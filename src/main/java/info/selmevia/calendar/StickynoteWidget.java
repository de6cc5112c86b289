/*
 * Keeps each placed note widget in step with the database. updateWidgets first inserts a default
 * row for any widget id that has none, then draws each stored note whose id is among the placed
 * widgets. draw builds the RemoteViews from the note's text, colours and size, and attaches the
 * tap that opens the editor. Rows whose id is no longer placed stay in the table and are not
 * drawn.
 */
package info.selmevia.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.rili.kankan.R;

/**
 * A sticky note on the home screen: each placed widget shows the note stored under its widget id
 * (StickynoteDbHelper) in the note's colours and size; a tap opens the note in StickynoteEditActivity.
 */
public class StickynoteWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Redraws every placed note widget, not only the ids passed in.
        updateWidgets(context, true);
    }

    /** Redraws the notes, e.g. after their database was restored. */
    public static void refresh(Context context, boolean dataUpdated) {
        updateWidgets(context, dataUpdated);
    }

    public static void updateWidgets(Context context, boolean dataUpdated) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, StickynoteWidget.class));
        // With no widget placed, it returns before opening the database.
        if (ids.length == 0) return;
        StickynoteDbHelper db = new StickynoteDbHelper(context);
        for (int id : ids) {
            // a newly placed widget starts with an empty note
            db.getWritableDatabase().execSQL("INSERT OR IGNORE INTO stickynote (idpk, content, textColor, bgColor,"
                    + " textSize, notifyFlag) VALUES (?, '', '#000000', '#fff9c4', 16, '0')", new Object[]{id});
        }
        // After the inserts above, each placed id has a row, so every widget is drawn once;
        // parseInt turns the text idpk back into the widget id.
        for (StickynoteItem note : db.queryAll()) {
            int id = Integer.parseInt(note.id);
            for (int placed : ids) {
                if (placed == id) {
                    manager.updateAppWidget(id, draw(context, id, note));
                }
            }
        }
        db.close();
    }

    private static RemoteViews draw(Context context, int id, StickynoteItem note) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_stickynote);
        // Empty or whitespace-only text shows the no-content string instead.
        String text = note.content == null ? "" : note.content.trim();
        views.setTextViewText(R.id.tvNote, text.length() == 0 ? context.getString(R.string.no_content_notification) : text);
        // Missing colours fall back to black text on the same yellow that new notes get.
        views.setTextColor(R.id.tvNote, note.textColor == null ? Color.BLACK : Color.parseColor(note.textColor));
        views.setInt(R.id.noteBg, "setBackgroundColor", Color.parseColor(note.bgColor == null ? "#fff9c4" : note.bgColor));
        if (note.textSize > 0) {
            views.setTextViewTextSize(R.id.tvNote, TypedValue.COMPLEX_UNIT_SP, note.textSize);
        }
        Intent edit = new Intent(context, StickynoteEditActivity.class).putExtra("id", id);
        // Using the widget id as request code gives each widget its own PendingIntent; with one
        // shared code, FLAG_UPDATE_CURRENT would replace the extras and every widget would open
        // the same note.
        views.setOnClickPendingIntent(R.id.noteBg, PendingIntent.getActivity(context, id, edit,
                PendingIntent.FLAG_UPDATE_CURRENT));
        return views;
    }
}
