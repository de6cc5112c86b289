/*
 * Activity that only shows the diary_recycler_view layout, with no data bound to it here.
 */
package info.selmevia.calendar;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.rili.kankan.R;

public class DebugActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diary_recycler_view);

    }

}
