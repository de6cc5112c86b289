/*
 * Panel showing extra information for one date. It shows sunrise and sunset, a lunar date line
 * with a moon icon, and, depending on mode, lunar almanac details, Japanese lunar details or a
 * plain block. bindDay inflates the layout, chooses the visible sections, wires the buttons and
 * fills the texts; the next-day buttons rebind the same view for the following date. Sun times are
 * cached in static tables keyed by date and coordinates. Static helpers show a countdown
 * location-lookup dialog and either request a network-provider fix or check location settings
 * through Play services.
 */
package info.selmevia.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.rili.kankan.R;

import java.util.Calendar;
import java.util.Hashtable;

public class DayExtraInfoView extends LinearLayout {

    private Button lunarCheckButton;
    private Button japLunarCheckButton;
    private Button nextButton;
    private Button nextButton2;

    private ImageView moonPhaseImage;

    private TextView sunriseText;
    private TextView sunsetText;
    private TextView moonPhaseText;
    private TextView animalText;
    private TextView goodHourText;
    private TextView goodDirectionText;
    private TextView canDoText;
    private TextView cannotDoText;
    private TextView japNameText;
    private TextView japLunarText;
    private TextView sixYukText;

    /**
     * Almanac section, shown only in lunar mode when day information was found.
     */
    private LinearLayout lunarExtraLayout;

    /**
     * Shown only when neither lunar nor Japanese mode is on; it carries its own next button.
     */
    private LinearLayout noLunarLayout;

    /**
     * Japanese lunar section, visible only in Japanese mode.
     */
    private LinearLayout japLunarLayout;

    private LayoutInflater inflater;

    private View view;

    /**
     * Set by bindDay and read by every click listener; it stays null until the first bind.
     */
    Context context;

    /**
     * The date shown, with the month 1-based as callers pass it. It is converted to 0-based only
     * when a Calendar is built.
     */
    int year = 0;
    int month = 0;
    int day = 0;

    // Opens Google Maps so the user can fix the current location
    static void openGoogleMaps(Context context) {
        try {
            Intent intent = new Intent();
            intent.setPackage("com.google.android.apps.maps");
            intent.setAction(Intent.ACTION_VIEW);
            // The intent is limited to the Maps package. When nothing resolves it, a toast reports
            // that Maps is unavailable instead of the start throwing.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
                Toast.makeText(context, context.getString(R.string.google_map_hint), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, context.getString(R.string.google_map_not_available), Toast.LENGTH_SHORT).show();
            }
            // Set after both branches, so the retry flag is raised even when no maps app was
            // found.
            MainActivity.locationRetryFlag = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Both constructors only create the empty container; nothing is shown until bindDay runs.
     */
    public DayExtraInfoView(Context context) {
        super(context);
    }

    public DayExtraInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each call inflates a fresh layout and appends it. Callers that rebind, such as
     * NextDayClickListener, must remove the old children first, or the panels stack up.
     */
    public final void bindDay(final Context ctx, final int y, final int m, final int d) {
        context = ctx;

        year = y;
        month = m;
        day = d;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent; its layout params are supplied when it is added at the end of
        // this method.
        view = inflater.inflate(R.layout.day_extra_info, null);

        sunriseText = (TextView) view.findViewById(R.id.tvSunrise);
        sunsetText = (TextView) view.findViewById(R.id.tvSunset);
        moonPhaseText = (TextView) view.findViewById(R.id.tvMoonPhase);
        moonPhaseImage = (ImageView) view.findViewById(R.id.ivMoonPhase);
        nextButton = (Button) view.findViewById(R.id.btnNext);

        lunarExtraLayout = (LinearLayout) view.findViewById(R.id.lunarExtraLayout);
        animalText = (TextView) view.findViewById(R.id.tvAnimal);
        canDoText = (TextView) view.findViewById(R.id.tvCanDo);
        cannotDoText = (TextView) view.findViewById(R.id.tvCannotDo);
        goodHourText = (TextView) view.findViewById(R.id.tvGoodHour);
        goodDirectionText = (TextView) view.findViewById(R.id.tvGoodDirection);
        lunarCheckButton = (Button) view.findViewById(R.id.btnLunarCheck);

        noLunarLayout = (LinearLayout) view.findViewById(R.id.noLunarFullDayLayout);
        nextButton2 = (Button) view.findViewById(R.id.btnNext2);


        japLunarLayout = (LinearLayout) view.findViewById(R.id.japLunarExtraLayout);
        japLunarCheckButton = (Button) view.findViewById(R.id.btnJapLunarCheck);
        japNameText = (TextView) view.findViewById(R.id.tvJapName);
        japLunarText = (TextView) view.findViewById(R.id.tvJapLunar);
        sixYukText = (TextView) view.findViewById(R.id.tvSixYuk);

        // Three layouts are possible. With neither lunar nor Japanese mode, the no-lunar block
        // shows with its own next button. Otherwise the top next button shows, and the Japanese
        // block appears only in Japanese mode.
        if (!AppUtils.isLunarMode() && !AppConfig.japaneseMode) {
            nextButton.setVisibility(GONE);
            noLunarLayout.setVisibility(VISIBLE);
            japLunarLayout.setVisibility(GONE);
        } else {
            noLunarLayout.setVisibility(GONE);
            nextButton.setVisibility(VISIBLE);
            if (AppConfig.japaneseMode) {
                japLunarLayout.setVisibility(VISIBLE);
            } else {
                japLunarLayout.setVisibility(GONE);
            }
        }

        // Both next buttons share one behavior, so whichever block is visible can advance the
        // date.
        nextButton.setOnClickListener(new NextDayClickListener(this));
        nextButton2.setOnClickListener(new NextDayClickListener(this));
        lunarCheckButton.setOnClickListener(new LunarCheckClickListener(this));
        japLunarCheckButton.setOnClickListener(new JapLunarCheckClickListener(this));
        // By default, tapping a sun time opens the map picker. loadSunTimes replaces these
        // listeners with the location-lookup ones when no coordinates are set.
        sunriseText.setOnClickListener(new MapPickClickListener(this));
        sunsetText.setOnClickListener(new MapPickClickListener(this));

        loadSunTimes();

        String lunarDateText = AppUtils.getLunarDateText(context, day, month, year);

        moonPhaseText.setText(lunarDateText);

        int moonIcon = AppUtils.getMoonPhaseIcon(day, month, year);

        moonPhaseImage.setImageResource(moonIcon);

        int yr = y;
        int mth = m;
        int dy = d;

        if (AppUtils.isLunarMode()) {
            // createCalendar takes a 0-based month, hence mth - 1; m = 3 becomes Calendar month 2,
            // which is March.
            Calendar c = AppUtils.createCalendar(dy, mth - 1, yr);

            // Time fields are zeroed so the lookup sees the start of the day.
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);

            DayInfoLoader loader = new DayInfoLoader();
            DayInfo info = loader.getDayInfo(c);

            if (info != null) {

                String canlabel = context.getString(R.string.cando) + ": ";
                String cannotlabel = context.getString(R.string.cannotdo) + ": ";

                boolean hasCan = false;
                boolean hasCannot = false;

                // Emptiness is tested on the raw strings, before they are localized below.
                if (!info.canDo.equals("")) {
                    hasCan = true;
                }

                if (!info.cannotDo.equals("")) {
                    hasCannot = true;
                }

                boolean yearBreak = info.yearBreak;
                boolean split = info.fourSplit;
                boolean end = info.fourEnd;
                boolean upsor = info.upsor;

                // Localization overwrites the fields of the returned DayInfo in place.
                info.conflictDay = AppUtils.localize(context, info.conflictDay);
                info.conflictAnimal = AppUtils.localize(context, info.conflictAnimal);

                info.canDo = AppUtils.localize(context, info.canDo);
                info.cannotDo = AppUtils.localize(context, info.cannotDo);


                String showtxt = info.formatHour(context.getString(R.string.hour_unit));
                goodHourText.setText(context.getString(R.string.good_hour) + ": " + showtxt);

                showtxt = DayDetailFormatter.format(info.directions, context.getString(R.string.fook) + ": ", context.getString(R.string.hey) + ": ", context.getString(R.string.choi) + ": ", context.getString(R.string.qperson1) + ": ", context.getString(R.string.qperson2) + ": ");

                goodDirectionText.setText(showtxt);

                // A conflictIndex of -1 means no conflict, and animalText keeps its layout text.
                if (info.conflictIndex != -1) {
                    String conflictText = info.conflictDay + context.getString(R.string.conflict_day_postfix) + " " + context.getString(R.string.conflict_with) + " " + info.conflictAnimal + context.getString(R.string.conflict_animal_postfix);
                    animalText.setText(conflictText);
                }

                // Priority order: four-split, four-end, year-break and upsor days each replace
                // both lists with a single warning. Only when none applies are the can and cannot
                // lists shown. If both lists are empty, no branch runs and both texts keep their
                // layout visibility.
                if (split) {

                    showtxt = context.getString(R.string.not_do_big_thing_4split);
                    cannotDoText.setText(showtxt);
                    canDoText.setVisibility(GONE);
                    cannotDoText.setVisibility(VISIBLE);

                } else if (end) {

                    showtxt = context.getString(R.string.not_do_big_thing_4end);
                    cannotDoText.setText(showtxt);
                    canDoText.setVisibility(GONE);
                    cannotDoText.setVisibility(VISIBLE);

                } else if (yearBreak) {

                    showtxt = context.getString(R.string.not_do_big_thing_year_break);
                    cannotDoText.setText(showtxt);
                    canDoText.setVisibility(GONE);
                    cannotDoText.setVisibility(VISIBLE);

                } else if (upsor) {

                    showtxt = context.getString(R.string.not_do_big_thing_upsor);
                    cannotDoText.setText(showtxt);
                    canDoText.setVisibility(GONE);
                    cannotDoText.setVisibility(VISIBLE);

                } else if (hasCan && hasCannot) {

                    canDoText.setText(canlabel + info.canDo);
                    cannotDoText.setText(cannotlabel + info.cannotDo);
                    canDoText.setVisibility(VISIBLE);
                    cannotDoText.setVisibility(VISIBLE);

                } else if (hasCan) {
                    canDoText.setText(canlabel + info.canDo);
                    canDoText.setVisibility(VISIBLE);
                    cannotDoText.setVisibility(GONE);

                } else if (hasCannot) {

                    cannotDoText.setText(cannotlabel + info.cannotDo);
                    canDoText.setVisibility(GONE);
                    cannotDoText.setVisibility(VISIBLE);
                }
                // The almanac section is shown whenever a DayInfo was found, even if both lists
                // were empty.
                lunarExtraLayout.setVisibility(VISIBLE);
            } else {
                lunarExtraLayout.setVisibility(GONE);
            }

        } else if (AppConfig.japaneseMode) {

            Calendar c = AppUtils.createCalendar(dy, mth - 1, yr);
            JapaneseCalendarHelper cal = new JapaneseCalendarHelper(c);
            String sixy = "";

            // The six-yuk text stays empty unless lunar festivals are enabled.
            if (AppConfig.showLunarFestival) {
                sixy = cal.getSixYukText();
            }

            String moonDay = cal.getLunarDay();

            GanzhiYear gzY = GanzhiProvider.getGanzhi(context, cal.lunarYear);

            // Joins the lunar-calendar label, the stem and branch of the lunar year, and the lunar
            // day.
            String jp = context.getString(R.string.lunar_calendar) + " " + gzY.stem + gzY.branch + "年 " + moonDay + "日 ";

            sixYukText.setText(sixy);
            japLunarText.setText(jp);


            // LunarYearFormatter also receives the month as mth - 1.
            japNameText.setText(LunarYearFormatter.format(dy, mth - 1, yr));

            lunarExtraLayout.setVisibility(GONE);

        } else {
            lunarExtraLayout.setVisibility(GONE);
        }

        // Added last, after all texts and visibilities are set: full width, with height wrapping
        // the content.
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

    }

    /**
     * Static caches shared by every instance, keyed by formatCalendarKey and location, and never
     * cleared here. Only non-null results are stored, so failed lookups are retried on the next
     * bind. Hashtable gives synchronized access.
     */
    private static Hashtable<String, SunTimeInfo> sunriseCache = new Hashtable<String, SunTimeInfo>();
    private static Hashtable<String, SunTimeInfo> sunsetCache = new Hashtable<String, SunTimeInfo>();

    /**
     * Fills the sun texts from the cache or computes them. Any exception is printed and leaves the
     * texts as they were.
     */
    private void loadSunTimes() {

        try {

            if (context == null) {

                return;

            } else {

                boolean gpsEnabled = AppUtils.isGpsEnabled(context);
                boolean networkEnabled = AppUtils.isNetworkEnabled(context);
                // The device counts as able to locate when either the GPS or the network provider
                // is enabled.
                boolean locationServiceEnabled = gpsEnabled || networkEnabled;

                boolean locationPermissionGranted = PermissionHelper.hasPermissions(context, MainActivity.locationPermissions);

                boolean useLocationFeature = AppConfig.getInstance(context).isLocationLookupEnabled();
                boolean customLocationEnabled = !AppConfig.getInstance(context).getCustomLocation().equals("");

                // Sun times are computed when the device can locate with permission, when the
                // lookup feature is on, or when a custom location is set. Otherwise this block is
                // skipped and the texts keep their layout values.
                if ((locationPermissionGranted && locationServiceEnabled) || useLocationFeature || customLocationEnabled) {

                    Calendar c = AppUtils.createCalendar(day, month - 1, year);
                    // The key joins the date key with the current coordinates, so the same date at
                    // other coordinates gets its own cache entry.
                    String key = AppUtils.formatCalendarKey(c) + " " + AppConfig.latitude + "," + AppConfig.longitude;

                    SunTimeInfo sunriseInfo = null;
                    SunTimeInfo sunsetInfo = null;

                    // Only sunriseCache decides between computing and reading. A key with a
                    // sunrise entry but no sunset entry reads a null sunset and shows the prompt
                    // below.
                    if (!sunriseCache.containsKey(key)) {

                        // A fresh fix is requested only when the lookup feature is off, the device
                        // can locate, and no location is known yet. The times are still computed
                        // right away in this same call.
                        if (!(useLocationFeature) && locationPermissionGranted && locationServiceEnabled && (MainActivity.lastLocation == null)) {

                            MainActivity.requestLocation(context, true);
                        }

                        sunriseInfo = AppUtils.getSunriseTimes(context, "", c);
                        sunsetInfo = AppUtils.getSunsetTimes(context, "", c);

                        if (sunriseInfo != null) {
                            sunriseCache.put(key, sunriseInfo);
                        }

                        if (sunsetInfo != null) {
                            sunsetCache.put(key, sunsetInfo);
                        }

                    } else {

                        sunriseInfo = sunriseCache.get(key);
                        sunsetInfo = sunsetCache.get(key);

                    }

                    // If either time is missing, both texts show the location prompt.
                    if ((sunriseInfo == null) || (sunsetInfo == null)) {

                        sunriseText.setText(context.getString(R.string.require_location_info));
                        sunsetText.setText(context.getString(R.string.require_location_info));

                    } else {

                        try {

                            // Formats each Calendar's Date with the shared time-of-day format from
                            // CalendarService.
                            sunriseText.setText(CalendarService.timeOfDayFormat.format(sunriseInfo.time.getTime()));

                            sunsetText.setText(CalendarService.timeOfDayFormat.format(sunsetInfo.time.getTime()));

                        } catch (Exception ex) {
                            ex.printStackTrace();

                            if (context != null) {
                                sunriseText.setText(context.getString(R.string.require_location_info));
                                sunsetText.setText(context.getString(R.string.require_location_info));
                            } else {
                                sunriseText.setText("-");
                                sunsetText.setText("-");
                            }
                        }

                    }
                }

                // Runs even after times were shown. When both coordinates are unset, both texts
                // are overwritten with the prompt, and tapping them opens the location lookup
                // instead of the map picker.
                if (AppUtils.isUnset(AppConfig.latitude) && AppUtils.isUnset(AppConfig.longitude)) {

                    AppUtils.makeClickable(sunriseText);
                    AppUtils.makeClickable(sunsetText);

                    sunriseText.setText(context.getString(R.string.require_location_info));
                    sunsetText.setText(context.getString(R.string.require_location_info));

                    sunriseText.setOnClickListener(new SunriseClickListener(this));
                    sunsetText.setOnClickListener(new SunsetClickListener(this));

                }

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Static so that any listener can close the dialog and stop the timer. Only one lookup is
     * tracked at a time.
     */
    private static AlertDialog locationDialog;
    private static CountDownTimer countDownTimer;

    /**
     * Needs Appi.mainActivity for the permission request and does nothing without it. Any earlier
     * lookup is dismissed first, so only one dialog and one timer run.
     */
    public static void showLocationLookup(final Context context) {

        if (context == null) return;

        if (Appi.mainActivity == null) return;

        dismissLocationLookup();

        boolean fine = (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);

        boolean coarse = fine;

        if (!(fine || coarse)) {

            // When permission is missing, it is requested with code 16 and the method returns
            // without a dialog, so the lookup has to be opened again afterwards.
            ActivityCompat.requestPermissions(Appi.mainActivity, MainActivity.locationPermissions, 16);

            return;
        }

        // Asks MainActivity for a location before the dialog appears.
        MainActivity.requestLocation(context, false);
        String title = context.getString(R.string.lookup_location_title);
        String positiveText = context.getString(R.string.open_google_maps);
        String negativeText = context.getString(R.string.close);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_location_lookup, null);

        TextView counterText = (TextView) view.findViewById(R.id.tvCounter);
        view.findViewById(R.id.progress);
        RelativeLayout loadingLayout = (RelativeLayout) view.findViewById(R.id.loadingLayout);

        // The negative button cancels the lookup; the positive button closes it and opens Maps.
        locationDialog = AppUtils.createDialog(context, title, negativeText, positiveText, new CancelLookupClickListener(), new MapOpenClickListener(context), view, false);

        // 10300 ms with 1000 ms ticks gives roughly ten ticks, so the counter climbs to about 10
        // before onFinish hides the loading row.
        long futureInMillis = 10300;

        long counterInterval = 1000;

        // The count lives in a holder object so the timer can increment it; it starts at 0.
        final CountdownState counterValue = new CountdownState();
        counterValue.value = 0;

        LocationCountdownTimer localCountDownTimer = new LocationCountdownTimer(futureInMillis, counterInterval, counterValue, counterText, loadingLayout);

        // start() returns the timer itself, which is kept so dismissLocationLookup can cancel it.
        countDownTimer = localCountDownTimer.start();

        locationDialog.show();

    }

    /**
     * Can be called when nothing is showing: each part is null-checked, and exceptions are
     * printed.
     */
    public static void dismissLocationLookup() {

        try {

            if (locationDialog != null) {

                if (locationDialog.isShowing()) {
                    locationDialog.dismiss();
                }

            }

            if (countDownTimer != null) {
                countDownTimer.cancel();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Without Play services, it listens on the network provider and never runs r. With Play
     * services, it checks the location settings and runs r only once they already fit.
     */
    public static void requestLocation(final Activity activity, final Runnable r) {

        if (activity == null) {
            return;
        }

        if (!AppUtils.isPlayServicesAvailable(activity)) {

            new LocationRequest();

            LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

            boolean fine = (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);

            boolean coarse = fine;

            // Without location permission, the method returns without requesting updates.
            if (!(fine || coarse)) {
                return;
            }

            NetworkLocationListener listener = new NetworkLocationListener(activity, locationManager);

            if (locationManager != null) {
                // A zero interval and zero distance ask for updates as often as the provider gives
                // them. The listener removes itself after the first fix.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, listener);
            }

        } else {

            LocationRequest locationRequest = new LocationRequest();
            // Balanced accuracy, with updates every 5 seconds and at most once per second.
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            locationRequest.setInterval(5000L);
            locationRequest.setFastestInterval(1000L);

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(locationRequest);
            builder.setAlwaysShow(true);
            LocationSettingsRequest settingsRequest = builder.build();

            SettingsClient settingsClient = LocationServices.getSettingsClient(activity);

            // The result arrives asynchronously in LocationSettingsCallback.
            settingsClient.checkLocationSettings(settingsRequest).addOnCompleteListener(new LocationSettingsCallback(r, activity));

        }

    }

    /** Shows the next day in this panel. */
    static class NextDayClickListener implements View.OnClickListener {
        private final DayExtraInfoView view;

        NextDayClickListener(DayExtraInfoView view) {
            this.view = view;
        }

        @Override
        public void onClick(View v) {
            // Adding a day through Calendar rolls month and year over; day 31 of month 1 becomes
            // day 1 of month 2. The month is converted back to 1-based for bindDay.
            Calendar c = AppUtils.createCalendar(view.day, view.month - 1, view.year);
            c.add(Calendar.DATE, 1);
            // Old children are removed first because bindDay appends a fresh layout.
            view.removeAllViews();
            view.bindDay(view.context, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE));
        }
    }

    /** Opens the day's lunar date details (month 1-based). */
    static class LunarCheckClickListener implements View.OnClickListener {
        private final DayExtraInfoView view;

        LunarCheckClickListener(DayExtraInfoView view) {
            this.view = view;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(view.context, LunarDateCheckActivity.class);
            intent.putExtra("day", view.day);
            intent.putExtra("month", view.month);
            intent.putExtra("year", view.year);
            view.context.startActivity(intent);
        }
    }

    /**
     * Same action as LunarCheckClickListener: the Japanese check button opens the same lunar date
     * screen with the same extras.
     */
    static class JapLunarCheckClickListener extends LunarCheckClickListener {
        JapLunarCheckClickListener(DayExtraInfoView view) {
            super(view);
        }
    }

    /** The "location needed" prompt opens the location lookup. */
    static class SunriseClickListener implements View.OnClickListener {
        private final DayExtraInfoView view;

        SunriseClickListener(DayExtraInfoView view) {
            this.view = view;
        }

        @Override
        public void onClick(View v) {
            showLocationLookup(view.context);
        }
    }

    /**
     * Same action as SunriseClickListener, attached to the sunset text.
     */
    static class SunsetClickListener extends SunriseClickListener {
        SunsetClickListener(DayExtraInfoView view) {
            super(view);
        }
    }

    /** With a location, the sun times open the map to pick the place; the activity takes the result (12). */
    static class MapPickClickListener implements View.OnClickListener {
        private final DayExtraInfoView view;

        MapPickClickListener(DayExtraInfoView view) {
            this.view = view;
        }

        /**
         * Casts the context to Activity, so the view must be bound with an activity context for
         * this tap to work.
         */
        @Override
        public void onClick(View v) {
            ((Activity) view.context).startActivityForResult(new Intent(view.context, MapActivity.class), 12);
        }
    }

    /**
     * Negative dialog button: closes the dialog and stops the countdown.
     */
    static class CancelLookupClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dismissLocationLookup();
        }
    }

    /**
     * Positive dialog button: closes the lookup, then opens Maps with the context given at
     * creation.
     */
    static class MapOpenClickListener implements DialogInterface.OnClickListener {
        private final Context context;

        MapOpenClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dismissLocationLookup();
            openGoogleMaps(context);
        }
    }

    /** Seconds counted by the lookup timer. */
    static class CountdownState {
        int value;
    }

    /** Shows the seconds waited so far; at the end the waiting row is hidden. */
    static class LocationCountdownTimer extends CountDownTimer {
        private final CountdownState state;
        private final TextView counterText;
        private final RelativeLayout loadingLayout;

        LocationCountdownTimer(long millis, long interval, CountdownState state, TextView counterText, RelativeLayout loadingLayout) {
            super(millis, interval);
            this.state = state;
            this.counterText = counterText;
            this.loadingLayout = loadingLayout;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // CountDownTimer delivers its first tick right after start, so the counter shows 1
            // almost immediately.
            state.value++;
            counterText.setText(String.valueOf(state.value));
        }

        @Override
        public void onFinish() {
            // Hides only the loading row; the dialog stays open until it is dismissed.
            loadingLayout.setVisibility(GONE);
        }
    }

    /** One network-provider fix: saved as the app's location, then updates stop. */
    static class NetworkLocationListener implements LocationListener {
        private final Activity activity;
        private final LocationManager locationManager;

        NetworkLocationListener(Activity activity, LocationManager locationManager) {
            this.activity = activity;
            this.locationManager = locationManager;
        }

        @Override
        public void onLocationChanged(Location location) {
            // Removed first so that only one fix is handled per request.
            locationManager.removeUpdates(this);
            MainActivity.lastLocation = location;
            // The coordinates are stored as strings through AppUtils.saveLocation, and the fix is
            // also kept in MainActivity.lastLocation.
            AppUtils.saveLocation(activity, String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
            // Closes any open lookup dialog once a fix arrives.
            dismissLocationLookup();
        }

        @Override
        public void onStatusChanged(String provider, int status, android.os.Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    /**
     * Location settings fit: r runs. Otherwise, when the user can fix them, the system dialog is
     * shown; its answer comes back to the activity as request 10101.
     */
    static class LocationSettingsCallback implements OnCompleteListener<LocationSettingsResponse> {
        private final Runnable r;
        private final Activity activity;

        LocationSettingsCallback(Runnable r, Activity activity) {
            this.r = r;
            this.activity = activity;
        }

        @Override
        public void onComplete(Task<LocationSettingsResponse> task) {
            try {
                // getResult throws ApiException when the settings do not fit, so r runs only on
                // success.
                task.getResult(ApiException.class);
                if (r != null) {
                    r.run();
                }
            } catch (ApiException ex) {
                // Only a resolvable status opens the system dialog. Any other status code ends
                // here without calling r.
                if (ex.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                    try {
                        ((ResolvableApiException) ex).startResolutionForResult(activity, 10101);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
