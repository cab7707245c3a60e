/*
 * Runs the start screen. onCreate loads the stored preferences, initializes mobile ads, flips the
 * stored ad flag and builds the layout, then opens the privacy screen when no consent answer is
 * stored. setLayout tears down earlier views through dispose, adds a banner to the root
 * RelativeLayout and passes the root to a TimedLayoutRunner with a 3000 ms value and two
 * callbacks, each showing the FinalLayout. Back presses are routed by the stored current state,
 * and configuration changes rebuild the whole layout.
 */
package com.zenvedor.weightestimator

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.widget.RelativeLayout
import com.google.android.gms.ads.MobileAds

class Begin : Activity() {
    /**
     * Assigned only in onCreate, so onBackPressed checks isInitialized before reading it.
     */
    private lateinit var appState : AppPreferences
    private var screenWidth = 0f
    private var screenHeight = 0f

    // variabile cu care se gandeste programatorul
    private var rlMother: RelativeLayout? = null

    private var finalLayout : FinalLayout? = null

    /**
     * Empties the current FinalLayout and the root view and drops both references. Its null-safe
     * calls let it run again after an earlier call, as when a back press is followed by onDestroy.
     */
    private fun dispose()
    {
        finalLayout?.clear()
        finalLayout?.clear(true)
        finalLayout?.currentLayout()?.removeAllViews()
        finalLayout = null

        rlMother?.removeAllViews()
        rlMother = null
    }


    private fun setLayout()
    {


        dispose()
        rlMother = findViewById<RelativeLayout>(R.id.totalLayout)?.apply {
            setBackgroundColor(Color.WHITE)
        }

        if (finalLayout != null) {
            finalLayout?.clear(true)
            finalLayout?.currentLayout()?.removeAllViews()
            finalLayout = null
        }
        finalLayout = FinalLayout(this)


        rlMother?.addView(BannerLayout(this).build())

        // Both callbacks switch to the UI thread before touching views. The first also clears the
        // root and adds a fresh banner before showing FinalLayout, while the second shows
        // FinalLayout next to the views already there.
        TimedLayoutRunner(this)
            .run(rlMother, 3000L,
                 {
                     runOnUiThread {
                         rlMother?.apply {
                             removeAllViews()
                             addView(BannerLayout(this@Begin).build())

                             finalLayout?.show(this)
                         }
                     }

                 }, {
                     runOnUiThread {
                         rlMother?.run { finalLayout?.show(this) }
                     }

                 })

    }

    // !!!!!  tratez back-ul depinzind de stare //
    override fun onBackPressed()
    {
        // A state that matches none of the three ids leaves the back press unhandled.
        if (::appState.isInitialized)
        {

            val state = appState.currentState
            if (state == appState.exitStateId())
            {
                finalLayout?.hide()

                // dispose and the default back handling run only when the runner invokes this
                // callback, and then on the UI thread.
                ExitAdRunner(this)
                    .run {   runOnUiThread { dispose() ; super.onBackPressed() }
                         }
            }
            else if (state == appState.backStateId())
            {
                finalLayout?.hide()

                BackAdRunner(this)
                    .run {   runOnUiThread { dispose() ; super.onBackPressed() }
                        }
            }
            else if (state == appState.finishStateId())
            {
                dispose()
                super.onBackPressed()
            }
        }
        else
            super.onBackPressed()

    }

    // !!!!!  Tratez orientarea //
    override fun onConfigurationChanged(newConfig: Configuration)
    {

        super.onConfigurationChanged(newConfig)
        setLayout()

    }

    // !!!!  crearea si distrugerea activitatii //

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.begin)

        appState = AppPreferences.getInstance(applicationContext)
        MobileAds.initialize(this@Begin.applicationContext, getString(R.string.ADMOB_APP_ID))
        // Inverts the stored value on every creation, so it alternates from one launch to the
        // next.
        appState.adFlag().set(!appState.adFlag().get())

        screenHeight = resources.displayMetrics.heightPixels.toFloat()
        screenWidth = resources.displayMetrics.widthPixels.toFloat()
        rlMother = findViewById<RelativeLayout>(R.id.totalLayout)
        rlMother?.setBackgroundColor(Color.parseColor("#cccccc"))
        setLayout()
        // No ad personalization answer stored yet, or it was reset: ask for it over the menu.
        if (appState.adPersonalization().get() == appState.defaultConsentStatus())
            startActivity(Intent(this, PrivacyPolicy::class.java))
    }

    override fun onDestroy() {
        dispose()
        super.onDestroy()
    }

}
