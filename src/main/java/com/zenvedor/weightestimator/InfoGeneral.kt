/*
 * Shows an info screen built mostly in code: a text block with tappable links and two buttons for
 * rating and sharing the app. onCreate records the display size and hands off to setupLayout,
 * which sizes the XML root and adds a toolbar. It then creates a content layout and places the
 * text and buttons inside it with RelativeLayout rules. Tapped links go through launchUrl or open
 * the PrivacyPolicy screen. The buttons use debounced listeners, fade briefly on devices without
 * ripple support, and open either the share chooser or the store listing.
 */
package com.zenvedor.weightestimator

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

class InfoGeneral : Activity() {
    /**
     * Recorded in onCreate before setupLayout runs; every toScaledPixels value depends on them.
     */
    private var screenHeight = 0F
    private var screenWidth = 0F

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.infogeneral)
        screenHeight = resources.displayMetrics.heightPixels.toFloat()
        screenWidth = resources.displayMetrics.widthPixels.toFloat()
        setupLayout()
    }

    @SuppressLint("NewApi")
    private fun setupLayout() {
        val infoGeneralLayout: RelativeLayout = findViewById(R.id.infoGeneralLayout) //definire relative layout
        infoGeneralLayout.layoutParams = infoGeneralLayout.layoutParams.apply {
            this.height = 320F.toScaledPixels.toInt()
            // In landscape the width is scaled from the height; otherwise it is 90% of the screen
            // width, e.g. 972 px on a 1080 px wide display.
            width = if (screenWidth > screenHeight) 600F.toScaledPixels.toInt() else (screenWidth * 0.9F).toInt()
        }

        val toolbar = ToolbarFactory(this@InfoGeneral).createToolbar(infoGeneralLayout, "Info") { finish() }

        // Holds all generated content and sits under the toolbar, so the toolbar's id must exist
        // before this rule is built.
        val mainLayout = RelativeLayout(this@InfoGeneral).apply {
            layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
                addRule(RelativeLayout.BELOW, toolbar.id)
            }
            // Generated ids let the sibling views below refer to each other in RelativeLayout
            // rules.
            id = View.generateViewId()
            infoGeneralLayout.addView(this)
        }

        val preferences = AppPreferences.getInstance(applicationContext)
        // True when the stored ad-personalization value differs from the default consent value; it
        // adds the extra sentence and its link.
        val isPersonalizedConsent = preferences.adPersonalization().get() != preferences.defaultConsentStatus()

        // The span offsets below depend on the exact length of this text
        val spannableText = SpannableString("Copyright 2020 \u00A9 Acmeco.\n" +
                "Thank you for using our products.\n\n" +
                "By using this app you agree to our Privacy Policy and Terms and Conditions. ${if (isPersonalizedConsent) "Check also your Personalized Ads settings." else ""}\n\n" +
                "If you enjoy this app please consider rating it with 5\u2B50 and sharing it with your friends.")
        // Offsets 95 to 109 cover "Privacy Policy" in the text above; a tap opens that URL
        // resource through launchUrl.
        spannableText.setSpan(object : ClickableSpan() {
            override fun onClick(view: View) = launchUrl(this@InfoGeneral, getString(R.string.PrivacyPolicy))
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#474cae")
            }
        }, 95, 109, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Offsets 114 to 134 cover "Terms and Conditions".
        spannableText.setSpan(object : ClickableSpan() {
            override fun onClick(view: View) = launchUrl(this@InfoGeneral, getString(R.string.Terms))
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#474cae")
            }
        }, 114, 134, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Offsets 152 to 168 cover "Personalized Ads", which exists only when the optional
        // sentence was appended, so this span is added under the same condition.
        if (isPersonalizedConsent)
            spannableText.setSpan(object : ClickableSpan() {
                override fun onClick(view: View) {
                    // Opens the in-app PrivacyPolicy screen instead of a URL, clearing any
                    // activities above it if it is already in the task.
                    val i = Intent(baseContext, PrivacyPolicy::class.java)
                    i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(i)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = Color.parseColor("#474cae")
                }
            }, 152, 168, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val info = TextView(this@InfoGeneral).apply {
            layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
                marginStart = 9F.toScaledPixels.toInt()
                marginEnd = 9F.toScaledPixels.toInt()
                topMargin = 25F.toScaledPixels.toInt()
                addRule(RelativeLayout.ALIGN_PARENT_TOP)
                addRule(RelativeLayout.CENTER_HORIZONTAL)
            }
            id = View.generateViewId()
            // Called with an empty string to apply size, colour, centring and typeface; the
            // spannable text replaces it on the next line.
            styleText(15F.toScaledPixels, Color.parseColor("#7d7d7d"), "")
            text = spannableText
            // Without LinkMovementMethod the ClickableSpans would be drawn but would not respond
            // to taps.
            movementMethod = LinkMovementMethod.getInstance()
            mainLayout.addView(this)
        }

        // Invisible centred anchor that the two buttons are placed either side of
        val anchor = TextView(this@InfoGeneral).apply {
            layoutParams = RelativeLayout.LayoutParams(1, 1).apply {
                addRule(RelativeLayout.CENTER_HORIZONTAL)
            }
            id = View.generateViewId()
            mainLayout.addView(this)
        }

        // Ends at the anchor's start with a 5-unit scaled gap, mirroring the share button, so the
        // pair stays centred.
        val rate = Button(this@InfoGeneral).apply {
            layoutParams = RelativeLayout.LayoutParams(135F.toScaledPixels.toInt(), 43F.toScaledPixels.toInt()).apply {
                addRule(RelativeLayout.BELOW, info.id)
                addRule(RelativeLayout.START_OF, anchor.id)
                topMargin = 20F.toScaledPixels.toInt()
                marginEnd = 5F.toScaledPixels.toInt()
            }
            styleText(18F.toScaledPixels, Color.parseColor("#7d7d7d"), "\u2B50 Rate \u2B50")
            isAllCaps = false
            setBackgroundResource(R.drawable.buttons_back)
            setPadding(0, 0, 0, 0)
            id = View.generateViewId()
            mainLayout.addView(this)
        }

        val share = Button(this@InfoGeneral).apply {
            layoutParams = RelativeLayout.LayoutParams(135F.toScaledPixels.toInt(), 43F.toScaledPixels.toInt()).apply {
                addRule(RelativeLayout.BELOW, info.id)
                addRule(RelativeLayout.END_OF, anchor.id)
                topMargin = 20F.toScaledPixels.toInt()
                marginStart = 5F.toScaledPixels.toInt()
            }
            styleText(18F.toScaledPixels, Color.parseColor("#7d7d7d"), "Share")
            isAllCaps = false
            setBackgroundResource(R.drawable.buttons_back)
            setPadding(0, 0, 0, 0)
            id = View.generateViewId()
            mainLayout.addView(this)
        }

        // DebouncedClickListener calls onSafeClick; the shared text is the store web link built
        // from this app's package name, offered through a chooser.
        share.setOnClickListener(object : DebouncedClickListener() {
            override fun onSafeClick(v: View) {
                fadeOutView(v)
                startActivity(Intent().apply {
                    action = Intent.ACTION_SEND
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=${applicationContext.packageName}")
                }.let {
                    Intent.createChooser(it, "Share this app with your friends...")
                })
            }
        })

        rate.setOnClickListener(object : DebouncedClickListener() {
            override fun onSafeClick(v: View) {
                fadeOutView(v)
                // The market URI needs a store app; if none can handle it, startActivity throws
                // ActivityNotFoundException and the web listing is opened instead.
                try {
                    Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")).apply {
                        startActivity(this)
                    }
                } catch (e: ActivityNotFoundException) {
                    launchUrl(this@InfoGeneral, "https://play.google.com/store/apps/details?id=$packageName")
                }

                // Marked as rated after either attempt, whether or not any activity actually
                // opened.
                AppPreferences.getInstance(applicationContext).rated().set(true)
            }
        })

        // foreground on plain views needs API 23, the same threshold fadeOutView checks before
        // animating.
        if (supportsRipple) {
            rate.foreground = resources.getDrawable(R.drawable.ripple_gray, theme)
            share.foreground = resources.getDrawable(R.drawable.ripple_gray, theme)
        }
    }

    /**
     * The intent is started only when some activity resolves it, so an unhandled URL does nothing
     * rather than throw.
     */
    private fun launchUrl(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TOP }
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
        }
    }

    private fun fadeOutView(view: View) {
        // Feedback for devices without the ripple foreground: a 40 ms fade to transparent, after
        // which the view returns to full opacity because fillAfter is not set.
        if (!supportsRipple) {
            AlphaAnimation(1F, 0F).apply {
                duration = 40
                view.startAnimation(this)
            }
        }
    }

    /**
     * Always centres the text, unlike the variant in Info that takes a gravity; sizes are raw
     * pixels.
     */
    private fun TextView.styleText(size: Float, color: Int, content: String) {
        val sansSerif = Typeface.create("sans-serif", Typeface.NORMAL)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
        text = content
        setTextColor(color)
        gravity = Gravity.CENTER
        typeface = sansSerif
    }

    companion object {
        /**
         * Evaluated once when the class loads, since the running API level cannot change.
         */
        private val supportsRipple = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    }

    // Scales a size by the screen height, shrinking it on screens taller than about 2.056:1
    private val Float.toScaledPixels: Float
        get() = if (screenHeight / screenWidth <= 2.056F)
            /**
             * Same formula as in Info: on a 1080 by 2400 screen the ratio is about 2.22, so 320F
             * gives 320 × 0.001458333 × 2400 × 0.834 ≈ 934 px for the layout height.
             */
            this * 0.001458333F * screenHeight
        else
            this * 0.001458333F * screenHeight * (3.056F - screenHeight / screenWidth)
}
