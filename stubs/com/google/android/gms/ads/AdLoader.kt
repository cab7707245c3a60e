// Stand-in for the Google Mobile Ads SDK's AdLoader and its Builder. No ad service can be reached:
// every request is kept in `requests` and answered on the main looper, like a network answer, with
// onAdFailedToLoad(ERROR_CODE_NO_FILL), unless a test queued an ad with queueAd: that ad then goes to
// the forUnifiedNativeAd listener, after the delay it was queued with.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList

class AdLoader private constructor(
    val adUnitId: String,
    private val adLoadedListener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener?,
    private val adListener: AdListener?,
    val nativeAdOptions: NativeAdOptions?
) {
    fun loadAd(request: AdRequest) {
        requests.add(request)
        val ad = queuedAds.poll()
        Handler(Looper.getMainLooper()).postDelayed({
            if (ad != null && adLoadedListener != null) {
                ad.adListener = adListener
                adLoadedListener.onUnifiedNativeAdLoaded(ad)
            } else {
                adListener?.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL)
            }
        }, ad?.delayMs ?: 0L)
    }

    class Builder(context: Context, private val adUnitId: String) {
        private var adLoadedListener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener? = null
        private var adListener: AdListener? = null
        private var nativeAdOptions: NativeAdOptions? = null

        fun forUnifiedNativeAd(listener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener): Builder {
            adLoadedListener = listener
            return this
        }

        fun withAdListener(listener: AdListener): Builder {
            adListener = listener
            return this
        }

        fun withNativeAdOptions(options: NativeAdOptions): Builder {
            nativeAdOptions = options
            return this
        }

        fun build() = AdLoader(adUnitId, adLoadedListener, adListener, nativeAdOptions)
    }

    companion object {
        private val queuedAds = ConcurrentLinkedQueue<UnifiedNativeAd>()

        /** Every request made since the last reset, oldest first. */
        @JvmStatic
        val requests: MutableList<AdRequest> = CopyOnWriteArrayList()

        /** Queues one ad for the next request; it is answered delayMs after that request. */
        @JvmStatic
        @JvmOverloads
        fun queueAd(headline: String, callToAction: String, delayMs: Long = 0L) {
            queuedAds.add(UnifiedNativeAd(headline, callToAction, delayMs))
        }

        @JvmStatic
        fun reset() {
            queuedAds.clear()
            requests.clear()
        }
    }
}
