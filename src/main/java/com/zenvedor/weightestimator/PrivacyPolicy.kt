/*
 * Builds an ad consent screen in code inside the privacy layout: a message with a link on "Google
 * AdMob", a YES and a NO button each with a subtitle, and a footer with a reset span and a policy
 * link. Every size comes from scaleDp, which reads the screen dimensions that buildLayout records
 * first. YES stores preference code 1 and PERSONALIZED consent, NO stores 2 and NON_PERSONALIZED,
 * and both close the activity. The reset span in ResetPreferenceSpan stores 0 and UNKNOWN.
 */
package com.zenvedor.weightestimator

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import me.drakeet.support.toast.ToastCompat

class PrivacyPolicy : Activity() {
    /**
     * Screen size in pixels, filled in by buildLayout and read by scaleDp; both stay 0 until then.
     */
    private var screenWidth = 0f
    private var screenHeight = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.privacy)
        buildLayout()
    }

    // Intentionally does not save the instance state
    override fun onSaveInstanceState(outState: Bundle) {}
    private fun buildLayout() {
        val displayMetrics = DisplayMetrics()
        // These measurements must be taken before the first scaleDp call below, since scaleDp
        // divides screenHeight by screenWidth.
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        screenHeight = displayMetrics.heightPixels.toFloat()
        screenWidth = displayMetrics.widthPixels.toFloat()
        val layout = findViewById<RelativeLayout>(R.id.policy_layout)
        var rlp = layout.layoutParams
        rlp.height = scaleDp(500f).toInt()
        // A landscape screen (width greater than height) gets a fixed scaled width; a portrait
        // screen gets 90% of its width, so 1080 px wide gives 972 px.
        rlp.width =
            if ((displayMetrics.widthPixels > screenHeight)) scaleDp(450f)
                .toInt() else (0.9f * displayMetrics.widthPixels).toInt()
        layout.layoutParams = rlp
        val toolbarFactory = ToolbarFactory(this)
        val toolbar =
            toolbarFactory.createToolbar(layout, "Personalized ads") { finish() }

        //      master text
        val messageText = TextView(this)
        rlp = RelativeLayout.LayoutParams(scaleDp(267f).toInt(), RelativeLayout.LayoutParams.WRAP_CONTENT)
        rlp.addRule(RelativeLayout.BELOW, toolbar.id)
        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL)
        rlp.topMargin = scaleDp(25f).toInt()
        messageText.layoutParams = rlp
        val head =
            SpannableString("Dear user!\n\nWe use Google AdMob to show ads. These ads suppo" +
                "rt our work and enable further development of this app." +
                " In line with the European General Data Protection Re" +
                "gulation (GDPR), we need your consent to serve ads ta" +
                "ilored to you.\nCan your data be used to show ads cust" +
                "omized for you?")
        // The span covers characters 19 to 31, which is exactly "Google AdMob" after "Dear user!",
        // two newlines and "We use ".
        head.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                openLink(this@PrivacyPolicy, "https://support.google.com/admob/answer/6128543?hl=en")
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#474cae")
            }
        }, 19, 31, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The empty content is replaced by the spannable text right after this call, so the call
        // only sets size, color, gravity and font.
        styleTextView(messageText, scaleDp(15f), Color.parseColor("#444444"), "", Gravity.START, false)
        messageText.text = head
        // LinkMovementMethod routes taps to the ClickableSpan; without it the span is drawn but
        // never receives clicks.
        messageText.movementMethod = LinkMovementMethod.getInstance()
        // The id must be assigned here, before the YES button's BELOW rule reads it; addRule
        // stores the integer at call time, so a later assignment would not be seen.
        messageText.id = View.generateViewId()
        layout.addView(messageText)

        val yesBtn = Button(this)
        rlp = RelativeLayout.LayoutParams(scaleDp(270f).toInt(), scaleDp(60f).toInt())
        rlp.addRule(RelativeLayout.BELOW, messageText.id)
        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL)
        rlp.topMargin = scaleDp(15f).toInt()
        styleTextView(yesBtn, scaleDp(21f), Color.parseColor("#ffffff"), "YES, I AGREE", Gravity.CENTER, true)
        yesBtn.layoutParams = rlp
        val yesBackground = GradientDrawable()
        yesBackground.cornerRadius = scaleDp(8f)
        yesBackground.setColor(Color.parseColor("#3cb879"))
        yesBtn.background = yesBackground
        yesBtn.setPadding(0,0,0,0)

        yesBtn.id = View.generateViewId()
        layout.addView(yesBtn)
        // Writes code 1 to the ad personalization preference and sets PERSONALIZED on the consent
        // information before closing the screen.
        yesBtn.setOnClickListener(object : DebouncedClickListener() {
            override fun onSafeClick(v: View) {
                pulseView(v)
                AppPreferences.getInstance(this@PrivacyPolicy).adPersonalization().set(1)
                val consentInformation = ConsentInformation.getInstance(this@PrivacyPolicy)
                consentInformation.consentStatus = ConsentStatus.PERSONALIZED
                ToastCompat.makeText(baseContext, "Thank you for your choice", Toast.LENGTH_SHORT).show()

                finish()
            }
        })
        val yesBtnText = TextView(this)
        rlp = RelativeLayout.LayoutParams(scaleDp(267f).toInt(), RelativeLayout.LayoutParams.WRAP_CONTENT)
        // Aligned to the YES button's bottom edge with a small margin, so this subtitle sits
        // inside the button under its label.
        rlp.addRule(RelativeLayout.ALIGN_BOTTOM, yesBtn.id)
        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL)
        rlp.bottomMargin = scaleDp(3f).toInt()
        yesBtnText.layoutParams = rlp
        styleTextView(
            yesBtnText,
            scaleDp(14f),
            Color.parseColor("#AAffffff"),
            "(ads may interest you)",
            Gravity.CENTER,
            false
        )
        layout.addView(yesBtnText)
        val noBtn = Button(this)
        rlp = RelativeLayout.LayoutParams(scaleDp(150f).toInt(), scaleDp(25f).toInt())
        rlp.addRule(RelativeLayout.BELOW, yesBtn.id)
        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL)
        rlp.topMargin = scaleDp(15f).toInt()
        styleTextView(noBtn, scaleDp(14f), Color.parseColor("#444444"), "NO, THANK YOU", Gravity.CENTER, true)
        noBtn.layoutParams = rlp
        val noBackground = GradientDrawable()
        noBackground.cornerRadius = scaleDp(8f)
        // A fully transparent fill, so the NO button shows only its text.
        noBackground.setColor(Color.parseColor("#00ffffff"))
        noBtn.background = noBackground
        noBtn.setPadding(0,0,0,0)

        noBtn.id = View.generateViewId()
        layout.addView(noBtn)
        // Works the same as YES, but with code 2, NON_PERSONALIZED and no toast.
        noBtn.setOnClickListener(object : DebouncedClickListener() {
            override fun onSafeClick(v: View) {
                pulseView(v)
                AppPreferences.getInstance(this@PrivacyPolicy).adPersonalization().set(2)
                val consentInformation = ConsentInformation.getInstance(this@PrivacyPolicy)
                consentInformation.consentStatus = ConsentStatus.NON_PERSONALIZED

                finish()
            }
        })
        val noBtnText = TextView(this)
        rlp = RelativeLayout.LayoutParams(scaleDp(267f).toInt(), RelativeLayout.LayoutParams.WRAP_CONTENT)
        rlp.addRule(RelativeLayout.ALIGN_BOTTOM, noBtn.id)
        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL)
        // A negative bottom margin on an ALIGN_BOTTOM rule moves this subtitle down past the NO
        // button's bottom edge.
        rlp.bottomMargin = scaleDp(-12f).toInt()
        noBtnText.layoutParams = rlp
        styleTextView(
            noBtnText,
            scaleDp(14f),
            Color.parseColor("#88000000"),
            "(ads will be random and boring)",
            Gravity.CENTER,
            false
        )
        layout.addView(noBtnText)
        val tVunderlined = TextView(this)
        rlp = RelativeLayout.LayoutParams(scaleDp(267f).toInt(), RelativeLayout.LayoutParams.WRAP_CONTENT)
        rlp.addRule(RelativeLayout.BELOW, noBtn.id)
        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL)
        rlp.topMargin = scaleDp(33f).toInt()
        tVunderlined.layoutParams = rlp
        val text = SpannableString(
            "You can Reset the answer to an unknown value. Learn how your data is used"
        )

        // Covers characters 46 to 73, the sentence "Learn how your data is used", which ends the
        // string.
        text.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val url: String = getString(R.string.PrivacyPolicy)

                openLink(this@PrivacyPolicy, url)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#474cae")
            }
        }, 46, 73, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Characters 8 to 13 are the word "Reset"; tapping it hands this activity to
        // ResetPreferenceSpan.
        text.setSpan(ResetPreferenceSpan(this), 8, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        styleTextView(tVunderlined, scaleDp(13f), Color.parseColor("#88000000"), "", Gravity.START, false)
        tVunderlined.text = text
        tVunderlined.movementMethod = LinkMovementMethod.getInstance()
        layout.addView(tVunderlined)
    }

    /**
     * If no installed app can handle the view intent, the tap does nothing instead of throwing.
     */
    private fun openLink(context: Context, url: String?) {
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (browserIntent.resolveActivity(context.packageManager) != null) {
            context.startActivity(browserIntent)
        }
    }

    // Button-click animation. Causes immediate scale down and fast return to max size
    private fun pulseView(button: View) {
        // Both steps have zero duration, so the view snaps to 75% scale and jumps back to full
        // size after the 50 ms start delay of pulseOut.
        button.clearAnimation()
        val pulse: AnimatorSet = AnimatorSet()
        val pulseIn: AnimatorSet = AnimatorSet()
        val pulseOut: AnimatorSet = AnimatorSet()
        val zoomOut: ObjectAnimator = ObjectAnimator.ofFloat(button, "scaleX", 0.75f)
        val zoomOut2: ObjectAnimator = ObjectAnimator.ofFloat(button, "scaleY", 0.75f)
        pulseIn.playTogether(zoomOut, zoomOut2)
        pulseIn.duration = 0
        val zoomIn: ObjectAnimator = ObjectAnimator.ofFloat(button, "scaleX", 1.0f)
        val zoomIn2: ObjectAnimator = ObjectAnimator.ofFloat(button, "scaleY", 1.0f)
        pulseOut.playTogether(zoomIn, zoomIn2)
        pulseOut.duration = 0
        pulseOut.startDelay = 50
        pulse.playSequentially(pulseIn, pulseOut)
        pulse.start()
    }

    private fun styleTextView(
        textView: TextView,
        textSize: Float,
        textColor: Int,
        content: String,
        setGravity: Int,
        bold: Boolean
    ) {
        val font: Typeface =
            Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
        // The sizes from scaleDp are already in pixels, so the PX unit keeps the system from
        // scaling them again by density.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        textView.text = content
        textView.setTextColor(textColor)
        textView.gravity = setGravity
        textView.typeface = font
    }

    /**
     * Converts a design value to pixels in proportion to screen height. On a 1920x1080 screen
     * (ratio 1.78), scaleDp(500) is 500 × 1.458333e-3 × 1920 ≈ 1400 px. For ratios above 2.056 the
     * result is also multiplied by (3.056 - ratio), which equals 1 at the threshold and shrinks
     * taller screens. A 2400x1080 screen (ratio 2.22) gives 500 × 3.5 × 0.834 ≈ 1459 px instead of
     * 1750.
     */
    private fun scaleDp(dp: Float): Float {
        val aspectRatio = screenHeight / screenWidth
        return if (aspectRatio <= 2.056f) {
            dp * 1.458333e-3f * screenHeight
        } else {
            dp * 1.458333e-3f * screenHeight * (3.056f - aspectRatio)
        }
    }
}
