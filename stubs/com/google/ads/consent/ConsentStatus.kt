// Stand-in for the Consent SDK's ConsentStatus (com.google.android.ads.consent, not served here).
package com.google.ads.consent

enum class ConsentStatus {
    UNKNOWN,
    PERSONALIZED,
    NON_PERSONALIZED
}
