package com.zenvedor.weightestimator

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

/**
 * Builds the screens' views in code: single views placed in a RelativeLayout by rule pairs
 * (createView) and the stacked buttons of a menu (createMenuItem). Sizes in scaled units follow
 * the screens' own scaling by screen height.
 */
class ActivityInitializer(private val activity: Activity) {
    private val screenHeight = activity.resources.displayMetrics.heightPixels.toFloat()
    private val screenWidth = activity.resources.displayMetrics.widthPixels.toFloat()

    val imageButtonType = 0
    val textViewType = 1

    // RelativeLayout verbs for the rules pairs (verb, then anchor id, or 0 to turn the verb on).
    val alignParentLeft = RelativeLayout.ALIGN_PARENT_LEFT
    val centerVertical = RelativeLayout.CENTER_VERTICAL
    val rightOf = RelativeLayout.RIGHT_OF
    val alignParentTop = RelativeLayout.ALIGN_PARENT_TOP
    val below = RelativeLayout.BELOW
    val centerHorizontal = RelativeLayout.CENTER_HORIZONTAL

    // A menu item wraps its caption and is at least iWidth x iHeight scaled units.
    val itemWidth = ViewGroup.LayoutParams.WRAP_CONTENT
    val itemHeight = ViewGroup.LayoutParams.WRAP_CONTENT

    /** The id of the last menu item made; the next item goes BELOW it by default. */
    var menuAnchor = 0

    /**
     * Adds an image button or a text view to parent and returns it with a generated id. A scaled
     * size, when given, replaces the pixel size. background is an asset path or "transp".
     */
    fun createView(
        type: Int,
        parent: ViewGroup,
        width: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
        height: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
        scaledWidth: Float? = null,
        scaledHeight: Float? = null,
        marginLeft: Float = 0f,
        rules: IntArray = intArrayOf(),
        background: String = "transp",
        pressAnimation: Boolean = false,
        text: String? = null,
        textSize: Float = 18f,
        textColor: String = "#000000",
        onClick: () -> Unit
    ): View {
        val view = if (type == imageButtonType) ImageButton(activity) else TextView(activity).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, toScaledPixels(textSize))
            setTextColor(Color.parseColor(textColor))
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            this.text = text
        }
        val params = RelativeLayout.LayoutParams(
            scaledWidth?.let { toScaledPixels(it).toInt() } ?: width,
            scaledHeight?.let { toScaledPixels(it).toInt() } ?: height
        )
        params.leftMargin = toScaledPixels(marginLeft).toInt()
        for (i in 0 until rules.size - 1 step 2) params.addRule(rules[i], onIfZero(rules[i + 1]))
        view.layoutParams = params
        if (background == "transp") view.setBackgroundColor(Color.TRANSPARENT)
        else activity.assets.open(background).use { view.background = BitmapDrawable(activity.resources, it) }
        view.id = View.generateViewId()
        view.setOnClickListener {
            if (pressAnimation) playPressAnimation(it)
            onClick()
        }
        parent.addView(view)
        return view
    }

    /**
     * Adds a menu button to layoutRelative, placed by the rule pairs in rules (by default
     * BELOW the previous item), topMargin scaled units below its anchor, and records it as
     * menuAnchor.
     */
    fun createMenuItem(
        menuBuilderWidth: Int,
        layoutRelative: RelativeLayout,
        height: Int,
        iWidth: Float,
        iHeight: Float,
        topMargin: Float,
        rules: IntArray = intArrayOf(below, menuAnchor, centerHorizontal, 0),
        textColor: String,
        linesWrapper: Boolean,
        caption: String,
        onClick: () -> Unit
    ): View {
        val item = Button(activity)
        val params = RelativeLayout.LayoutParams(menuBuilderWidth, height)
        for (i in 0 until rules.size - 1 step 2) params.addRule(rules[i], onIfZero(rules[i + 1]))
        params.topMargin = toScaledPixels(topMargin).toInt()
        item.layoutParams = params
        item.minWidth = toScaledPixels(iWidth).toInt()
        item.minHeight = toScaledPixels(iHeight).toInt()
        item.setSingleLine(!linesWrapper)
        item.isAllCaps = false
        item.text = caption
        item.setTextSize(TypedValue.COMPLEX_UNIT_PX, toScaledPixels(20f))
        item.setTextColor(Color.parseColor(textColor))
        item.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        item.gravity = Gravity.CENTER
        item.setBackgroundResource(R.drawable.buttons_back)
        item.id = View.generateViewId()
        item.setOnClickListener {
            playPressAnimation(it)
            onClick()
        }
        layoutRelative.addView(item)
        menuAnchor = item.id
        return item
    }

    // RelativeLayout reads an anchor of 0 as "off"; in the rule pairs 0 means the verb is on.
    private fun onIfZero(anchor: Int) = if (anchor == 0) RelativeLayout.TRUE else anchor

    // Same scaling as the screens: proportional to screen height, reduced on screens taller
    // than 2.056:1.
    internal fun toScaledPixels(size: Float): Float =
        if (screenHeight / screenWidth <= 2.056f) size * 0.001458333f * screenHeight
        else size * 0.001458333f * screenHeight * (3.056f - screenHeight / screenWidth)

    // The screens' press feedback: an instant shrink to 75%, back to full size 50 ms later.
    private fun playPressAnimation(target: View) {
        target.clearAnimation()
        val shrink = AnimatorSet()
        shrink.playTogether(
            ObjectAnimator.ofFloat(target, "scaleX", 0.75f),
            ObjectAnimator.ofFloat(target, "scaleY", 0.75f)
        )
        shrink.duration = 0
        val grow = AnimatorSet()
        grow.playTogether(
            ObjectAnimator.ofFloat(target, "scaleX", 1f),
            ObjectAnimator.ofFloat(target, "scaleY", 1f)
        )
        grow.duration = 0
        grow.startDelay = 50
        AnimatorSet().apply { playSequentially(shrink, grow) }.start()
    }
}
