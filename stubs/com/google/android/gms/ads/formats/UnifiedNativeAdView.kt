// Stand-in for the Google Mobile Ads SDK's UnifiedNativeAdView: the frame holding a native ad's views.
// setNativeAd makes taps on the media, headline and call-to-action views the ad's clicks; destroy
// ends that.
package com.google.android.gms.ads.formats

import android.content.Context
import android.view.View
import android.widget.FrameLayout

class UnifiedNativeAdView(context: Context) : FrameLayout(context) {
    private var mediaView: MediaView? = null
    private var headlineView: View? = null
    private var callToActionView: View? = null
    private var nativeAd: UnifiedNativeAd? = null

    fun setMediaView(view: MediaView) {
        mediaView = view
    }

    fun setHeadlineView(view: View) {
        headlineView = view
    }

    fun setCallToActionView(view: View) {
        callToActionView = view
    }

    fun setNativeAd(ad: UnifiedNativeAd) {
        nativeAd = ad
        listOfNotNull(mediaView, headlineView, callToActionView).forEach { it.setOnClickListener { ad.onClicked() } }
    }

    fun destroy() {
        listOfNotNull(mediaView, headlineView, callToActionView).forEach { it.setOnClickListener(null) }
        nativeAd?.destroy()
        nativeAd = null
    }
}
