package com.zenvedor.weightestimator

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView

/**
 * Loads an AdMob native ad and builds its view in code.
 *
 * The caller supplies three callbacks:
 *  - [proceedNoAdsCallback] – no ad was loaded (the load failed or the wait timed out); go ahead without the ad.
 *  - [proceedAdsCallback] – the first ad arrived; go ahead and show the ad as well.
 *  - [addAdsLaterCallback] – an ad arrived after the caller already went ahead; add the ad to the
 *    existing layout.
 *
 * @param forBegin `true` for the "Begin" ad unit, where the helper waits at most 3 seconds for an ad;
 *   `false` for the preferences ad unit (uses slightly different geometry and shorter media height).
 */
class NativeAdHelper(
    private val activity: Activity,
    private val forBegin: Boolean,
    private val proceedNoAdsCallback: () -> Unit,
    private val proceedAdsCallback: () -> Unit,
    private val addAdsLaterCallback: () -> Unit
) {
    /**
     * When true, both ad units are replaced by one fixed test ad unit ID.
     */
    private val useTestAds = false

    /**
     * These are read once at construction, so a later rotation does not change the sizes,
     * isWideScreen or toScaledPixels.
     */
    private val screenHeight: Float = activity.resources.displayMetrics.heightPixels.toFloat()
    private val screenWidth: Float = activity.resources.displayMetrics.widthPixels.toFloat()
    /**
     * Landscape and square screens both count as wide.
     */
    private val isWideScreen: Boolean = screenWidth >= screenHeight

    private var adView: UnifiedNativeAdView? = null
    private var adLayout: RelativeLayout? = null
    /**
     * showAdAnimated places the ad below the view with this ID. The caller assigns it.
     */
    var anchorId = 0

    // Counts how many times the user left the app via the ad; hides the ad after two clicks.
    private var leftApplicationCount = 0

    // ---- Loader state machine ----
    private var counter = 0
    /**
     * The state values come from counter in declaration order: startState = 0, waitState = 1,
     * loadedState = 2. The polling loop's state++ relies on waitState directly following
     * startState.
     */
    private val startState = counter++
    private val waitState = counter++
    private val loadedState = counter++
    @Volatile
    private var state = startState

    /**
     * With forBegin, the load starts from the polling thread so the 3-second timeout runs beside
     * it. Otherwise the load starts directly and only an ad or a failure reports back.
     */
    init {
        if (forBegin) {
            startStatePolling()
        } else {
            loadNativeAd()
        }
    }

    private fun isActivityDestroyed(): Boolean {
        return activity.isDestroyed || activity.isFinishing
    }

    private fun loadNativeAd() {
        val appPrefs = AppPreferences.getInstance(activity.applicationContext)
        val storedValue = appPrefs.adPersonalization().get()
        val defaultValue = appPrefs.defaultSetting()
        // Personalised ads are requested only when the stored setting equals its default, the
        // user's YES (1). No answer yet (0) and NO (2) send npa=1 in the request below.
        val isDefaultState = storedValue == defaultValue

        val adUnitId = if (forBegin) {
            activity.getString(R.string.ADMOB_BEGIN_NATIVE)
        } else {
            activity.getString(R.string.ADMOB_PREFS_NATIVE)
        }.let { id ->
            if (useTestAds) "ca-app-pub-3940256099942544/2247696110" else id
        }

        val builder = AdLoader.Builder(activity, adUnitId)
            .forUnifiedNativeAd { nativeAd ->
                if (!isActivityDestroyed()) synchronized(this@NativeAdHelper) {
                    // loadedState also means the caller has already gone ahead, whether through a
                    // failure, the timeout or an earlier ad. A later ad is therefore added to the
                    // existing layout instead of firing a second proceed callback.
                    if (state == loadedState) {
                        // Caller already went ahead; add the ad to the existing layout.
                        buildAdView(nativeAd)
                        addAdsLaterCallback()
                    } else {
                        // First ad arrives before proceedNoAdsCallback was fired.
                        state = loadedState
                        buildAdView(nativeAd)
                        proceedAdsCallback()
                    }
                }
            }

        builder.withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)
                if (!isActivityDestroyed()) synchronized(this@NativeAdHelper) {
                    // Only the first of failure, timeout or ad fires a proceed callback. Once
                    // state is loadedState, a failure is ignored.
                    if (state != loadedState) {
                        state = loadedState
                        proceedNoAdsCallback()
                    }
                }
            }

            override fun onAdLeftApplication() {
                super.onAdLeftApplication()
                leftApplicationCount++
                // Hide the ad once the user has left the app through it twice.
                if (leftApplicationCount >= 2) {
                    // adLayout is assigned in buildAdView before the view holding the ad is
                    // created, so it is set by the time the ad can be clicked.
                    adLayout!!.removeAllViews()
                    adView?.destroy()
                    adView?.visibility = View.GONE
                }
            }
        })

        val adOptions = NativeAdOptions.Builder()
            .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
            .build()
        builder.withNativeAdOptions(adOptions)

        val loader = builder.build()
        val adRequest = if (isDefaultState) {
            AdRequest.Builder().build()
        } else {
            // Send a non-personalised ad request.
            val extras = Bundle()
            extras.putString("npa", "1")
            AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                .build()
        }
        loader.loadAd(adRequest)
    }

    /**
     * Polls the [state] machine on a background thread.
     * Transitions from [startState] → [waitState] → timeout → [loadedState].
     * Fires [proceedNoAdsCallback] on timeout if no ad has loaded yet. Ends once the activity is
     * destroyed or finishing.
     */
    private fun startStatePolling() {
        val adWaitTimeMs: Long = 3000
        Thread {
            val startTime = SystemClock.uptimeMillis()
            while (state != loadedState && !isActivityDestroyed()) {
                if (!isActivityDestroyed()) {
                    when (state) {
                        startState -> {
                            // loadNativeAd is posted to the UI thread while this thread keeps
                            // timing. state moves to waitState first, so an answer to the post
                            // can't be overwritten.
                            state++
                            activity.runOnUiThread { loadNativeAd() }
                        }
                        waitState -> {
                            // Example: with startTime 10000 ms, proceedNoAdsCallback fires on the
                            // first poll after 13000 ms, about 100 ms late at most. It runs on
                            // this background thread, not the UI thread, unless an ad or a failure
                            // got there first.
                            if (SystemClock.uptimeMillis() > startTime + adWaitTimeMs) synchronized(this) {
                                if (state != loadedState) proceedNoAdsCallback()
                                state = loadedState
                            }
                        }
                    }
                }
                try {
                    Thread.sleep(100)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        }.start()
    }

    /**
     * INVISIBLE rather than GONE, so the ad keeps its space in the layout.
     */
    fun hideAds() {
        adLayout?.visibility = View.INVISIBLE
        adView?.visibility = View.INVISIBLE
    }

    fun showAdAnimated() {
        var topMargin = 0f
        var adWidth = 0f
        if (forBegin) {
            // Sizes are in toScaledPixels units. The widths match the card widths chosen in
            // buildAdView (330, 450 or 310).
            topMargin = if (isWideScreen) 37f else 70f
            adWidth = 330f
        } else {
            topMargin = 50f
            adWidth = if (isWideScreen) 450f else 310f
        }
        val adViewLayoutParams = RelativeLayout.LayoutParams(adWidth.toScaledPixels().toInt(), RelativeLayout.LayoutParams.WRAP_CONTENT)
        adViewLayoutParams.topMargin = topMargin.toScaledPixels().toInt()
        adViewLayoutParams.addRule(RelativeLayout.BELOW, anchorId)
        adViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        adView?.layoutParams = adViewLayoutParams
        // The ad starts fully transparent and fades in over 500 ms.
        adView?.alpha = 0f
        adView?.visibility = View.VISIBLE
        adView?.animate()?.alpha(1f)?.setDuration(500)?.start()
    }

    fun getAdView(): UnifiedNativeAdView? {
        return adView
    }

    private fun buildAdView(nativeAd: UnifiedNativeAd) {
        // Each call creates a new adView and adLayout, replacing the earlier references.
        adView = UnifiedNativeAdView(activity)

        // Outer card container.
        val mediaContainer = RelativeLayout(activity)
        val cardWidthDp = if (forBegin) 330f else if (isWideScreen) 450f else 310f
        mediaContainer.layoutParams = ViewGroup.LayoutParams(cardWidthDp.toScaledPixels().toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        mediaContainer.setId(View.generateViewId())

        // Rounded card background: different stroke/fill colours for the begin screen.
        val cardBackground = GradientDrawable()
        cardBackground.setStroke(1.5f.toScaledPixels().toInt(), Color.parseColor(if (forBegin) "#e8e8e8" else "#d1d1d1"))
        cardBackground.cornerRadius = 3f.toScaledPixels()
        cardBackground.setColor(Color.parseColor(if (forBegin) "#f5f5f5" else "#F1F1F1"))
        mediaContainer.setBackground(cardBackground)
        adLayout = mediaContainer

        // MediaView: the ad's image or video.
        val mediaView = MediaView(activity)
        val mediaViewHeightDp = if (forBegin) 173f else 163f
        val mediaViewLayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, mediaViewHeightDp.toScaledPixels().toInt())
        mediaViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        mediaViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        mediaView.layoutParams = mediaViewLayoutParams
        // The headline is placed below this ID and the button below the headline's, so each view
        // needs a generated ID.
        mediaView.id = View.generateViewId()
        adLayout!!.addView(mediaView)
        adView?.setMediaView(mediaView)

        // "Ad" label in the top-start corner.
        val adTextView = TextView(activity)
        val adTextParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        adTextParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        adTextParams.addRule(RelativeLayout.ALIGN_PARENT_START)
        adTextView.layoutParams = adTextParams
        adTextView.id = View.generateViewId()
        // Both this label and the media view align to the parent top, so the label overlaps the
        // media's top-start corner.
        styleTextView(adTextView, if (isWideScreen) 18f.toScaledPixels() else 13f.toScaledPixels(), Color.parseColor("#6a6a6a"), " Ad ")
        adTextView.setBackgroundColor(Color.parseColor("#ffffff"))
        adLayout!!.addView(adTextView)

        // Headline.
        val headlineTextView = TextView(activity)
        val headlineParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        headlineParams.addRule(RelativeLayout.BELOW, mediaView.id)
        headlineParams.topMargin = 6f.toScaledPixels().toInt()
        headlineParams.marginStart = 1f.toScaledPixels().toInt()
        headlineParams.marginEnd = 1f.toScaledPixels().toInt()
        headlineTextView.layoutParams = headlineParams
        headlineTextView.setMaxLines(2)
        headlineTextView.ellipsize = TextUtils.TruncateAt.END
        headlineTextView.id = View.generateViewId()
        styleTextView(headlineTextView, 19f.toScaledPixels(), Color.parseColor("#303030"), nativeAd.getHeadline())
        adLayout!!.addView(headlineTextView)
        adView?.setHeadlineView(headlineTextView)

        // Call-to-action button.
        val ctaButton = Button(activity)
        val ctaParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 30f.toScaledPixels().toInt())
        ctaParams.addRule(RelativeLayout.BELOW, headlineTextView.id)
        ctaParams.addRule(RelativeLayout.ALIGN_PARENT_END)
        ctaParams.topMargin = 10f.toScaledPixels().toInt()
        ctaButton.layoutParams = ctaParams
        ctaButton.setPadding(0, 0, 0, 0)
        ctaButton.id = View.generateViewId()
        // The five spaces on each side make up for the button padding being zeroed above.
        styleTextView(ctaButton, 17f.toScaledPixels(), Color.parseColor("#303030"), "     " + nativeAd.getCallToAction() + "     ")
        // Keeps the call-to-action text as supplied instead of upper-casing it.
        ctaButton.isAllCaps = false
        // CTA button: white fill with a thin grey border.
        val ctaBackground = GradientDrawable()
        ctaBackground.cornerRadius = 3f.toScaledPixels()
        ctaBackground.setColor(Color.parseColor("#ffffff"))
        ctaBackground.setStroke(1f.toScaledPixels().toInt(), Color.parseColor("#d9d9d9"))
        ctaButton.background = ctaBackground
        adLayout!!.addView(ctaButton)
        adView?.setCallToActionView(ctaButton)
        adLayout!!.setPadding(2f.toScaledPixels().toInt(), 2f.toScaledPixels().toInt(), 2f.toScaledPixels().toInt(), 4f.toScaledPixels().toInt())
        adView?.addView(adLayout)
        // The ad is bound only after the media, headline and call-to-action views are registered
        // and the card is attached.
        adView?.setNativeAd(nativeAd)
    }

    /**
     * The card is emptied and the ad destroyed, but adView and adLayout still point to them.
     */
    fun clearAds() {
        adLayout?.removeAllViews()
        adView?.destroy()
    }

    /** Scales a size relative to the screen height, reduced on screens taller than 2.056:1. */
    private fun Float.toScaledPixels(): Float {
        // Example: 1080x1920 has a ratio of 1.778, so 330 gives 330*0.001458333*1920 = 924 px.
        // 1080x2400 has a ratio of 2.222, so 330 gives 1155*0.834 ≈ 963 px. At 2.056 the two
        // branches agree.
        val aspectRatio = screenHeight / screenWidth
        return if (aspectRatio <= 2.056f) {
            this * 0.001458333f * screenHeight
        } else {
            this * 0.001458333f * screenHeight * (3.056f - aspectRatio)
        }
    }

    private fun styleTextView(textView: TextView, sp: Float, color: Int, text: String) {
        // sp già scalati in toScaledPixels(); passando COMPLEX_UNIT_PX evita
        // che Android applichi una seconda moltiplicazione con la densità del display.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp)
        textView.text = text
        textView.setTextColor(color)
        textView.gravity = Gravity.CENTER
        textView.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    }
}
