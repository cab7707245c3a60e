package com.zenvedor.weightestimator

import android.app.Activity
import android.view.View

/** Hides the given views and the system bars while the video plays full screen. */
class FullScreenHelper(private val activity: Activity, private vararg val views: View) {
    @Suppress("DEPRECATION")
    fun enterFullScreen() {
        activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        views.forEach { it.visibility = View.GONE }
    }

    @Suppress("DEPRECATION")
    fun exitFullScreen() {
        activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        views.forEach { it.visibility = View.VISIBLE }
    }
}
