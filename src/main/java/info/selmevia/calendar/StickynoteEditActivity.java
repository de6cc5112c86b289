/*
 * Loads the note whose idpk equals the "id" extra and shows its text and pin state. On save it
 * writes both back, shows or cancels the note's notification, and redraws the note widgets before
 * closing.
 */
package info.selmevia.calendar;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.rili.kankan.R;

/** Opened from a pinned note's notification (extra "id"): edits the note's text and saves it. */
public class StickynoteEditActivity extends AppCompatActivity {
    private int id;
    private StickynoteItem item;
    private EditText contentText;
    private CheckBox pinCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stickynote_edit);
        // A missing extra gives -1, which matches no row, so the screen closes below.
        id = getIntent().getIntExtra("id", -1);
        StickynoteDbHelper db = new StickynoteDbHelper(this);
        for (StickynoteItem note : db.queryAll()) {
            // ids come back as text, so the int id is turned into a string to compare.
            if (note.id.equals(String.valueOf(id))) {
                item = note;
            }
        }
        db.close();
        if (item == null) {
            finish();
            return;
        }
        contentText = (EditText) findViewById(R.id.etContent);
        contentText.setText(item.content);
        pinCheck = (CheckBox) findViewById(R.id.cbPin);
        pinCheck.setChecked(item.notifyFlag != null && item.notifyFlag.startsWith("1")); // only a pinned note has one
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        item.content = contentText.getText().toString();
        StickynoteDbHelper db = new StickynoteDbHelper(this);
        // Values are bound with ?, so text holding quotes is stored as typed. The second update
        // keeps the rest of notifyFlag: with the pin checked, "0ab" becomes "1ab", and a null flag
        // becomes "1" through ifnull.
        db.getWritableDatabase().execSQL("UPDATE stickynote SET content = ? WHERE idpk = ?", new Object[]{item.content, id});
        // the pin is the first character of notifyFlag
        db.getWritableDatabase().execSQL("UPDATE stickynote SET notifyFlag = ? || ifnull(substr(notifyFlag, 2), '') WHERE idpk = ?",
                new Object[]{pinCheck.isChecked() ? "1" : "0", id});
        db.close();
        // The notification follows the checkbox: checked shows it with the new content, unchecked
        // cancels it.
        if (pinCheck.isChecked()) {
            CalendarService.showStickyNotification(id, item, this);
        } else {
            CalendarService.cancelStickyNote(id, this);
        }
        // The widget shows the same row, so it is redrawn from the database after the writes.
        StickynoteWidget.updateWidgets(this, false);
        finish();
    }
}
