/*
 * Draws a zodiac-style wheel: rings of text and icons placed around a central image using
 * ConstraintLayout circular positioning. onCreate reads the "selection" extra and passes it to
 * static ring builders. Each builder loads a string array and sizes its ring as a fraction of half
 * the smaller screen side. It then adds one view per entry at equal angles around ivCenter,
 * starting from layout params copied from the sample TextView. addSignNames returns the position
 * of the sign that matched the selection, and addDateLabels uses it to pick the darker date.
 * addInnerRing and addConstellationLabels build further rings with the same placement scheme.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rili.kankan.R;

import java.util.ArrayList;
import java.util.Arrays;

public class Star28ShowActivity extends BannerActivity {

    private ImageView centerImage;
    private ConstraintLayout holderLayout;
    /**
     * Starts empty and is replaced by the intent extra, which is null when the extra is absent;
     * every ring builder that matches against it checks for both null and empty first.
     */
    private String selection = "";
    /**
     * Its layout params are the starting params for every ring view; each copy then has its circle
     * fields overridden.
     */
    private TextView sampleView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.initActivity(this, this);


        Intent intent = getIntent();
        // Only the extra is read here; a missing extra leaves selection null rather than empty.
        if (intent != null) {
            selection = intent.getStringExtra("selection");
        }

        // The layout has to be set before the findViewById calls below, which return null
        // otherwise.
        setContentView(R.layout.activity_stars_28_show);

        holderLayout = findViewById(R.id.holderConstraintLayout);
        centerImage = findViewById(R.id.ivCenter);
        sampleView = findViewById(R.id.tvSample);

        centerImage.setImageResource(R.drawable.ic_stars_28_center);

        // Replaces the image set on the previous line, so ivCenter shows ic_stars_earth; it is
        // also the anchor every ring is positioned around.
        centerImage.setImageResource(R.drawable.ic_stars_earth);

        // The returned index is the position of the matched sign, or -1 when nothing matches.
        // addDateLabels highlights the label at that same position, so both string arrays must
        // list the signs in the same order.
        int index = addSignNames(this, holderLayout, sampleView, selection, false);
        // Uses the same array and angle step as addSignNames, so the visible sunrise icon sits at
        // the same angle as the highlighted sign, on a smaller ring.
        addSunriseIcons(this, holderLayout, sampleView, selection, false);
        addDateLabels(this, holderLayout, sampleView, false, index);

        // Assumes the activity theme provides an action bar, since getSupportActionBar returns
        // null otherwise.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        AppUtils.onActionBarReady();

        setTitle(getString(R.string.constellation));
        completeSetup(this);
    }

    /**
     * Writes each entry of star28Inner1Array as bold text on a ring. The radius is 0.7 of the base
     * fraction (0.4, or 0.5 on large screens) of half the smaller screen side. The result has a
     * floor of 50 before the dp conversion.
     */
    public static void addInnerRing(Context context, ConstraintLayout holderLayout, TextView sampleView, boolean isDiagram) {
        float sampleRadius = 0.4f;
        if (AppUtils.isLargeScreen(context)) {
            sampleRadius = 0.5f;
        }

        // Gives 0.7 × 0.4 = 0.28 on normal screens and 0.7 × 0.5 = 0.35 on large ones.
        float sampleOuterRadiusPercent = 0.7f * sampleRadius;

        float minScreenSize = getMinScreenSize(context);

        float sampleOuterRadius = minScreenSize * sampleOuterRadiusPercent / 2;

        // With minScreenSize 300 the radius would be 300 × 0.28 / 2 = 42, which is raised to 50
        // here.
        if (sampleOuterRadius < 50.0f) {
            sampleOuterRadius = 50.0f;
        }

        ArrayList<String> longNames = new ArrayList<String>();

        longNames.addAll(Arrays.asList(context.getResources().getStringArray(R.array.star28Inner1Array)));

        int degree = 0;

        // Whole degrees after rounding: 12 entries give 30, but 7 give 360/7 ≈ 51.43 → 51, so the
        // last label sits at 306 and the gap back to 0 is 54. An empty array makes this
        // Integer.MAX_VALUE, but the loop then runs zero times.
        int interval = Math.round(360.0f / longNames.size());

        // The float radius is truncated to int and treated as dp, then converted to pixels for
        // circleRadius.
        int radius = (int) AppUtils.dpToPx(context, (int) sampleOuterRadius);

        for (int i = 0; i != longNames.size(); i++) {
            TextView rv = new TextView(context);
            String name = longNames.get(i);


            rv.setText(name);
            rv.setTypeface(null, Typeface.BOLD);

            // Each view gets its own copy of the sample's params; one shared instance would make
            // every view take the last angle and radius written.
            ConstraintLayout.LayoutParams psTop = new ConstraintLayout.LayoutParams(sampleView.getLayoutParams());
            psTop.circleAngle = degree;
            psTop.circleRadius = radius;
            // Every ring uses ivCenter as its centre, so the rings stay concentric wherever the
            // image sits in the layout.
            psTop.circleConstraint = R.id.ivCenter;

            holderLayout.addView(rv, psTop);
            degree += interval;
        }

    }

    /**
     * Returns the smaller side, so a ring sized from it fits in portrait and landscape alike; when
     * both sides are equal the height is returned, which is the same value.
     */
    private static float getMinScreenSize(Context context) {
        float screenWidth = AppUtils.getScreenWidth(context);
        float screenHeight = AppUtils.getScreenHeight(context);
        float minScreenSize;
        if (screenWidth < screenHeight) {
            minScreenSize = screenWidth;
        } else {
            minScreenSize = screenHeight;
        }
        return minScreenSize;
    }

    /**
     * Adds one 24dp icon per sign on a ring at 0.4 (0.45 on large screens) of half the smaller
     * side. Every icon is added but stays GONE unless its sign name is a prefix of selection. A
     * matching icon switches to the sunrise drawable, drops the grey filter and becomes visible.
     */
    public static void addSunriseIcons(Context context, ConstraintLayout holderLayout, TextView sampleView, String selection, boolean isDiagram) {
        float sampleRadius = 0.4f * 1.0f;
        if (AppUtils.isLargeScreen(context)) {
            sampleRadius = 0.45f * 1.0f;
        }

        float sampleOuterRadiusPercent = sampleRadius;
        float minScreenSize = getMinScreenSize(context);

        float sampleOuterRadius = minScreenSize * sampleOuterRadiusPercent / 2;

        ArrayList<String> longNames = new ArrayList<String>();

        // Same array as addSignNames, so icon i lands at the same angle as sign name i.
        longNames.addAll(Arrays.asList(context.getResources().getStringArray(R.array.constellation_12_short_name)));


        ArrayList<Integer> solidColors = new ArrayList<Integer>();
        solidColors.add(Color.parseColor("#BBDEFB"));
        solidColors.add(Color.parseColor("#D7CCC8"));
        solidColors.add(Color.parseColor("#F8BBD0"));
        solidColors.add(Color.parseColor("#64FFDA"));

        ArrayList<Integer> re234Colors = new ArrayList<Integer>();
        re234Colors.add(Color.BLACK);
        re234Colors.add(Color.WHITE);
        re234Colors.add(Color.RED);
        re234Colors.add(Color.parseColor("#69F0AE"));


        int originalTextColor = re234Colors.get(0);

        int originalBackgroundColor = solidColors.get(0);


        int degree = 0;

        int interval = Math.round(360.0f / longNames.size());

        int radius = (int) AppUtils.dpToPx(context, (int) sampleOuterRadius);

        // Converted once outside the loop; the width and height below replace whatever size the
        // sample's params carried.
        int iconSize = (int) AppUtils.dpToPx(context, 24);

        for (int i = 0; i != longNames.size(); i++) {
            ImageView iv = new ImageView(context);

            String name = longNames.get(i);
            iv.setImageResource(R.drawable.ic_yellow_road);
            iv.setColorFilter(Color.parseColor("#E0E0E0"));
            // The angle still advances for hidden icons, so each icon's position depends only on
            // its index, not on which sign matches.
            iv.setVisibility(View.GONE);

            if (selection != null && !selection.equals("")) {
                // A prefix test, not equality: the selection may carry more text after the sign
                // name. Every sign whose name is a prefix matches, so more than one icon can show.
                if (selection.startsWith(name)) {
                    iv.setImageResource(R.drawable.ic_sunrise);
                    // Clears the grey filter set above so the sunrise drawable shows in its own
                    // colours.
                    iv.setColorFilter(null);
                    iv.setVisibility(View.VISIBLE);
                }
            }

            ConstraintLayout.LayoutParams psTop = new ConstraintLayout.LayoutParams(sampleView.getLayoutParams());
            psTop.circleAngle = degree;
            psTop.circleRadius = radius;
            psTop.circleConstraint = R.id.ivCenter;
            psTop.height = iconSize;
            psTop.width = iconSize;

            holderLayout.addView(iv, psTop);
            degree += interval;
        }
    }

    /**
     * Adds the entries of constellation_12_date_diagram_name as 12dp bold centred text. All
     * entries are light grey except the one at position index, which is darker; an index of -1, or
     * one past the array, darkens none.
     */
    public static void addDateLabels(Context context, ConstraintLayout holderLayout, TextView sampleView, boolean isDiagram, int index) {
        float sampleRadius = 0.4f * 1.0f;

        if (isDiagram) {
            sampleRadius = sampleRadius * 0.8f;
        }

        // This branch discards the value set above and reapplies the 0.8 factor itself, so the
        // factor is applied once: small-screen diagram 0.35 × 0.8 = 0.28, large-screen diagram 0.4
        // × 0.8 = 0.32.
        if (!AppUtils.isLargeScreen(context)) {
            sampleRadius = 0.35f * 1.0f;
            if (isDiagram) {
                sampleRadius = sampleRadius * 0.8f;
            }
        }

        float sampleOuterRadiusPercent = sampleRadius;
        float minScreenSize = getMinScreenSize(context);

        float sampleOuterRadius = minScreenSize * sampleOuterRadiusPercent / 2;

        ArrayList<String> longNames = new ArrayList<String>();

        longNames.addAll(Arrays.asList(context.getResources().getStringArray(R.array.constellation_12_date_diagram_name)));


        ArrayList<Integer> solidColors = new ArrayList<Integer>();
        solidColors.add(Color.parseColor("#757575"));
        solidColors.add(Color.parseColor("#E0E0E0"));

        ArrayList<Integer> re234Colors = new ArrayList<Integer>();
        re234Colors.add(Color.GRAY);

        int originalTextColor = re234Colors.get(0);

        // solidColors supplies the two text colours: #757575 for the highlighted date and #E0E0E0
        // for the rest.
        int highlightTextColor = solidColors.get(0);
        int nonHighlightTextColor = solidColors.get(1);


        int degree = 0;

        int interval = Math.round(360.0f / longNames.size());

        int radius = (int) AppUtils.dpToPx(context, (int) sampleOuterRadius);

        for (int i = 0; i != longNames.size(); i++) {
            TextView rv = new TextView(context);

            String name = longNames.get(i);

            rv.setText(name);
            rv.setGravity(Gravity.CENTER);
            rv.setIncludeFontPadding(false);
            rv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            rv.setTypeface(null, Typeface.BOLD);
            // setPadding takes pixels, so this 3px padding is not scaled by screen density, unlike
            // the 12dp text size above.
            rv.setPadding(3, 3, 3, 3);


            // With index -1 no position equals it, so every date gets the light colour.
            if (index == i) {
                rv.setTextColor(highlightTextColor);
            } else {
                rv.setTextColor(nonHighlightTextColor);
            }

            ConstraintLayout.LayoutParams psTop = new ConstraintLayout.LayoutParams(sampleView.getLayoutParams());
            psTop.circleAngle = degree;
            psTop.circleRadius = radius;
            psTop.circleConstraint = R.id.ivCenter;

            holderLayout.addView(rv, psTop);
            degree += interval;
        }
    }

    /**
     * Adds the short sign names on the outermost ring, at 0.62 (0.65 on large screens) of half the
     * smaller side. Each name takes its colour from re234Colors by position. Names that are a
     * prefix of a non-empty selection get a tinted rounded background. The return value is the
     * last matching position, or -1 when selection is null, empty or matches nothing.
     */
    public static int addSignNames(Context context, ConstraintLayout holderLayout, TextView sampleView, String selection, boolean isDiagram) {
        float sampleRadius = 0.62f;

        if (AppUtils.isLargeScreen(context)) {
            sampleRadius = 0.65f;
        }

        float sampleOuterRadiusPercent = sampleRadius;
        float minScreenSize = getMinScreenSize(context);

        // For a 360-wide portrait screen: 360 × 0.62 / 2 = 111.6, truncated to 111 dp before
        // conversion.
        float sampleOuterRadius = minScreenSize * sampleOuterRadiusPercent / 2;

        ArrayList<String> longNames = new ArrayList<String>();

        longNames.addAll(Arrays.asList(context.getResources().getStringArray(R.array.constellation_12_short_name)));


        ArrayList<Integer> solidColors = new ArrayList<Integer>();
        solidColors.add(Color.parseColor("#FADBD8"));

        // Thirteen colours picked by position, so the name array must not have more than 13
        // entries or re234Colors.get(i) throws IndexOutOfBoundsException.
        ArrayList<Integer> re234Colors = new ArrayList<Integer>();
        re234Colors.add(Color.parseColor("#C0392B"));
        re234Colors.add(Color.parseColor("#E74C3C"));
        re234Colors.add(Color.parseColor("#9B59B6"));
        re234Colors.add(Color.parseColor("#2471A3"));
        re234Colors.add(Color.parseColor("#2E86C1"));
        re234Colors.add(Color.parseColor("#17A589"));
        re234Colors.add(Color.parseColor("#138D75"));
        re234Colors.add(Color.parseColor("#229954"));
        re234Colors.add(Color.parseColor("#28B463"));
        re234Colors.add(Color.parseColor("#D4AC0D"));
        re234Colors.add(Color.parseColor("#D68910"));
        re234Colors.add(Color.parseColor("#CA6F1E"));
        re234Colors.add(Color.parseColor("#BA4A00"));

        int originalTextColor = re234Colors.get(0);

        int originalBackgroundColor = solidColors.get(0);


        int degree = 0;

        // Twelve names give 30° steps: names at 0, 30, …, 330.
        int interval = Math.round(360.0f / longNames.size());

        int radius = (int) AppUtils.dpToPx(context, (int) sampleOuterRadius);

        int index = -1;

        for (int i = 0; i != longNames.size(); i++) {
            int chosenTextColor = re234Colors.get(i);

            TextView rv = new TextView(context);

            String name = longNames.get(i);

            rv.setText(name);
            rv.setGravity(Gravity.CENTER);
            rv.setIncludeFontPadding(false);
            rv.setTextColor(chosenTextColor);


            if (selection != null && !selection.equals("")) {
                if (selection.startsWith(name)) {
                    Drawable myDrawable = ContextCompat.getDrawable(context, R.drawable.rounded_rect_bg);
                    // The rounded background takes the first solidColors entry, #FADBD8, as its
                    // tint.
                    DrawableCompat.setTint(myDrawable, originalBackgroundColor);
                    rv.setBackgroundDrawable(myDrawable);
                    // Later matches overwrite index, so with several prefix matches each name gets
                    // the background but the last position is returned.
                    index = i;
                }
            }

            ConstraintLayout.LayoutParams psTop = new ConstraintLayout.LayoutParams(sampleView.getLayoutParams());
            psTop.circleAngle = degree;
            psTop.circleRadius = radius;
            psTop.circleConstraint = R.id.ivCenter;

            holderLayout.addView(rv, psTop);
            degree += interval;
        }

        return index;
    }

    /**
     * Adds each name in ConstellationNames.names on a ring, coloured in four bands by position.
     * Unlike the sign rings, selection must equal a name exactly to get the tinted circular
     * background.
     */
    public static void addConstellationLabels(Context context, ConstraintLayout holderLayout, TextView sampleView, String selection, boolean isDiagram) {
        float sampleRadius = 0.7f;
        if (AppUtils.isLargeScreen(context)) {
            sampleRadius = 0.8f;
        }

        // 0.8 × 0.7 = 0.56 normally and 0.8 × 0.8 = 0.64 on large screens, applied to half the
        // smaller side.
        float sampleOuterRadiusPercent = 0.8f * sampleRadius;

        float minScreenSize = getMinScreenSize(context);

        float sampleOuterRadius = minScreenSize * sampleOuterRadiusPercent / 2;

        ArrayList<String> longNames = new ArrayList<String>();
        longNames.addAll(Arrays.asList(ConstellationNames.names));


        ArrayList<Integer> solidColors = new ArrayList<Integer>();
        solidColors.add(Color.parseColor("#bbfbf8"));
        solidColors.add(Color.parseColor("#e2dad7"));
        solidColors.add(Color.parseColor("#fad2e0"));
        solidColors.add(Color.parseColor("#00f2d1"));

        ArrayList<Integer> re234Colors = new ArrayList<Integer>();
        re234Colors.add(Color.BLACK);
        re234Colors.add(Color.WHITE);
        re234Colors.add(Color.RED);
        re234Colors.add(Color.parseColor("#1B5E20"));

        int originalTextColor = re234Colors.get(0);

        int originalBackgroundColor = solidColors.get(0);


        int degree = 0;

        int interval = Math.round(360.0f / longNames.size());

        int radius = (int) AppUtils.dpToPx(context, (int) sampleOuterRadius);

        for (int i = 0; i != longNames.size(); i++) {
            TextView rv = new TextView(context);
            String name = longNames.get(i);


            rv.setText(name);
            rv.setGravity(Gravity.CENTER);
            rv.setIncludeFontPadding(false);

            int tempColor;
            int tempBgColor; // fadded color
            // Position bands: 0–3 black on #bbfbf8, 4–10 white on #e2dad7, 11–17 red on #fad2e0,
            // 18–24 dark green on #00f2d1; positions 25 onward fall back to the first band.
            if (i <= 24) {
                if (i > 17) {
                    tempColor = re234Colors.get(3);
                    tempBgColor = solidColors.get(3);
                } else if (i > 10) {
                    tempColor = re234Colors.get(2);
                    tempBgColor = solidColors.get(2);
                } else if (i > 3) {
                    tempColor = re234Colors.get(1);
                    tempBgColor = solidColors.get(1);
                } else {
                    tempColor = re234Colors.get(0);
                    tempBgColor = solidColors.get(0);
                }
            } else {
                tempColor = re234Colors.get(0);
                tempBgColor = solidColors.get(0);
            }


            rv.setTextColor(tempColor);
            int shadowColor = Color.BLACK;
            if (tempColor == Color.BLACK) {
                shadowColor = Color.GRAY;
            }
            // Only white text, positions 4–10, gets a shadow: blur radius 3, offset 3 by 3, in
            // black.
            if (tempColor == Color.WHITE) {
                rv.setShadowLayer(3, 3, 3, shadowColor);
            }
            rv.setPadding(3, 3, 3, 3);

            // An exact, case-sensitive match, unlike the prefix rule in addSignNames and
            // addSunriseIcons.
            if (selection != null && name.equals(selection) && !selection.equals("")) {
                Drawable myDrawable = ContextCompat.getDrawable(context, R.drawable.circular_bg);
                DrawableCompat.setTint(myDrawable, tempBgColor);
                rv.setBackgroundDrawable(myDrawable);
            }

            ConstraintLayout.LayoutParams psTop = new ConstraintLayout.LayoutParams(sampleView.getLayoutParams());
            psTop.circleAngle = degree;
            psTop.circleRadius = radius;
            psTop.circleConstraint = R.id.ivCenter;

            holderLayout.addView(rv, psTop);
            degree += interval;
        }

    }

    /**
     * The up arrow enabled in onCreate arrives as the home item and closes this screen; other
     * items go to the superclass, and its answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }
}
