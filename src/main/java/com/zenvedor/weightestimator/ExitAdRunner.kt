package com.zenvedor.weightestimator

import android.app.Activity
import android.app.AlertDialog
import android.widget.RelativeLayout

/**
 * The ad step before Begin leaves the app from its menu: asks NativeAdHelper for an ad and calls
 * done once, at once when no ad comes (failure or timeout), or after the ad's dialog, closed with
 * closeLabel, is dismissed.
 */
open class ExitAdRunner(private val activity: Activity, private val closeLabel: String = "Exit") {
    private var adHelper: NativeAdHelper? = null

    fun run(done: () -> Unit) {
        adHelper = NativeAdHelper(activity, true, done, { activity.runOnUiThread { showAd(done) } }, {})
    }

    private fun showAd(done: () -> Unit) {
        val content = RelativeLayout(activity)
        content.addView(adHelper?.getAdView())
        adHelper?.showAdAnimated()
        AlertDialog.Builder(activity)
            .setView(content)
            .setPositiveButton(closeLabel, null)
            .setOnDismissListener {
                adHelper?.clearAds()
                done()
            }
            .show()
    }
}
