/*
 * Shows a radio group of weight units below a toolbar built at runtime, and pre-checks the button
 * that matches the stored unit code. Each click writes the new code back to AppPreferences and
 * calls WS.setUnitChanged(true).
 */
package com.zenvedor.weightestimator

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity

/**
 * This class provides a UI to select the measurement unit system.
 */
class MeasureUnit : AppCompatActivity() {

    private lateinit var settings: AppPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.measureunit)

        settings = AppPreferences.getInstance(this)
        ActivityInitializer(this)

        val layout = findViewById<RelativeLayout>(R.id.meas_layout)
        val toolbarFactory = ToolbarFactory(this)
        val toolbar = toolbarFactory.createToolbar(layout, "Measurement Unit") {
            finish()
        }

        val radioGroup = findViewById<RadioGroup>(R.id.rdGroup)
        // The group is repositioned in code because the toolbar is created at runtime, and
        // layoutParams is reassigned so the new BELOW rule takes effect.
        val lpGroup = radioGroup.layoutParams as RelativeLayout.LayoutParams
        lpGroup.addRule(RelativeLayout.BELOW, toolbar.id)
        radioGroup.layoutParams = lpGroup

        val rBtnKG = findViewById<RadioButton>(R.id.kg)
        val rBtnLB = findViewById<RadioButton>(R.id.lb)
        val rBtnOZ = findViewById<RadioButton>(R.id.oz)

        // Stored codes map 1 to kg, 2 to lb and 3 to oz; any other value leaves every button
        // unchecked.
        when (settings.measureUnit().get()) {
            1 -> rBtnKG.isChecked = true
            2 -> rBtnLB.isChecked = true
            3 -> rBtnOZ.isChecked = true
        }
    }

    @SuppressLint("NonConstantResourceId")
    fun onRadioButtonClicked(view: View) {
        // Uses the same 1/2/3 codes as onCreate; a view whose id matches none of the three leaves
        // the preference untouched.
        when (view.id) {
            R.id.kg -> {
                settings.measureUnit().set(1)
                WS.setUnitChanged(true)
            }
            R.id.lb -> {
                settings.measureUnit().set(2)
                WS.setUnitChanged(true)
            }
            R.id.oz -> {
                settings.measureUnit().set(3)
                WS.setUnitChanged(true)
            }
        }
    }
}
