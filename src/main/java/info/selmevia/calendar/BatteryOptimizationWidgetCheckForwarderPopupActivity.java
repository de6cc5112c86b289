/*
 * Popup-styled screen showing the battery optimization layout, with its toolbar titled from a
 * string resource.
 */
package info.selmevia.calendar;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.rili.kankan.R;

public class BatteryOptimizationWidgetCheckForwarderPopupActivity extends AppCompatActivity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyPopupStyle(this);
        setContentView(R.layout.activity_battery_optimization_widget_check_forwarder_popup);

        // The layout must contain R.id.toolbar, because setTitle is called on the result without a
        // null check.
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        String title = getString(R.string.battery_optimization_title);
        toolbar.setTitle(title);


    }
}
