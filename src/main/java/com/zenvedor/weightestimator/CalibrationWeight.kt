/*
 * Lets the user set the weight of the object used for calibration, entered in the measure unit
 * stored in AppPreferences, and saves it in grams together with a correction factor. onCreate
 * sizes and styles the views, wires four buttons, and then calls applyUnitLabels, which reads the
 * unit and fills in the unit symbol, explanation text, hint and range-error message that the Set
 * handler and its dialog later reuse. The Set handler converts the input to grams, saves at once
 * for exactly 500 g, asks for confirmation for other values in range, and otherwise shows the
 * range error. Every save and Reset then calls WS.setPhase(0), WS.setCalibrated(true) and
 * WS.setReadyToMeasure(false).
 */
package com.zenvedor.weightestimator

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import me.drakeet.support.toast.ToastCompat
import java.text.DecimalFormat
import java.util.Locale
import kotlin.math.pow

class CalibrationWeight : AppCompatActivity() {

    /**
     * Both are filled from the display metrics at the start of onCreate; dpToPx divides by
     * screenWidth, so any sizing done before that would produce NaN.
     */
    private var screenWidth:Float = 0f
    private var screenHeight:Float = 0f
    /**
     * lateinit fields must be assigned in onCreate before applyUnitLabels or a click handler reads
     * them, otherwise Kotlin throws UninitializedPropertyAccessException.
     */
    private lateinit var settings: AppPreferences
    //value in grams obtained by converting what has been entered as a calibration weight
    private var weightGrams: Double = 0.0
    //measure unit read from the preferences
    private var unitType: Int = 0
    private lateinit var clarificationText:TextView
    private lateinit var unitTextView:TextView
    private lateinit var newWeightInput:EditText
    private lateinit var buttonBuilder: ActivityInitializer
    /**
     * Both keep the " " placeholder until applyUnitLabels sets them for units 1 to 3; unit 0
     * leaves them unchanged.
     */
    private var unitSymbol:String = " "
    private var rangeError:String = " "

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.calibweight)

        val displayMetrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        screenHeight = displayMetrics.heightPixels.toFloat()
        screenWidth = displayMetrics.widthPixels.toFloat()

        settings = AppPreferences.getInstance(this)
        buttonBuilder = ActivityInitializer(this)

        val calibWeight = findViewById<RelativeLayout>(R.id.calibWeight_layout)

        // The header's generated id is used as the anchor for the scroll view's BELOW rule, so the
        // content starts under the 45-unit bar.
        val headerLayout = addHeaderBar(calibWeight, "Calibration weight")
        val scroller = findViewById<ScrollView>(R.id.scrollCalib)
        var params = scroller.layoutParams as RelativeLayout.LayoutParams
        params.addRule(RelativeLayout.BELOW, headerLayout)
        scroller.layoutParams = params
        clarificationText = findViewById<TextView>(R.id.clarificationCalibW)

        params = clarificationText.layoutParams as RelativeLayout.LayoutParams
        params.topMargin = dpToPx(45f).toInt()
        params.leftMargin = dpToPx(30f).toInt()
        params.rightMargin = dpToPx(30f).toInt()
        clarificationText.layoutParams = params
        // Sizes go through dpToPx because styleText applies them in raw pixels.
        styleText(clarificationText, dpToPx(18f), Color.parseColor("#7d7d7d"), "", Gravity.START)

        val linLayoutEditText = findViewById<LinearLayout>(R.id.linearLayout_editText)
        params = linLayoutEditText.layoutParams as RelativeLayout.LayoutParams
        params.width = LinearLayout.LayoutParams.WRAP_CONTENT
        params.height = dpToPx(66f).toInt()
        params.topMargin = dpToPx(20f).toInt()
        linLayoutEditText.layoutParams = params
        linLayoutEditText.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL

        newWeightInput = findViewById<EditText>(R.id.changeWeightCalib)
        var secondParams = newWeightInput.layoutParams as LinearLayout.LayoutParams
        secondParams.width = dpToPx(105f).toInt()
        secondParams.height = dpToPx(44f).toInt()
        newWeightInput.layoutParams = secondParams
        newWeightInput.setHint(" ")
        newWeightInput.setHintTextColor(Color.parseColor("#bdbdbd"))
        newWeightInput.setInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        //this makes sure dot "." is the decimal mark, independently of device's local language
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            newWeightInput.setKeyListener(DigitsKeyListener.getInstance(Locale.US, false, true))
        } else {
            @Suppress("DEPRECATION")
            newWeightInput.keyListener = DigitsKeyListener.getInstance(false, true)
        }

        unitTextView = findViewById<TextView>(R.id.unitTextview)
        secondParams = unitTextView.layoutParams as LinearLayout.LayoutParams
        secondParams.marginStart = dpToPx(13f).toInt()
        unitTextView.layoutParams = secondParams
        // At this point unitSymbol is still the placeholder, so the label reads blank until
        // applyUnitLabels sets the real symbol a few lines later.
        styleText(unitTextView, dpToPx(20f), Color.parseColor("#7d7d7d"), " " + unitSymbol + " ", Gravity.CENTER)

        val setUnit = findViewById<Button>(R.id.unitsSpinner)
        secondParams = setUnit.layoutParams as LinearLayout.LayoutParams
        secondParams.width = dpToPx(80f).toInt()
        secondParams.height = dpToPx(60f).toInt()
        secondParams.marginStart = dpToPx(20f).toInt()
        setUnit.layoutParams = secondParams
        setUnit.isAllCaps = false
        styleText(setUnit, dpToPx(17f), Color.parseColor("#000000"), "Change\nUnit", Gravity.CENTER)
        setUnit.setBackgroundResource(R.drawable.buttons_back)
        setUnit.setPadding(0,0,0,0)
        setUnit.setOnClickListener { view: View ->
            playPulse(view)
            val promptChangeUnit = Intent().also {
                it.setClass(applicationContext, MeasureUnit::class.java)
                // With CLEAR_TOP, if a MeasureUnit instance is already in the task, the activities
                // above it, this one included, are finished rather than stacked again.
                it.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            startActivity(promptChangeUnit)

        }

        // This must run after newWeightInput, unitTextView and clarificationText are assigned,
        // because it writes to all three.
        applyUnitLabels()

        val buttonsLayout = findViewById<LinearLayout>(R.id.linearLayout_buttons)
        params = buttonsLayout.layoutParams as RelativeLayout.LayoutParams
        params.topMargin = dpToPx(70f).toInt()
        buttonsLayout.layoutParams = params

        val setNewCalibWeight = findViewById<Button>(R.id.setNewCalib)
        secondParams = setNewCalibWeight.layoutParams as LinearLayout.LayoutParams
        secondParams.width =  dpToPx(95f).toInt()
        secondParams.height = dpToPx(44f).toInt()
        secondParams.bottomMargin   = dpToPx(30f).toInt()
        styleText(setNewCalibWeight, dpToPx(20f), Color.parseColor("#000000"), "Set", Gravity.CENTER)
        setNewCalibWeight.isAllCaps = false
        setNewCalibWeight.layoutParams = secondParams
        setNewCalibWeight.setBackgroundResource(R.drawable.buttons_back)
        setNewCalibWeight.setPadding(0,0,0,0)
        // Replacing the XML id means findViewById(R.id.setNewCalib) no longer finds this button,
        // so everything that needs it is set up before this line. The same applies to Reset and
        // Exit.
        setNewCalibWeight.id = View.generateViewId()
        setNewCalibWeight.setOnClickListener{ view: View ->
            playPulse(view)
            // Empty or unparsable input leaves 0.0, which becomes 0 g for units 1 to 3 and so ends
            // in the range-error dialog.
            var weightValue = 0.0
            if (newWeightInput.text.toString().isNotEmpty()){
                try {weightValue = newWeightInput.text.toString().toDouble() } //value in the chosen measure unit
                catch (nfe: NumberFormatException) {
                    ToastCompat.makeText(applicationContext, "Only numbers are accepted as a value!", Toast.LENGTH_LONG).show() }
            }
            // For unit 0 no branch assigns weightGrams, so it keeps the value from the previous
            // click, or 0.0 on the first click. Examples: 0.5 Kg gives exactly 500.0 g; the lb
            // hint 1.102 gives 499.858384 g; the oz hint 17.64 gives about 500.0856 g.
            when (unitType) {
                0 -> {}
                1 -> {weightGrams = weightValue * 1000 }
                2 -> {weightGrams = weightValue * 453.592}
                3 -> {weightGrams = weightValue * 28.349523}
            }
            //option A: a 0.5 Liter bottle is used
            if (weightGrams == 500.0 ) {
                ToastCompat.makeText(applicationContext, "Value set!", Toast.LENGTH_LONG).show()
                settings.correction().set(1.0)
                settings.bottleWeightPref().set(500.0)
                applyUnitLabels()
                WS.setPhase(0)
                WS.setCalibrated(true)
                WS.setReadyToMeasure(false) }
            //option B: a different object (with a weight between 250g and 500g) is used
            else if (weightGrams >= 249.9 && weightGrams <=500.1 ) {
                // The message repeats weightValue as Kotlin prints a Double, so an input of 0.30
                // appears as 0.3.
                ConfirmDialog(this, 17f)
                    .show("Caution! If you proceed, you will NOT use a 0.5 Liter bottle for the calibration anymore. " +
                            "You will use instead an object "+"with a weight of " + weightValue + " " + unitSymbol + ".\n\n" +
                                "Please double-check that the weight of the object you are going to use for the calibration corresponds to " + weightValue + " " + unitSymbol + ".\n\n" +
                            "Proceed with changing the value?", "Set value", "Cancel")
                    { if (weightGrams==500.0) { settings.correction().set(1.0)} else {settings.correction().set(correctReading(weightGrams))}
                        // The calibration weight (bottleWeightPref) is always stored in grams, whatever unit was entered.
                        settings.bottleWeightPref().set(weightGrams)
                        ToastCompat.makeText(applicationContext, "New value correctly set!", Toast.LENGTH_LONG).show()
                        // Refreshes the current-value text from the newly stored grams and clears
                        // the input field.
                        applyUnitLabels()
                        WS.setPhase(0)
                        WS.setCalibrated(true)
                        WS.setReadyToMeasure(false)
                    }
            }
            //option C: not valid input
            else { ConfirmDialog(this).show(rangeError, "Ok", "Cancel"){} }
        }

        val resetCalib = findViewById<Button>(R.id.resetCalib)
        secondParams = resetCalib.layoutParams as LinearLayout.LayoutParams
        secondParams.width =  dpToPx(95f).toInt()
        secondParams.height = dpToPx(44f).toInt()
        secondParams.marginStart   = dpToPx(18f).toInt()
        styleText(resetCalib, dpToPx(20f), Color.parseColor("#000000"), "Reset", Gravity.CENTER)
        resetCalib.isAllCaps = false
        resetCalib.layoutParams = secondParams
        resetCalib.setBackgroundResource(R.drawable.buttons_back)
        resetCalib.setPadding(0,0,0,0)
        resetCalib.id = View.generateViewId()

        resetCalib.setOnClickListener{ view: View ->
            playPulse(view)
            // Restores the defaults that option A stores: 500 g with a correction of 1.0.
            settings.correction().set(1.0)
            settings.bottleWeightPref().set(500.0)
            WS.setCalibrated(true)
            applyUnitLabels()
            WS.setPhase(0)
            WS.setReadyToMeasure(false)
            ToastCompat.makeText(applicationContext, "Calibration weight value correctly reset to default!", Toast.LENGTH_LONG).show()
        }

        val exitCalib = findViewById<Button>(R.id.exitCalib)
        secondParams = exitCalib.layoutParams as LinearLayout.LayoutParams
        secondParams.width =  dpToPx(95f).toInt()
        secondParams.height = dpToPx(44f).toInt()
        secondParams.marginStart   = dpToPx(18f).toInt()
        styleText(exitCalib, dpToPx(20f), Color.parseColor("#000000"), "Exit", Gravity.CENTER)
        exitCalib.isAllCaps = false
        exitCalib.layoutParams = secondParams
        exitCalib.setBackgroundResource(R.drawable.buttons_back)
        exitCalib.setPadding(0,0,0,0)
        exitCalib.id = View.generateViewId()
        exitCalib.setOnClickListener{ view: View ->
            playPulse(view)
            finish()
        }
    }

    /**
     * Rebuilds the labels only when the stored unit differs from the cached unitType, so the input
     * is not cleared on every resume.
     */
    override fun onResume() {
        super.onResume()
        if (unitType != settings.measureUnit().get())
        {applyUnitLabels()}
    }

    /**
     * Converts the stored grams into the current unit and formats it with at most three decimals.
     * For example, 500 g in lb gives 0.00220462*500 = 1.10231, shown as "1.102 lb (or a 0.5 Liter
     * bottle)". For unit 0 the label stays empty, apart from the bottle suffix when the value is
     * 500.
     */
    private fun formatCurrentValue():String {
        val df = DecimalFormat("0.###")
        var label = ""
        val value = settings.bottleWeightPref().get()
        when (unitType) {
            0 -> {}
            1 -> {label = df.format(0.001*value) + " Kg"}
            2 -> {label = df.format(0.00220462*value) + " lb"}
            3 -> {label = df.format(0.03527392*value) + " oz"}
        }
        if (value == 500.0) {label = label + " (or a 0.5 Liter bottle)"}
        return label
    }

        /**
         * Caches the unit in unitType, which both the Set conversion and formatCurrentValue read,
         * so they stay in step with the texts shown here. Each branch clears the input, so calling
         * this after a save also empties the field.
         */
        private fun applyUnitLabels() {
            unitType = settings.measureUnit().get()
            when (unitType) {
                0 -> {}
                1 -> {
                    unitSymbol = "Kg"
                    unitTextView.setText(unitSymbol)
                    clarificationText.setText(
                        "If you do not possess a 0.5 Liter bottle, you can still calibrate the app by choosing a calibration weight between:\n\n" +
                                "0.25 and 0.5 Kg\n\n" +
                                "Current value: " + formatCurrentValue() + "\n\n" +
                                "Insert your new calibration weight: ")
                    rangeError = "Cannot set this value because it is not contained in these range of values:\n\n" +
                            "0.25 - 0.5 Kg"
                    newWeightInput.hint = "  e.g. 0.5  "
                    newWeightInput.setText("")}
                2 -> {
                    unitSymbol = "lb"
                    unitTextView.setText(unitSymbol)
                    clarificationText.setText("If you do not possess a 0.5 Liter bottle, you can still calibrate the app by choosing a calibration weight between:\n\n" +
                            "0.552 and 1.102 lb\n\n"+
                            "Current value: " + formatCurrentValue() + "\n\n" +
                            "Insert your new calibration weight: ")
                    rangeError = "Cannot set this value because it is not contained in these range of values:\n\n" +
                            "0.552 - 1.102 lb"
                    newWeightInput.hint = " e.g. 1.102 "
                    newWeightInput.setText("")}
                3 -> {
                    unitSymbol = "oz"
                    unitTextView.setText(unitSymbol)
                    clarificationText.setText("If you do not possess a 0.5 Liter bottle, you can still calibrate the app by choosing a calibration weight between:\n\n" +
                            "8.82 and 17.64 oz\n\n" +
                            "Current value: " + formatCurrentValue() + "\n\n" +
                            "Insert your new calibration weight: ")
                    rangeError = "Cannot set this value because it is not contained in these range of values:\n\n" +
                            "8.82 - 17.64 oz"
                    newWeightInput.hint = " e.g. 17.64 "
                    newWeightInput.setText("")

                }
            }
        }


    //builds the top bar with a back arrow and the page title, returns the bar's id
    private fun addHeaderBar(rootView: RelativeLayout, headerTitle: String):Int {

        // The header is built in code and given a generated id, so the scroll view's BELOW rule
        // and the back button's rightOf rule can refer to views by id.
        val headerElement = RelativeLayout(this@CalibrationWeight)
        val headerParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dpToPx(45f).toInt())
        headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        headerParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        headerElement.setBackgroundColor(Color.parseColor("#2d9cb4"))

        headerElement.layoutParams = headerParams
        headerElement.id = View.generateViewId()
        // backButton's id is what the title's rightOf rule points at, so the title is created
        // after it.
        val backButton = buttonBuilder.createView(buttonBuilder.imageButtonType, headerElement,
            scaledWidth = 46.25f, scaledHeight = 37f, marginLeft = 3f,
            rules = intArrayOf(buttonBuilder.alignParentLeft,0,buttonBuilder.centerVertical,0),
            background = "drawables/backarrow.png", pressAnimation = true) {finish()}

        buttonBuilder.createView(buttonBuilder.textViewType, headerElement,
            width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT, marginLeft = 15f,
            rules = intArrayOf(buttonBuilder.rightOf,backButton.id,buttonBuilder.centerVertical,0),
            background = "transp", text = headerTitle, textSize = 22f, textColor = "#ffffff") {}
        rootView.addView(headerElement)

        return headerElement.id
    }


    /**
     * Scales by screen height rather than density. On a 1080x1920 screen the ratio is 1.778,
     * within 2.056, so 45 becomes 0.001458333*45*1920 = 126 px. On a taller 1080x2340 screen, the
     * ratio of 2.167 shrinks the result by a factor of 3.056-2.167 = 0.889, to about 136.6 px. At
     * a ratio of exactly 2.056, both branches give the same value.
     */
    private fun dpToPx(unitsDp:Float):Float {
        return if (screenHeight/screenWidth <= 2.056f){
            (0.001458333f) * unitsDp * screenHeight}
        else{(0.001458333f) * unitsDp * screenHeight * (3.056f-(screenHeight/screenWidth)) }
    }

    //polynomial correction factor for a calibration weight in grams
    private fun correctReading(x:Double):Double {

        // The input is in grams and the polynomial is of fifth degree. x.pow(0) is 1, so the first
        // term is a constant offset. Only option B in the Set handler calls this, and only for
        // values other than 500.
        return  -0.3446799533588105*x.pow(0)+0.010347846356170871*x.pow(1)-4.0023840455282205e-05*x.pow(2)+
                8.513277419692005e-08*x.pow(3)-8.656960565556772e-11*x.pow(4)+
                3.0262922052332496e-14*x.pow(5)
    }

    /**
     * Shrinks the view to 75% instantly, then after 50 ms snaps it back to full size, giving a
     * brief press effect with zero-length animators.
     */
    private fun playPulse(view:View) {
        //the preceding animation is stopped by clearAnimation
        view.clearAnimation()
        val animSet = AnimatorSet()
        val shrink = AnimatorSet()
        val grow = AnimatorSet()
        shrink.playTogether(
            ObjectAnimator.ofFloat(view, "scaleX", 0.75f),
            ObjectAnimator.ofFloat(view, "scaleY", 0.75f)
        )
        shrink.duration = 0
        grow.playTogether(
            ObjectAnimator.ofFloat(view, "scaleX", 1.00f),
            ObjectAnimator.ofFloat(view, "scaleY", 1.00f)
        )
        grow.duration = 0
        grow.startDelay =  50

        // Playing the two sets sequentially makes grow's 50 ms delay count from the end of shrink.
        animSet.playSequentially(shrink, grow)
        animSet.start()
    }

    /**
     * textDimension is applied in raw pixels (COMPLEX_UNIT_PX), so callers pass values already
     * converted by dpToPx. Every call also replaces the view's text, color, gravity and typeface.
     */
    private fun styleText(textview:TextView, textDimension:Float, textColor:Int,
                          textMessage:String, textGravity:Int) {
        val styleText = Typeface.create("sans-serif", Typeface.NORMAL)
        textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, textDimension)
        textview.setText(textMessage)
        textview.setTextColor(textColor)
        textview.gravity = textGravity
        textview.typeface = styleText
    }

}
