// Stand-in for AdMob's AdRequest and its Builder (play-services-ads is not served).
package com.google.android.gms.ads;

import java.util.HashSet;
import java.util.Set;

public final class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    final Set<String> testDevices;
    final String contentUrl;

    AdRequest(Builder builder) {
        testDevices = new HashSet<String>(builder.testDevices);
        contentUrl = builder.contentUrl;
    }

    public static final class Builder {
        final Set<String> testDevices = new HashSet<String>();
        String contentUrl;

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        /**
         * Stores any URL as given; AdMob's builder rejects a null, empty or overlong one.
         */
        public Builder setContentUrl(String url) {
            contentUrl = url;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
