package info.selmevia.calendar;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Every 8 hours (job 18088): refreshes the cached weather feeds of every region; the loaders work off the main thread. */
public class UpdateAllWeatherJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        AppUtils.updateWeatherHk(this, false, null);
        AppUtils.updateWeatherMo(this, false, null);
        AppUtils.updateWeatherTw(this, false, null);
        AppUtils.updateWeatherSg(this, false, null);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
