package com.zenvedor.weightestimator

import android.app.Activity
import android.widget.RelativeLayout

/**
 * The entry screen's content while it waits for its native ad: a loading ring in the middle of
 * parent for at most waitMs. NativeAdHelper (the "Begin" ad unit, forBegin = true) ends the wait:
 * [first] runs for an ad, a failure or its 3-second timeout (possibly on its polling thread),
 * [later] for an ad that arrives after that. The helper is kept as parent's tag, where
 * FinalLayout.show finds the ad.
 */
class TimedLayoutRunner(private val activity: Activity) {
    fun run(parent: RelativeLayout?, waitMs: Long, first: () -> Unit, later: () -> Unit) {
        val ringSize = ActivityInitializer(activity).toScaledPixels(60f).toInt()
        val ring = RingProgressView(activity)
        ring.color = "#2d9cb4"
        ring.barWidth = ringSize / 8f
        ring.initPaints()
        ring.layoutParams = RelativeLayout.LayoutParams(ringSize, ringSize).apply {
            addRule(RelativeLayout.CENTER_IN_PARENT)
        }
        parent?.addView(ring)
        parent?.postDelayed({ parent.removeView(ring) }, waitMs)

        val adHelper = NativeAdHelper(activity, true, first, first, later)
        parent?.tag = adHelper
    }
}
