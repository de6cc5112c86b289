package info.selmevia.calendar;

import android.support.v7.app.AppCompatActivity;

/** Base of the year screen. */
public class BaseActivity4 extends AppCompatActivity {
}
