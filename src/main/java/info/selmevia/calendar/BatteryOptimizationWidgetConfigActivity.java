/*
 * Configuration step for a battery optimization widget: reads the widget id, opens the forwarding
 * popup when battery optimization is not ignored for the app, and confirms the widget right away
 * with RESULT_OK. A long toast comes before the popup when AppUtils.isMiuiDevice() holds.
 */
package info.selmevia.calendar;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.rili.kankan.R;

public class BatteryOptimizationWidgetConfigActivity extends AppCompatActivity {

    private Context context = null;
    private int widgetId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        context = BatteryOptimizationWidgetConfigActivity.this;

        // An early finish, as for a missing id below, returns this result instead of RESULT_OK, so
        // the widget is not confirmed.
        setResult(AppWidgetManager.INVALID_APPWIDGET_ID);

        AppUtils.applyTheme(context, this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {

            finish();
            return;

        }

        setContentView(R.layout.activity_battery_optimization_config);

        if (!AppUtils.isBatteryOptimizationIgnored(context)) {
            if (AppUtils.isMiuiDevice()) {
                Toast.makeText(context, context.getString(R.string.toast_disable_battery_op), Toast.LENGTH_LONG).show();
            }
            // The popup is launched without waiting for it; this activity still confirms and
            // finishes right after.
            startActivity(new Intent(context, BatteryOptimizationWidgetCheckForwarderPopupActivity.class));
        }


        // initialize the result intent and finish the activity
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, resultValue);
        finish();

    }

}
