package com.zenvedor.weightestimator

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

/**
 * The bar at the top of the entry screen, showing the app's name. Every banner has the id [ID],
 * which FinalLayout places its menu below.
 */
class BannerLayout(private val activity: Activity) {
    fun build(): View {
        val scale = ActivityInitializer(activity)
        val banner = TextView(activity)
        banner.id = ID
        banner.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            scale.toScaledPixels(70f).toInt()
        ).apply { addRule(RelativeLayout.ALIGN_PARENT_TOP) }
        banner.setBackgroundColor(Color.parseColor("#2d9cb4"))
        banner.setTextColor(Color.WHITE)
        banner.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.toScaledPixels(28f))
        banner.typeface = Typeface.create("sans-serif", Typeface.BOLD)
        banner.gravity = Gravity.CENTER
        banner.text = activity.applicationInfo.loadLabel(activity.packageManager)
        return banner
    }

    companion object {
        val ID = View.generateViewId()
    }
}
