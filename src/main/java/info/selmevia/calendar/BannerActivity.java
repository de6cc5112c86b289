/*
 * Places an ad banner at the bottom of tool and weather screens, which call completeSetup,
 * setupLayout or setupScrollView after setContentView. completeSetup finds the adRelativeLayout
 * container and chooses among hiding it, asking for consent through the policy dialog, and loading
 * at once. loadBanner swaps any earlier AdView for a new one. The lifecycle overrides pass pause,
 * resume and destroy on to whichever AdView is current.
 */
package info.selmevia.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.rili.kankan.R;

/**
 * Base of the tool and weather screens: a banner in the screen's adRelativeLayout, loaded when ads
 * are allowed and a network is there, hidden otherwise.
 */
public class BannerActivity extends AppCompatActivity {
    /**
     * The banner now in adContainer, null before the first load; each load destroys it and
     * replaces it.
     */
    AdView adView;
    RelativeLayout adContainer;

    /** Call after setContentView: sets up the banner of adRelativeLayout; a screen without one shows none. */
    void completeSetup(Context context) {
        adContainer = (RelativeLayout) findViewById(R.id.adRelativeLayout);
        // adContainer stays null here, so a later hideBanner does nothing.
        if (adContainer == null) {
            return;
        }
        if (AppUtils.isAdDisabled(context) || !AppUtils.isNetworkAvailable(context)) {
            hideBanner();
        } else if (AppUtils.isConsentRequired()) {
            // Accepting the dialog loads the banner and declining it hides the container.
            AdManager.showPolicyDialog(context, context.getString(R.string.privacy_policy_url),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadBanner();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            hideBanner();
                        }
                    });
        } else {
            loadBanner();
        }
    }

    /** As completeSetup; a screen without adRelativeLayout gets one at the end of layout. */
    void setupLayout(Activity activity, LinearLayout layout) {
        // A container is added only when none exists, so repeated calls (for example through
        // refreshLayout) never stack a second one.
        if (findViewById(R.id.adRelativeLayout) == null && layout != null) {
            RelativeLayout container = new RelativeLayout(activity);
            container.setId(R.id.adRelativeLayout);
            layout.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        completeSetup(activity);
    }

    /** The banner goes at the end of the scrolled content. */
    void setupScrollView(Context context, ScrollView scrollView) {
        // A ScrollView holds a single child. The banner is appended only when that child is a
        // LinearLayout; otherwise completeSetup uses a container already in the layout, if there
        // is one.
        if (scrollView != null && scrollView.getChildAt(0) instanceof LinearLayout) {
            setupLayout(this, (LinearLayout) scrollView.getChildAt(0));
        } else {
            completeSetup(context);
        }
    }

    /** After the content or the screen size changed: a new banner for the new width. */
    void refreshLayout() {
        completeSetup(this);
    }

    private void loadBanner() {
        if (AdManager.isAdRequestBlocked()) {
            hideBanner();
            return;
        }
        // The old AdView is destroyed before it is removed, and removeAllViews leaves the
        // container holding exactly one banner.
        if (adView != null) {
            adView.destroy();
        }
        adContainer.removeAllViews();
        adView = new AdView(this);
        adView.setAdUnitId("YOUR_AD_UNIT_ID");
        adView.setAdSize(AdSize.BANNER);
        adContainer.addView(adView);
        // A container hidden by an earlier hideBanner is shown again.
        adContainer.setVisibility(View.VISIBLE);
        AdRequest.Builder builder = new AdRequest.Builder();
        AdManager.configureRequest(this, builder);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // A failed load hides the container rather than leaving an empty strip.
                hideBanner();
            }
        });
        adView.loadAd(builder.build());
    }

    void hideBanner() {
        if (adContainer != null) {
            adContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onPause() {
        // The ad is paused before the activity pauses, and in onDestroy it is destroyed before
        // super.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
}
