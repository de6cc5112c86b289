package info.selmevia.calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventsProbeTest {
    @Test
    public void a() {
        long t = System.currentTimeMillis();
        TestApp.installCalendar();
        TestApp.startService();
        System.out.println("PROBE svc " + (System.currentTimeMillis() - t));
        t = System.currentTimeMillis();
        TestApp.startMain();
        System.out.println("PROBE main " + (System.currentTimeMillis() - t));
    }
    @Test
    public void b() {
        a();
    }
}
