package com.zenvedor.weightestimator

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

/**
 * The entry screen's menu: entries that open the weighing screen, Settings and InfoGeneral, and
 * below them the begin native ad card once one was loaded. It keeps Begin's back state: finish
 * while the screen still waits, exit while the menu shows, back once one of its screens was opened.
 */
class FinalLayout(private val activity: Activity) {
    private val appState = AppPreferences.getInstance(activity.applicationContext)
    private val menuBuilder = ActivityInitializer(activity)
    private val root = RelativeLayout(activity)
    private var adHelper: NativeAdHelper? = null

    init {
        appState.currentState = appState.finishStateId()
        root.id = View.generateViewId()
        addEntry("Start weighing", WS::class.java, intArrayOf(menuBuilder.alignParentTop, 0, menuBuilder.centerHorizontal, 0), 30f)
        addEntry("Settings", Settings::class.java)
        addEntry("Info", InfoGeneral::class.java)
    }

    private fun addEntry(
        caption: String,
        screen: Class<out Activity>,
        rules: IntArray = intArrayOf(menuBuilder.below, menuBuilder.menuAnchor, menuBuilder.centerHorizontal, 0),
        topMargin: Float = 15f
    ) {
        menuBuilder.createMenuItem(
            menuBuilderWidth = menuBuilder.itemWidth,
            layoutRelative = root,
            height = menuBuilder.itemHeight,
            iWidth = 250f,
            iHeight = 50f,
            topMargin = topMargin,
            rules = rules,
            textColor = "#000000",
            linesWrapper = true,
            caption = caption,
            onClick = {
                appState.currentState = appState.backStateId()
                activity.startActivity(Intent(activity, screen))
            }
        )
    }

    /**
     * Puts the menu below the banner in parent (once) and adds the ad card that TimedLayoutRunner's
     * helper loaded, if it is not shown yet.
     */
    fun show(parent: RelativeLayout) {
        if (root.parent == null) {
            root.layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            ).apply { addRule(RelativeLayout.BELOW, BannerLayout.ID) }
            parent.addView(root)
            appState.currentState = appState.exitStateId()
        }
        adHelper = parent.tag as? NativeAdHelper
        val helper = adHelper ?: return
        val card = helper.getAdView()
        if (card != null && card.parent == null) {
            helper.anchorId = menuBuilder.menuAnchor
            root.addView(card)
            helper.showAdAnimated()
        }
    }

    fun hide() {
        adHelper?.hideAds()
    }

    /** Clears the ad; with views also takes the menu out of its parent. */
    fun clear(views: Boolean = false) {
        adHelper?.clearAds()
        if (views) {
            (root.parent as? ViewGroup)?.removeView(root)
        }
    }

    fun currentLayout(): RelativeLayout = root
}
