package info.selmevia.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The close button of a pinned sticky note: unpins the note (extra "id") and removes its notification. */
public class CloseStickynoteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra("id", -1);
        StickynoteDbHelper db = new StickynoteDbHelper(context);
        db.getWritableDatabase().execSQL("UPDATE stickynote SET notifyFlag = '0' || substr(notifyFlag, 2) WHERE idpk = ?",
                new Object[]{id});
        db.close();
        CalendarService.cancelStickyNote(id, context);
    }
}
