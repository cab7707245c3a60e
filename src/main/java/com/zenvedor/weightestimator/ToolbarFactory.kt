package com.zenvedor.weightestimator

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

/**
 * The screens' title bar: a 45-unit bar in #2d9cb4 at the top of parent, with the back arrow
 * (which calls onBack) and the white title to its right.
 */
class ToolbarFactory(private val activity: Activity) {
    private val viewBuilder = ActivityInitializer(activity)

    /** Adds the bar to parent and returns it; its generated id lets callers place views BELOW it. */
    fun createToolbar(parent: RelativeLayout, title: String, onBack: () -> Unit): RelativeLayout {
        val titleBar = RelativeLayout(activity)
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, viewBuilder.toScaledPixels(45f).toInt())
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        params.addRule(RelativeLayout.CENTER_HORIZONTAL)
        titleBar.layoutParams = params
        titleBar.setBackgroundColor(Color.parseColor("#2d9cb4"))
        titleBar.id = View.generateViewId()

        val backButton = viewBuilder.createView(
            viewBuilder.imageButtonType, titleBar,
            scaledWidth = 46.25f, scaledHeight = 37f, marginLeft = 3f,
            rules = intArrayOf(viewBuilder.alignParentLeft, 0, viewBuilder.centerVertical, 0),
            background = "drawables/backarrow.png", pressAnimation = true, onClick = onBack
        )
        viewBuilder.createView(
            viewBuilder.textViewType, titleBar, marginLeft = 15f,
            rules = intArrayOf(viewBuilder.rightOf, backButton.id, viewBuilder.centerVertical, 0),
            text = title, textSize = 22f, textColor = "#ffffff"
        ) {}
        parent.addView(titleBar)
        return titleBar
    }
}
