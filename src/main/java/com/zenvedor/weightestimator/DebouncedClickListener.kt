package com.zenvedor.weightestimator

import android.os.SystemClock
import android.view.View

abstract class DebouncedClickListener : View.OnClickListener {
    private var lastClickTime: Long = 0

    override fun onClick(v: View) {
        val now = SystemClock.uptimeMillis()
        val elapsed = now - lastClickTime
        // The time is updated even for ignored clicks, so steady taps every 400 ms never get
        // through.
        lastClickTime = now

        if (elapsed <= 500) {
            // Ignore rapid consecutive clicks
            return
        }

        onSafeClick(v)
    }


    // Called for a click that comes more than 500 ms after the previous one
    abstract fun onSafeClick(v: View)
}
