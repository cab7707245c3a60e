/*
 * Shows a help screen whose text and single button depend on the integer extra callingNr. With 0,
 * the default when the extra is missing, it shows the weight help and a button that moves on to
 * CalibrationWeight; with 1 it shows the charging explanation and an Ok button that closes the
 * screen. onCreate measures the display first, because every size passes through toScaledPixels,
 * which scales by screen height and aspect ratio. A header bar built in code supplies the id that
 * anchors the help text, and button presses play a short scale animation.
 */
package com.zenvedor.weightestimator

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class HelpWeight : AppCompatActivity()
{
    private var screenWidth = 0F
    private var screenHeight = 0F
    /**
     * Stays 0 when the extras or the key are absent. Any value other than 0 or 1 shows the
     * charging text with a button that only animates.
     */
    private var callingNr = 0  // specifica activitatea chemanta
    //***************** declaram butoanele *****************//
    private lateinit var buttonFactory : ActivityInitializer



    ////////////////////***  onCreate ****** //////////
    @SuppressLint("ResourceType")
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.helpweight)


        // Screen size must be known before the first toScaledPixels call, or its ratio divides
        // zero by zero.
        val metrix = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrix)
        screenHeight = metrix.heightPixels.toFloat()
        screenWidth = metrix.widthPixels.toFloat()

        buttonFactory = ActivityInitializer(this)

        val helpLayout = findViewById<RelativeLayout>(R.id.helpWeightLayout)

        // titlul barei ce apare in partea de sus a ecranului
        val titleBarId = addHeaderBar(helpLayout,"Information")


        // luam valoarea callingNr
        val extras = intent.extras
        if (extras != null) {
            callingNr = extras.getInt("callingNr")
        }

        // setarile fontului

        // label helpW
        val textHelpW = findViewById<TextView>(R.id.textHelpW)
        var params = textHelpW.layoutParams as RelativeLayout.LayoutParams
        // Places the text under the header bar, using the generated id that addHeaderBar returns.
        params.addRule(RelativeLayout.BELOW, titleBarId)
        params.topMargin = toScaledPixels(45f).toInt()
        params.leftMargin = toScaledPixels(30f).toInt()
        params.rightMargin = toScaledPixels(30f).toInt()
        textHelpW.layoutParams = params

        configureText(
            textHelpW,
            toScaledPixels(18f),
            Color.parseColor("#7d7d7d"),
            if (callingNr == 0) getString(R.string.helpWeight) else getString(R.string.chargingExplanation),
            Gravity.START
        )

        // button HelpW
        val buttonHelpW = findViewById<Button>(R.id.buttonHelpW)
        params = buttonHelpW.layoutParams as RelativeLayout.LayoutParams
        // Wider for the longer Calibration weight label than for Ok.
        params.width = toScaledPixels(if (callingNr == 0) 200f else 80f).toInt()
        params.height = toScaledPixels(50f).toInt()
        params.topMargin = toScaledPixels(25f).toInt()
        params.bottomMargin = toScaledPixels(35f).toInt()
        buttonHelpW.isAllCaps = false
        buttonHelpW.layoutParams = params

        configureText(
            buttonHelpW,
            toScaledPixels(20f),
            Color.parseColor("#7d7d7d"),
            if (callingNr == 0) "Calibration weight" else "Ok",
            Gravity.CENTER
        )

        buttonHelpW.setBackgroundResource(R.drawable.buttons_back)
        buttonHelpW.setPadding(0, 0, 0, 0)
        buttonHelpW.setOnClickListener {
            playPressAnimation(it)
            if (callingNr == 0) {
                Intent()
                    .apply {
                        setClass(applicationContext, CalibrationWeight::class.java)
                        // FLAG_ACTIVITY_CLEAR_TOP brings an existing CalibrationWeight forward and
                        // closes the activities above it, and finish removes this help screen from
                        // the back stack.
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    }.also {
                        startActivity(it)
                        finish()
                    }
            } else if (callingNr == 1) finish()
        }
    }
    // ******************************** titleBar ********************************************
    // topBarTitle: titlul barei de sus
    private fun addHeaderBar(baseView: RelativeLayout, topBarTitle: String?): Int
    {
        //****** barTitle in partea de sus a activitatii ****
        // titleBar
        val titleBar = RelativeLayout(this)
        // The bar is 45 scaled units tall and pinned to the top. Its back arrow finishes the
        // activity, and its title is placed right of the arrow by passing the arrow's id after
        // rightOf.
        val titleBarParams =
            RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toScaledPixels(45f).toInt())
        titleBarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        titleBarParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        titleBar.setBackgroundColor(Color.parseColor("#2d9cb4"))
        titleBar.layoutParams = titleBarParams
        // A generated id lets other views refer to the bar in layout rules.
        titleBar.id = View.generateViewId()

        // back button in titleBar
        val backButton = buttonFactory.createView(
            buttonFactory.imageButtonType,
            titleBar,
            scaledWidth = 46.25f,
            scaledHeight = 37f,
            marginLeft = 3f,
            rules = intArrayOf(buttonFactory.alignParentLeft, 0, buttonFactory.centerVertical, 0),
            background = "drawables/backarrow.png",
            pressAnimation = true
        ) { finish() }

        // titlul afisat la dreapta butonului back
        buttonFactory.createView(
            buttonFactory.textViewType,
            titleBar,
            width = ViewGroup.LayoutParams.WRAP_CONTENT,
            height = ViewGroup.LayoutParams.WRAP_CONTENT,
            marginLeft = 15f,
            rules = intArrayOf(buttonFactory.rightOf, backButton.id, buttonFactory.centerVertical, 0),
            background = "transp",
            text = topBarTitle,
            textSize = 22f,
            textColor = "#ffffff",
            onClick = HelpWeightEmptyAction
        )

        baseView.addView(titleBar)
        return titleBar.id
    }



    ////**** setarile pentru fontul ales ****////
    private fun configureText(tv: TextView, textSize: Float, color: Int, text: String?, gravity: Int)
    {
        val type = Typeface.create("sans-serif", Typeface.NORMAL)
        // Sizes arrive already scaled by toScaledPixels, so they are set as raw pixels and no
        // further density or font scaling applies.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        tv.text = text
        tv.setTextColor(color)
        tv.gravity = gravity
        tv.typeface = type
    }

    /////***** ajustam automat dimensiunile proportional cu ecranul *******////
    // aici se calibreaza fontul
    private fun toScaledPixels(size: Float): Float
    {
        var currentSize = size
        // On screens up to 2.056 times as tall as wide, size grows linearly with height. For
        // example, on 1080x1920 the ratio is about 1.78, the factor is 0.001458333*1920 = 2.8, and
        // 45f becomes 126 px.
        if (screenHeight / screenWidth <= 2.056f)
        {
            currentSize = size * 0.001458333f * screenHeight
        }
        else
        {
            // Taller screens get an extra factor that shrinks as the ratio rises and equals 1 at
            // 2.056, so the two branches meet there. For example, on 1080x2400 the ratio is about
            // 2.22, the factor is about 3.5*0.834 = 2.92, and 18f becomes about 52.5 px.
            currentSize = size * 0.001458333f * screenHeight * (3.056f - screenHeight / screenWidth)
        }

        return currentSize
    }



    //***** facea o miscare de apasare a butonului ****//
    private fun playPressAnimation(mTarget: View) {
        // Shrinks the view to 75% at once, then restores full size at once after 50 ms. Both steps
        // have zero duration, so the press shows as a brief jump, not a smooth scale.
        mTarget.clearAnimation()
        val mAnimatorSet = AnimatorSet()
        val mAnimatorSet1 = AnimatorSet()
        val mAnimatorSet2 = AnimatorSet()
        mAnimatorSet1.playTogether(
            ObjectAnimator.ofFloat(mTarget, "scaleX", 0.75F),
            ObjectAnimator.ofFloat(mTarget, "scaleY", 0.75F)
        )
        mAnimatorSet1.duration = 0L
        mAnimatorSet2.playTogether(
            ObjectAnimator.ofFloat(mTarget, "scaleX", 1f),
            ObjectAnimator.ofFloat(mTarget, "scaleY", 1f)
        )
        mAnimatorSet2.duration = 0L
        mAnimatorSet2.startDelay = 50
        // Sequential play makes the restore wait for the shrink to end and then for its own start
        // delay.
        mAnimatorSet.playSequentially(mAnimatorSet1, mAnimatorSet2)
        mAnimatorSet.start()
    }
}
