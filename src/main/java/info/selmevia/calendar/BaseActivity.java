package info.selmevia.calendar;

import android.support.v7.app.AppCompatActivity;

/** Base of the main screen. */
public class BaseActivity extends AppCompatActivity {
}
