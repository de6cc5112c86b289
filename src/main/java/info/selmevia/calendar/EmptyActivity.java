package info.selmevia.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import com.rili.kankan.R;

/**
 * Starts CalendarService and then finishes at once. The layout and its text are set, but they
 * never stay on screen.
 */
public class EmptyActivity extends AppCompatActivity {

    private TextView mainText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);

        mainText=findViewById(R.id.tvMain);

        mainText.setText("1");

        Log.d("calendar", "*** Empty Activity created");

        Intent i=new Intent();
        i.setClass(EmptyActivity.this, CalendarService.class);
        startService(i);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
