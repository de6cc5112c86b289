/*
 * Shows a banner ad inside the adRelativeLayout view of a preference screen, so setupAds must run
 * after a content view holding that container is set. setupAds hides the container when ads were
 * disabled for this activity, removed in settings or the network is down; otherwise it loads at
 * once or, when consent is required, shows a policy dialog whose accept button loads and whose
 * decline button hides. loadAd builds a new AdView into the container, and AdLoadListener shows or
 * hides the container on the result. Pause, resume and destroy go to the latest AdView.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.RelativeLayout;

import com.rili.kankan.R;

public class BannerPreferenceActivity extends PreferenceActivity {

	/**
	 * Set by setupAds and read later by loadAd and the policy dialog, so those paths need setupAds
	 * to have run with a non-null context.
	 */
	Context context;
	/**
	 * The newest banner; each loadAd replaces it, and only this one receives the lifecycle calls
	 * below.
	 */
	com.google.android.gms.ads.AdView adView;
	/**
	 * Filled in by loadAd and read by AdLoadListener.onAdLoaded; setupAds and hideAds use their
	 * own lookups instead.
	 */
	RelativeLayout adContainer;
	/**
	 * Read only by setupAds, so disableAds has an effect only when it is called before setupAds.
	 */
	private boolean adAllowed = true;

	// Entry points for the ad listeners.
	static void loadAdFor(BannerPreferenceActivity activity) {
		activity.loadAd();
	}

	/**
	 * A null layout, as when loadAd has not yet stored the container, leaves everything unchanged.
	 */
	static void showAdContainer(BannerPreferenceActivity activity, RelativeLayout layout) {
		if (layout != null) {
			try {
				layout.setVisibility(View.VISIBLE);
				if (activity.adView != null) {
					activity.adView.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	static void hideAdsFor(BannerPreferenceActivity activity) {
		activity.hideAds();
	}

	public final void disableAds(boolean isPopupActivity) {
		adAllowed = false;
	}

	public final void setupAds(Context context) {
		this.context = context;

		if (context != null) {

			RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.adRelativeLayout);

			if (adContainer != null) {

				// A disallowed screen stops here, before any network check or consent dialog.
				if (!adAllowed) {
					adContainer.setVisibility(View.GONE);
					return;
				} else {
					adContainer.setVisibility(View.VISIBLE);
				}

				boolean showAds = true;

				if (AppSettings.adsRemoved) {
					showAds = false;
				}
				boolean showWeekNum = AppSettings.showWeekNumbers;

				if (!AppUtils.isNetworkAvailable(context)) {
					showAds = false;
				}
				
				final boolean isConsentReuqired = AppUtils.isConsentRequired();
				if (isConsentReuqired) {
					
					// With consent required, the banner loads only from the dialog's accept
					// button.
					if (showAds) {
						
						if (AppUtils.isMiuiDevice()) {
							showPrivacyPolicy();
						} else {
							showPrivacyPolicy();
						}
						
					} else {
						hideAds();
					}
					
				} else {
					
					if (showAds) {
						loadAd();
					} else {
						hideAds();
					}
					
				}

			}
		}
	}
	
	
	private void showPrivacyPolicy() {
		AdManager.showPolicyDialog(context, context.getString(R.string.privacy_policy_url), new PolicyAcceptListener(this), new PolicyDeclineListener(this));
	}


	/**
	 * This also runs later from the accept button, so network, ad removal and the isAdDisabled
	 * flag are checked again at that moment.
	 */
	private void loadAd() {

		if (this == null) {
			return;
		}

		if (!AppUtils.isNetworkAvailable(context)) {
			hideAds();
			return;
		}

		if (AppSettings.adsRemoved) {
			hideAds();
			return;
		}

		if (AppUtils.isNetworkAvailable(context)
				&& !AppUtils.isAdDisabled(this)) {
			// allowed
		} else {
			hideAds();
			return;
		}

		try {

			// The old banner is only hidden; adView then points at the new one.
			if (adView != null) {
				adView.setVisibility(View.GONE);
			}

			adView = new com.google.android.gms.ads.AdView(context);
			adView.setAdUnitId("YOUR_AD_UNIT_ID");
			adView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);

			// Stored in the field for AdLoadListener; if the view is missing, addView throws and
			// the catch below ends the load.
			adContainer = (RelativeLayout) findViewById(R.id.adRelativeLayout);
			adContainer.setVisibility(View.VISIBLE);

			adContainer.addView(adView);

			// Request for ads
			com.google.android.gms.ads.AdRequest.Builder adRequestBuilder = new com.google.android.gms.ads.AdRequest.Builder()
			// Add a test device to show Test Ads
					.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
					.addTestDevice("9BA44518B0AF99300F69B1AFAC1B80D3")
					.addTestDevice("661812C5DE016F158048AFAF92581027")
					.addTestDevice("FA3320E16F93C4EA245A00FF75747C74")
					.addTestDevice("72DAA376096FB0B3E85828FF426645AA")
					.addTestDevice("7848F2065E6B9B5F1F3385CE6FB46F26")
					.addTestDevice("C7E955FECB8E1EE845367E37FE55E10B")
					.addTestDevice("30DD1B3F0D8E939BB830122F7521167D")
					.addTestDevice("35F0A3A61D9CD787D2C8174690267A07")
					.addTestDevice("8CACDF90302C1DB330C6BC201BE5AD13")
					.addTestDevice("1406DDD421602EA238EB61758729E6E3")
					.addTestDevice("505BDD91E382B78EB997DBFBE43E4B20");
					

			// This check comes after the new view was added, so a blocked request hides the
			// container that was just filled.
			if (AdManager.isAdRequestBlocked()) {
				hideAds();
				return;
			}

			AdManager.configureRequest(context, adRequestBuilder);

			com.google.android.gms.ads.AdRequest adRequest = adRequestBuilder.build();

			// Load ads into Banner Ads
			adView.setAdListener(new AdLoadListener(this));
			// The outcome arrives through AdLoadListener: a loaded ad shows the container, and a
			// failure hides it.
			adView.loadAd(adRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void hideAds() {

		try {
			// A fresh lookup, so hiding works even before loadAd has set the field.
			RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.adRelativeLayout);
			if (adContainer != null) {
				adContainer.setVisibility(View.GONE);
			}
			if (adView != null) {
				adView.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {
			if (adView != null) {
				adView.destroy();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			if (adView != null) {
				adView.resume();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			if (adView != null) {
				adView.pause();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Consent given: the banner may load. */
	static class PolicyAcceptListener implements android.content.DialogInterface.OnClickListener {
		final BannerPreferenceActivity activity;

		PolicyAcceptListener(BannerPreferenceActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			// The dialog is dismissed before the banner starts loading.
			dialog.dismiss();
			loadAdFor(activity);
		}
	}

	/** Consent refused: no banner. */
	static class PolicyDeclineListener extends PolicyAcceptListener {
		/**
		 * Reuses the parent's activity reference; only the click result differs.
		 */
		PolicyDeclineListener(BannerPreferenceActivity activity) {
			super(activity);
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			dialog.dismiss();
			hideAdsFor(activity);
		}
	}

	static class AdLoadListener extends com.google.android.gms.ads.AdListener {
		final BannerPreferenceActivity activity;

		AdLoadListener(BannerPreferenceActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onAdLoaded() {
			showAdContainer(activity, activity.adContainer);
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			hideAdsFor(activity);
		}
	}
}
