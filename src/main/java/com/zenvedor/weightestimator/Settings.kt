/*
 * Builds the settings screen in code. The screen has a toolbar at the top, then a scroll view
 * whose inner layout holds up to five menu items, followed by a native ad when the stored heraPare
 * flag is false. The calibration item appears only when the launching intent carries
 * CALLED_FROM_WEIGHT, and whether it is present decides the margin and anchor of the next item.
 * onDestroy releases the ads and removes the views.
 */
package com.zenvedor.weightestimator

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.widget.RelativeLayout
import android.widget.ScrollView

class Settings : Activity() {
    private lateinit var menuBuilder: ActivityInitializer
    private var rlMother: RelativeLayout? = null
    private var adHelper: NativeAdHelper? = null
    private var screenHeight = 0f
    private var screenWidth = 0f

    /**
     * The URL opens in another app only if some activity can handle ACTION_VIEW for it. Any
     * exception from building or launching the intent is swallowed, so the settings screen stays
     * open.
     */
    private fun openBrowser(parentActivity: Context, URL: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(URL))
            if (intent.resolveActivity(parentActivity.packageManager) != null) {
                parentActivity.startActivity(intent)
            }
        } catch (e: Exception) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings)

        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        screenHeight = metrics.heightPixels.toFloat()
        screenWidth = metrics.widthPixels.toFloat()

        menuBuilder = ActivityInitializer(this)
        rlMother = findViewById<RelativeLayout>(R.id.settingsLay)

        val toolbarFactory = ToolbarFactory(this)
        // The toolbar's back action finishes this activity, and its id anchors the scroll view
        // just below it.
        val titleBar = toolbarFactory.createToolbar(rlMother!!, "Settings") { finish() }

        val scView = ScrollView(this)
        scView.isFocusableInTouchMode = true
        // Making the scroll view focusable in touch mode with FOCUS_BEFORE_DESCENDANTS lets it
        // take focus before any child can.
        scView.descendantFocusability = android.view.ViewGroup.FOCUS_BEFORE_DESCENDANTS
        val lp = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        lp.addRule(RelativeLayout.BELOW, titleBar.id)
        scView.layoutParams = lp
        rlMother?.addView(scView)

        val innerRl = RelativeLayout(this)
        innerRl.layoutParams = android.view.ViewGroup.LayoutParams(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // A generated id lets other views refer to this layout in RelativeLayout rules.
        innerRl.id = android.view.View.generateViewId()
        scView.addView(innerRl)

        // The extra defaults to false, so a launch without it shows no calibration item.
        val calledFromWeight = intent.getBooleanExtra("CALLED_FROM_WEIGHT", false)
        // id2 stays 0 when the calibration item is absent. That is the same value the other branch
        // passes in that slot of rules.
        var id2 = 0
        if (calledFromWeight) {
            // Sets the phase in the shared WS.STATE to 0 and clears its calibrated flag, then
            // closes settings.
            id2 = menuBuilder.createMenuItem(
                menuBuilderWidth = menuBuilder.itemWidth,
                layoutRelative = innerRl,
                height = menuBuilder.itemHeight,
                iWidth = 210f,
                iHeight = 44f,
                topMargin = 30f,
                rules = intArrayOf(menuBuilder.alignParentTop, 0, menuBuilder.centerHorizontal, 0),
                textColor = "#000000",
                linesWrapper = true,
                caption = "Repeat Calibration",
                onClick = {
                    WS.STATE.setPhase(0)
                    WS.STATE.setCalibrated(false)
                    finish()
                }
            ).id
        }

        // Whichever item comes first gets topMargin 30 and the rest get 15. Instructions is first
        // only without the calibration item. When it follows that item, it goes below id2
        // instead.
        menuBuilder.createMenuItem(
            menuBuilderWidth = menuBuilder.itemWidth,
            layoutRelative = innerRl,
            height = menuBuilder.itemHeight,
            iWidth = 210f,
            iHeight = 44f,
            topMargin = if (calledFromWeight) 15f else 30f,
            rules = if (calledFromWeight) intArrayOf(menuBuilder.below, id2, menuBuilder.centerHorizontal, 0) else intArrayOf(menuBuilder.alignParentTop, 0, menuBuilder.centerHorizontal, 0),
            textColor = "#000000",
            linesWrapper = true,
            caption = "Instructions",
            onClick = {
                val info = Intent()
                info.putExtra("CALLED_FIRST_TIME", false)
                info.setClass(applicationContext, Info::class.java)
                startActivity(info)
            }
        )

        // No rules are passed from here on, so placement comes from createMenuItem's defaults.
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing MeasureUnit in the task forward, closing the
        // activities above it, instead of stacking a new copy.
        menuBuilder.createMenuItem(
            menuBuilderWidth = menuBuilder.itemWidth,
            layoutRelative = innerRl,
            height = menuBuilder.itemHeight,
            iWidth = 210f,
            iHeight = 44f,
            topMargin = 15f,
            textColor = "#000000",
            linesWrapper = true,
            caption = "Measurement unit",
            onClick = {
                val measurementUnit = Intent()
                measurementUnit.setClass(applicationContext, MeasureUnit::class.java)
                measurementUnit.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(measurementUnit)
            }
        )

        menuBuilder.createMenuItem(
            menuBuilderWidth = menuBuilder.itemWidth,
            layoutRelative = innerRl,
            height = menuBuilder.itemHeight,
            iWidth = 210f,
            iHeight = 44f,
            topMargin = 15f,
            textColor = "#000000",
            linesWrapper = true,
            caption = "Calibration weight",
            onClick = {
                val calibrationWeight = Intent()
                calibrationWeight.setClass(applicationContext, CalibrationWeight::class.java)
                startActivity(calibrationWeight)
            }
        )

        // The FAQ link comes from a string resource and goes through openBrowser, so on a device
        // with no handler the tap does nothing.
        menuBuilder.createMenuItem(
            menuBuilderWidth = menuBuilder.itemWidth,
            layoutRelative = innerRl,
            height = menuBuilder.itemHeight,
            iWidth = 210f,
            iHeight = 44f,
            topMargin = 15f,
            textColor = "#000000",
            linesWrapper = true,
            caption = "Frequent questions",
            onClick = {
                val frequentQuestions = getString(R.string.FAQ)
                openBrowser(this@Settings, frequentQuestions)
            }
        )

        val settings = getSharedPreferences(null as String?, MODE_PRIVATE)
        // heraPare defaults to true, so a missing key means no ad helper is built.
        val heraPare = settings.getBoolean("heraPare", true)

        if (!heraPare) {
            if (adHelper != null) {
                adHelper?.clearAds()
                adHelper = null
            }
            // The second callback switches to the UI thread before touching views. It sets the
            // ad's anchor to the menu's anchor, adds the ad view to the scroll content and starts
            // the show animation; the other two callbacks are empty.
            adHelper = NativeAdHelper(
                this, false, {}, {
                    runOnUiThread {
                        adHelper?.run {
                            anchorId = menuBuilder.menuAnchor
                            innerRl.addView(getAdView())
                            showAdAnimated()
                        }
                    }
                }, {}
            )
        }
    }

    override fun onDestroy() {
        // Ads and views are released only while the layout reference is still set. The reference
        // is then dropped so the destroyed activity's views are not held.
        if (rlMother != null) {
            adHelper?.clearAds()
            adHelper = null
            rlMother!!.removeAllViews()
        }
        rlMother = null
        super.onDestroy()
    }
}
