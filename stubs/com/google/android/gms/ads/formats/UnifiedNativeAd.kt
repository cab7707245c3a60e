// Stand-in for the Google Mobile Ads SDK's UnifiedNativeAd: one native ad (headline and call to
// action), made only by AdLoader.queueAd. A click on its registered views counts as the user leaving
// the app through the ad (AdListener.onAdLeftApplication) until the ad is destroyed.
package com.google.android.gms.ads.formats

import com.google.android.gms.ads.AdListener

class UnifiedNativeAd internal constructor(
    private val headline: String,
    private val callToAction: String,
    internal val delayMs: Long
) {
    internal var adListener: AdListener? = null

    fun getHeadline(): String = headline

    fun getCallToAction(): String = callToAction

    internal fun onClicked() {
        adListener?.onAdLeftApplication()
    }

    fun destroy() {
        adListener = null
    }

    fun interface OnUnifiedNativeAdLoadedListener {
        fun onUnifiedNativeAdLoaded(ad: UnifiedNativeAd)
    }
}
