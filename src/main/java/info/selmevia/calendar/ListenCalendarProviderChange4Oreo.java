package info.selmevia.calendar;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.provider.CalendarContract;

import info.selmevia.calendar.alerts.AlertReceiver;

/**
 * From Android 8 the calendar provider's change broadcast no longer reaches manifest receivers; this
 * job, triggered by a change under the calendar content URI, passes the change on (reminders, the
 * notification and the widgets) and waits for the next one.
 */
public class ListenCalendarProviderChange4Oreo extends JobService {
    static final int JOB_ID = 17077;

    public static void scheduleProviderJob(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, ListenCalendarProviderChange4Oreo.class))
                .addTriggerContentUri(new JobInfo.TriggerContentUri(CalendarContract.CONTENT_URI,
                        JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS))
                .build());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        AlertReceiver.simulateProviderChange(this);
        CalendarService.initialize(this);
        CalendarService.refreshAll(this);
        // a content-triggered job runs once
        scheduleProviderJob(this);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
