package info.selmevia.calendar;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;

/**
 * Widget provider whose drawing is done by WeekWidgetUpdater.update.
 */
public class WeekWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        WeekWidget.updateWidgets(context, true);
    }

    
    /**
     * A null context or manager does nothing. It redraws only when at least one instance of this
     * widget is placed. Any exception is printed, not thrown.
     */
    public static void updateWidgets(Context context, boolean dataUpdated) {
        try {
        	if (context != null) {
			    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			    if (appWidgetManager != null) {
			    	ComponentName componentName = new ComponentName(context, WeekWidget.class);
			    	int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName); 
			    	
			    	if (appWidgetIds!=null && appWidgetIds.length>0) {
				    	WeekWidgetUpdater myReminderFlags = new WeekWidgetUpdater();
				    	myReminderFlags.update(appWidgetManager, context, true);
			    	}
			    }
			}
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
}
