/*
 * Remote views service that returns a new DaytimeRemoteViewsFactory, built on the application
 * context, for every request whatever the intent holds.
 */
package info.selmevia.calendar;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class DaytimeWidgetRemoteViewsService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {

        return new DaytimeRemoteViewsFactory(this.getApplicationContext());
    }

}
