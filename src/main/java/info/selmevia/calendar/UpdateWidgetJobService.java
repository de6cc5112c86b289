package info.selmevia.calendar;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * Runs every 20 minutes (job 19099) and at the scheduled update time (AppUtils.scheduleUpdate*):
 * redraws the status notification and the widgets and schedules the next update time.
 */
public class UpdateWidgetJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        CalendarService.initialize(this);
        CalendarService.refreshAll(this);
        CalendarService.scheduleUpdate(this);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
