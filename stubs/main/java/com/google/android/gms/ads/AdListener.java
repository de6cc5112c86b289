// Stand-in for AdMob's AdListener (play-services-ads is not served): the load callbacks the app overrides.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
