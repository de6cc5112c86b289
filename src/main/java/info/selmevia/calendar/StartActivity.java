/*
 * Decides at launch whether to show a one-slide permission intro before starting the calendar. The
 * slide shows when the intro is enabled, AppUtils.shouldShowIntro allows it and calendar
 * permissions are missing. Pressing Done then either starts the app or requests the permissions,
 * and the result is routed through PermissionUtils to PermissionCallback. startApp is the single
 * way out: it clears the stored "exit" flag, starts CalendarService in one of two modes and closes
 * this activity.
 */
package info.selmevia.calendar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.WindowManager;

import com.github.paolorotolo.appintro.AppIntro2;
import com.rili.kankan.R;

public class StartActivity extends AppIntro2 {
    private SharedPreferences prefers;
    /**
     * Static, so it holds for every instance; while it is false the intro is skipped and startApp
     * runs straight away.
     */
    private static boolean introEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme has to be applied before super.onCreate builds the views, which is why the
        // same condition is checked again after it.
        if (introEnabled && AppUtils.shouldShowIntro() && !PermissionUtils.hasPermissions(StartActivity.this, MainActivity.calendarPermissions)) {
            setTheme(R.style.AppTheme_AppIntro);
        }

        super.onCreate(savedInstanceState);

        if (introEnabled && AppUtils.shouldShowIntro() && !PermissionUtils.hasPermissions(StartActivity.this, MainActivity.calendarPermissions)) {
            addSlide(IntroSlides.newInstance(R.layout.app_intro_slide));

            showSkipButton(false);
            setProgressButtonEnabled(true);
            setSlideOverAnimation();

            // Clearing the translucent-status flag makes the status bar draw opaque over the intro
            // slide.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            startApp();
        }
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        if (PermissionUtils.hasPermissions(StartActivity.this, MainActivity.calendarPermissions)) {
            startApp();
        } else {
            // Request code 9 is the only one onRequestPermissionsResult acts on; results with
            // other codes are passed to the superclass and otherwise ignored.
            ActivityCompat.requestPermissions(StartActivity.this, MainActivity.calendarPermissions, 9);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 9: {
                PermissionUtils.handlePermissionResult(StartActivity.this, new PermissionCallback(this), getString(R.string.require_calendar_permission), requestCode, MainActivity.calendarPermissions);
                break;
            }
        }
    }

    final void startApp() {
        Log.d("calendar", "StartActivity");
        prefers = PreferenceManager.getDefaultSharedPreferences(this);

        SharedPreferences.Editor prefersEditor = prefers.edit();
        prefersEditor.putBoolean("exit", false);
        // commit writes synchronously, so the cleared flag is stored before the service is started
        // below.
        prefersEditor.commit();

        boolean shouldLoadResourcesFirst = false;
        // New-start mode needs both support and enabling; isNewStartForced alone also selects it
        // in the test below.
        if (AppUtils.isNewStartSupported() && AppUtils.isNewStartEnabled()) {
            shouldLoadResourcesFirst = true;
        }

        // Old mode: the service is started with startbyuser true, and nothing else is opened from
        // here.
        if (!AppUtils.isNewStartForced() && !shouldLoadResourcesFirst) {
            Log.d("calendar", "@@@ OLD START");
            Intent intent_service = new Intent();
            intent_service.putExtra("startbyuser", true);
            intent_service.setClass(StartActivity.this, CalendarService.class);
            startService(intent_service);
            Log.d("calendar", "@@@ 1. StartActivity Finished (OLD)....");
            finish();
        } else {
            Log.d("calendar", "@@@ NEW START MISAM");

            // Resources are loaded before the service starts, and the service is then told
            // startbyuser false.
            CalendarService.loadResources(StartActivity.this);

            Intent intent_service = new Intent();
            intent_service.putExtra("startbyuser", false);
            intent_service.setClass(StartActivity.this, CalendarService.class);
            startService(intent_service);

            finish();
            Log.d("calendar", "@@@ 1. StartActivity Finished....");
            // finish only marks this activity for closing, so it can still start MainActivity
            // afterwards.
            Intent intent = new Intent();
            intent.setClass(StartActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }

    /** Calendar access granted at the intro: the app starts; refused: the intro stays for another try. */
    static class PermissionCallback implements PermissionUtils.Callback {
        private final StartActivity activity;

        PermissionCallback(StartActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onGranted() {
            activity.startApp();
        }

        @Override
        public void onDenied() {
            activity.setProgressButtonEnabled(true);
        }
    }
}
