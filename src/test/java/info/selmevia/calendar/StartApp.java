/*
 * Launches the app as the launcher would and reports what the main screen shows. It first seeds
 * one calendar with a single event, installs the billing service and a local weather feed server,
 * then takes StartActivity through its lifecycle. It forwards whatever service and activity
 * intents StartActivity started, to CalendarService and MainActivity. After letting queued work
 * settle, it prints the action bar title and every visible text, and writes the rendered window to
 * a PNG file.
 */
package info.selmevia.calendar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The start command (not a test): launches the app as the launcher does, prints the main screen, writes a PNG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = TestApp.app();
        long calendar = TestApp.installCalendar();
        long now = System.currentTimeMillis();
        // The event starts now and ends 3600000 ms, one hour, later, so it falls on today's
        // screen.
        TestApp.insertEvent(calendar, "Dentist", now, now + 3600000, null);
        StandInBillingService.install(app);
        WeatherFeedServer feeds = new WeatherFeedServer();
        feeds.install();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, StartActivity.class);
        // as on a device, an activity that finishes in onCreate goes no further
        ActivityController<StartActivity> starter = Robolectric.buildActivity(StartActivity.class, launch).create();
        StartActivity start = starter.get();
        if (!start.isFinishing()) {
            starter.start().postCreate(null).resume().visible();
        }
        // Only a service intent that StartActivity actually requested is replayed; when none was
        // started this is null and CalendarService is not run.
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            Robolectric.buildService(CalendarService.class, service).create().startCommand(0, 1);
        }
        Intent next = shadowOf(start).getNextStartedActivity();
        System.out.println("StartActivity started: " + next);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Twenty rounds of idle plus a 100 ms sleep, about two seconds, let work off the main
        // thread post its results; the final idle then runs whatever the last sleep let through.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Action bar title: " + main.getSupportActionBar().getTitle());
        View decor = main.getWindow().getDecorView();
        print(decor);
        // The bitmap takes the decor view's laid-out size, and native graphics mode makes draw
        // produce real pixels; PNG is lossless, so the quality argument of 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + png.getAbsolutePath());
        feeds.stop();
    }

    private static void print(View v) {
        // Both INVISIBLE and GONE views are cut off here together with their whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // Newlines become spaces so each text prints on one line; empty texts are skipped.
            System.out.println("  " + ((TextView) v).getText().toString().replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
