package info.selmevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.rili.kankan.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/** The weather screens, the cache viewers and the 8-hour refresh, against the stand-in feed server. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private WeatherFeedServer server;

    @Before
    public void setUp() throws Exception {
        // the loaders' background fetches run inline; their results still arrive through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new WeatherFeedServer();
        server.install();
        // parsed copies live as long as the process, the cache database only as long as a test
        EventDeleter.clearHkCache();
        EventDeleter.clearHkData();
        EventDeleter.clearMoCache();
        EventDeleter.clearMoData();
        EventDeleter.clearSgWeatherCache();
        EventDeleter.clearTwWeatherCache();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // as MainActivity's menu starts the screens: an Intent with just the class
    private static <T extends Activity> T open(Class<T> c) {
        T a = Robolectric.buildActivity(c, new Intent().setClass(TestApp.app(), c)).setup().get();
        idle();
        return a;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int... ids) {
        StringBuilder s = new StringBuilder();
        for (int id : ids) s.append(s.length() > 0 ? " " : "").append(text(a.getWindow().getDecorView(), id));
        return s.toString();
    }

    private static String str(int id) {
        return TestApp.app().getString(id);
    }

    private static GridView grid(Activity a) {
        return (GridView) a.findViewById(R.id.gridview);
    }

    // the data layout in place of the no-weather one
    private static boolean shown(Activity a) {
        return a.findViewById(R.id.mainWeatherLayout).getVisibility() == View.VISIBLE
                && a.findViewById(R.id.noWeatherLayout).getVisibility() == View.GONE;
    }

    private static View row(AdapterView<?> list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static void menu(Activity a, int id) {
        shadowOf(a).clickMenuItem(id);
        idle();
    }

    /** In the latest single-choice dialog picks item pick and presses OK; returns the preselected item. */
    private static int choose(int pick) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        int before = d.getListView().getCheckedItemPosition();
        d.getListView().setItemChecked(pick, true);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return before;
    }

    private static String sourceDialog(Activity a) {
        a.findViewById(R.id.tvWeatherSource).performClick();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    // action_mgnt (kept hidden in the screens' menus) starts the viewer; its list of cached rows
    private static ListView cacheViewer(Activity a, Class<? extends Activity> viewer, int listId) {
        menu(a, R.id.action_mgnt);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(viewer.getName(), i.getComponent().getClassName());
        return (ListView) Robolectric.buildActivity(viewer, i).setup().get().findViewById(listId);
    }

    private static void offline() {
        shadowOf((ConnectivityManager) TestApp.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    // Job 1: HK current weather, forecast days, refresh, source dialog; job 4: the HK cache viewer
    @Test
    public void hongKong() {
        WeatherHKActivity a = open(WeatherHKActivity.class);
        assertTrue(shown(a)); // the first download replaces the no-weather layout
        assertEquals("Hong Kong Observatory 30°C 78%", text(a, R.id.tvStation, R.id.tvTemp, R.id.tvHumidity));
        assertEquals("The Very Hot Weather Warning is now in force.\n\nSunny periods.",
                text(a, R.id.tvWeatherHkGeneralSituation));
        assertTrue(text(a, R.id.tvReportTime).contains("12:02"));
        assertEquals(7, grid(a).getAdapter().getCount()); // 9 days in the feed, 7 shown by default
        assertEquals("6/3 (Tue) 26-31°C", text(row(grid(a), 1), R.id.tvDate) + " " + text(row(grid(a), 1), R.id.tvTemp));
        assertEquals(View.GONE, a.findViewById(R.id.progressbarLoading).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.airHolderLayout).getVisibility()); // English UI: no AQHI

        int n = server.requests;
        menu(a, R.id.action_refresh);
        assertEquals(n + 2, server.requests);
        assertEquals("30°C", text(a, R.id.tvTemp));
        assertEquals(str(R.string.weather_source_hk), sourceDialog(a));

        ListView rows = cacheViewer(a, WeatherhkMgntActivity.class, R.id.lvWeatherhk);
        assertEquals(2, rows.getAdapter().getCount());
        assertTrue(text(row(rows, 0), R.id.tvContent).contains("Hong Kong Observatory"));
    }

    // Job 1: choosing a station and the number of days; both are saved
    @Test
    public void hongKongStationAndDays() {
        WeatherHKActivity a = open(WeatherHKActivity.class);
        a.findViewById(R.id.tvStation).performClick();
        assertEquals(0, choose(6));
        assertEquals("Sha Tin 32°C", text(a, R.id.tvStation, R.id.tvTemp));
        menu(a, R.id.action_config_forecast);
        assertEquals(2, choose(0)); // 7 days -> 3 days
        assertEquals(3, grid(a).getAdapter().getCount());

        WeatherHKActivity b = open(WeatherHKActivity.class);
        assertEquals("Sha Tin", text(b, R.id.tvStation));
        assertEquals(3, grid(b).getAdapter().getCount());
    }

    // Job 1: in a Chinese UI the station is found by its Chinese name in the Chinese feed
    @Test
    @Config(qualifiers = "zh-rHK")
    public void hongKongStationInChinese() {
        WeatherHKActivity a = open(WeatherHKActivity.class);
        assertEquals("香港天文台 30°C", text(a, R.id.tvStation, R.id.tvTemp));
        a.findViewById(R.id.tvStation).performClick();
        choose(6);
        assertEquals("沙田 32°C", text(a, R.id.tvStation, R.id.tvTemp));
    }

    // Job 1: the AQHI panel (Chinese UI only)
    @Test
    @Config(qualifiers = "zh-rHK")
    public void hongKongAirQuality() {
        WeatherHKActivity a = open(WeatherHKActivity.class);
        assertEquals(View.VISIBLE, a.findViewById(R.id.airHolderLayout).getVisibility());
        TextView general = (TextView) a.findViewById(R.id.tvAqhiGeneral);
        TextView roadside = (TextView) a.findViewById(R.id.tvAqhiRoadside);
        assertEquals("空氣質素健康指數 (一般監測站): 3-5 (低至中)", general.getText().toString());
        assertEquals("空氣質素健康指數 (路邊監測站): 7 (高)", roadside.getText().toString());
        assertEquals(0xFFFF6900, general.getCurrentTextColor());
        assertEquals(0xFFED1B24, roadside.getCurrentTextColor());
    }

    // Job 1: without a network the cached weather and the no-network message
    @Test
    public void hongKongOffline() {
        open(WeatherHKActivity.class);
        offline();
        int n = server.requests;
        WeatherHKActivity a = open(WeatherHKActivity.class);
        assertEquals(str(R.string.no_network_connection), ShadowToast.getTextOfLatestToast());
        assertEquals("Hong Kong Observatory 30°C", text(a, R.id.tvStation, R.id.tvTemp));
        assertEquals(7, grid(a).getAdapter().getCount());
        assertEquals(View.GONE, a.findViewById(R.id.progressbarLoading).getVisibility());
        a.findViewById(R.id.tvStation).performClick(); // the station list needs a network
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(n, server.requests);
    }

    // Job 2: a day picked from the cached HK forecast is returned
    @Test
    public void selectDateFromHkForecast() {
        AppUtils.updateWeatherHk(TestApp.app(), true, null);
        idle();
        WeatherHKSelectDateActivity a = open(WeatherHKSelectDateActivity.class);
        GridView g = grid(a);
        assertEquals(9, g.getAdapter().getCount());
        g.performItemClick(row(g, 2), 2, 2);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent r = shadowOf(a).getResultIntent();
        assertEquals("2025 5 4", r.getIntExtra("year", 0) + " " + r.getIntExtra("month", 0) + " " + r.getIntExtra("day", 0));
        assertTrue(a.isFinishing());
    }

    // Job 3 (Macau): conditions, forecast, refresh, days, source; job 4: the Macau cache viewer
    @Test
    public void macau() {
        WeatherMOActivity a = open(WeatherMOActivity.class);
        assertTrue(shown(a));
        assertEquals("Macau 28°C 82%", text(a, R.id.tvStation, R.id.tvTemp, R.id.tvHumidity));
        assertEquals("15km/h (moderate) Southeast", text(a, R.id.tvWindSpeed, R.id.tvWindDescription, R.id.tvWindDirection));
        assertEquals(7, grid(a).getAdapter().getCount());
        assertEquals("26-31°C", text(row(grid(a), 0), R.id.tvTemp));
        int n = server.requests;
        menu(a, R.id.action_refresh);
        assertEquals(n + 2, server.requests);
        assertEquals(View.GONE, a.findViewById(R.id.progressbarLoading).getVisibility());
        menu(a, R.id.action_config_forecast);
        assertEquals(2, choose(0));
        assertEquals(3, grid(a).getAdapter().getCount());
        assertEquals(str(R.string.weather_source_mo), sourceDialog(a));

        ListView rows = cacheViewer(a, WeathermoMgntActivity.class, R.id.lvWeatherhk);
        assertEquals(2, rows.getAdapter().getCount());
        assertTrue(text(row(rows, 0), R.id.tvContent).contains("<actual"));
        assertEquals(DatabaseUtils.longForQuery(new WeatherDbHelper(TestApp.app()).getReadableDatabase(),
                "SELECT idpk FROM weathermo", null), ((WeathermoEntry) rows.getAdapter().getItem(0)).idpk);
    }

    // Job 3 (Singapore): forecast, refresh, days, source
    @Test
    public void singapore() {
        WeatherSGActivity a = open(WeatherSGActivity.class);
        assertTrue(shown(a));
        assertEquals("Singapore 32°C 25°C", text(a, R.id.tvStation, R.id.tvTempMax, R.id.tvTempMin));
        assertEquals("Thundery Showers 55 - 90% SW 10 - 20km/h",
                text(a, R.id.tvWeatherSgGeneralSituation, R.id.tvRelativeHumidity, R.id.tvWindSpeed));
        assertTrue(text(a, R.id.tvReportTime).startsWith("2025-06-02 (Mon)"));
        assertEquals(3, grid(a).getAdapter().getCount());
        int n = server.requests;
        menu(a, R.id.action_refresh);
        assertEquals(n + 1, server.requests);
        menu(a, R.id.action_config_forecast);
        assertEquals(2, choose(0)); // 4 days -> 2 days: the top one and one in the grid
        assertEquals(1, grid(a).getAdapter().getCount());
        assertEquals(str(R.string.weather_source_sg), sourceDialog(a));
    }

    // Job 3 (Taiwan): forecast, refresh, days, source, region choice; job 4: the Taiwan cache viewer
    @Test
    public void taiwan() {
        WeatherTWActivity a = open(WeatherTWActivity.class);
        assertTrue(shown(a));
        assertEquals("Taipei City 30°C 24°C Cloudy", text(a, R.id.tvStation, R.id.tvTempMax, R.id.tvTempMin,
                R.id.tvWeatherTwGeneralSituation));
        assertEquals("10% 6 70", text(a, R.id.tvRainProbability, R.id.tvUVIndex, R.id.tvRelativeHumidity));
        assertEquals(6, grid(a).getAdapter().getCount());
        int n = server.requests;
        menu(a, R.id.action_refresh);
        assertEquals(n + 1, server.requests);
        menu(a, R.id.action_config_forecast);
        assertEquals(2, choose(0));
        assertEquals(2, grid(a).getAdapter().getCount());
        assertEquals(str(R.string.weather_source_tw), sourceDialog(a));

        a.findViewById(R.id.tvStation).performClick();
        assertEquals(1, choose(14));
        assertEquals("Kaohsiung City 32°C 26°C Sunny", text(a, R.id.tvStation, R.id.tvTempMax, R.id.tvTempMin,
                R.id.tvWeatherTwGeneralSituation));
        assertEquals("Thundershowers", text(row(grid(a), 3), R.id.tvDesc));
        assertEquals("Kaohsiung City", text(open(WeatherTWActivity.class), R.id.tvStation));

        ListView rows = cacheViewer(a, WeathertwMgntActivity.class, R.id.lvWeathertw);
        assertEquals(1, rows.getAdapter().getCount());
    }

    // Job 5: CalendarService schedules the refresh every 8 h; the job fills every region's cache, which the
    // screens then show offline; a second run while the cache is fresh asks nothing
    @Test
    public void refreshJobFillsCache() {
        TestApp.startService();
        JobInfo job = TestApp.app().getSystemService(JobScheduler.class).getPendingJob(18088);
        assertEquals(UpdateAllWeatherJobService.class.getName(), job.getService().getClassName());
        assertEquals(8 * 3600 * 1000L, job.getIntervalMillis());

        int n = server.requests;
        UpdateAllWeatherJobService service = Robolectric.buildService(UpdateAllWeatherJobService.class).create().get();
        service.onStartJob(null);
        idle();
        assertEquals(n + 6, server.requests);
        SQLiteDatabase db = new WeatherDbHelper(TestApp.app()).getReadableDatabase();
        StringBuilder rows = new StringBuilder();
        for (String table : new String[] {"weatherhk", "weathermo", "weathersg", "weathertw"}) {
            rows.append(DatabaseUtils.queryNumEntries(db, table));
        }
        assertEquals("2211", rows.toString());
        service.onStartJob(null);
        idle();
        assertEquals(n + 6, server.requests);

        offline();
        assertEquals("Taipei City", text(open(WeatherTWActivity.class), R.id.tvStation));
        assertEquals("Singapore 32°C", text(open(WeatherSGActivity.class), R.id.tvStation, R.id.tvTempMax));
    }

    // Rules: a feed missing a required field is not cached (the old data stays) and an AQHI entry missing a
    // field drops the panel; an unreachable server leaves the cached data, or the no-weather layout
    @Test
    @Config(qualifiers = "zh-rHK")
    public void brokenFeedAndUnreachableServer() throws Exception {
        // a Chinese (Traditional) screen asks for the "tc" feeds: good ones first, then one missing a field
        Path root = tmp.newFolder("weather").toPath();
        Path good = new File("stubs/test/resources/weather").toPath();
        Files.createDirectories(root.resolve("hk"));
        Files.createDirectories(root.resolve("aqhi"));
        Files.copy(good.resolve("hk/weather_tc_rhrread.json"), root.resolve("hk/weather_tc_rhrread.json"));
        Files.copy(good.resolve("hk/weather_tc_fnd.json"), root.resolve("hk/weather_tc_fnd.json"));
        Files.writeString(root.resolve("aqhi/aqhi.json"),
                Files.readString(good.resolve("aqhi/aqhi.json")).replaceFirst(",\"publish_date\":\"[^\"]*\"", ""));
        server.stop();
        server = new WeatherFeedServer(root.toFile());
        server.install();
        open(WeatherHKActivity.class);
        Files.writeString(root.resolve("hk/weather_tc_rhrread.json"),
                Files.readString(good.resolve("hk/weather_tc_rhrread.json")).replace("\"humidity\"", "\"humid\""));

        int n = server.requests;
        WeatherHKActivity a = open(WeatherHKActivity.class);
        assertEquals(n + 2, server.requests); // the current-weather feed failed, so the forecast was not asked
        assertEquals(View.GONE, a.findViewById(R.id.airHolderLayout).getVisibility());
        assertEquals("30°C 78%", text(a, R.id.tvTemp, R.id.tvHumidity));

        server.stop();
        menu(a, R.id.action_refresh);
        assertEquals("30°C", text(a, R.id.tvTemp));
        assertEquals(View.GONE, a.findViewById(R.id.progressbarLoading).getVisibility());
        WeatherMOActivity m = open(WeatherMOActivity.class);
        assertEquals(View.VISIBLE, m.findViewById(R.id.noWeatherLayout).getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.progressbarLoading).getVisibility());
    }
}
