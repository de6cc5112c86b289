// Stand-in for the Google consent SDK's ConsentStatus (consent-library is not served): the value the app reads.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN
}
