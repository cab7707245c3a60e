// Stand-in for the Google Mobile Ads SDK's MobileAds (play-services-ads, not served by any registry):
// initialize only records the app id; no ad service is contacted.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    var applicationId: String? = null
        private set

    @JvmStatic
    fun initialize(context: Context, applicationCode: String) {
        applicationId = applicationCode
    }
}
