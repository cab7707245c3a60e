package com.zenvedor.weightestimator

import android.app.Activity
import android.app.AlertDialog
import android.util.TypedValue
import android.widget.TextView

/**
 * A dialog with a message and two buttons: the positive one runs onPositive, the negative one
 * only closes. textSize is in the screens' scaled units.
 */
class ConfirmDialog(private val activity: Activity, private val textSize: Float = 15f) {
    fun show(message: String, positive: String, negative: String, onPositive: () -> Unit) {
        val dialog = AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(positive) { _, _ -> onPositive() }
            .setNegativeButton(negative, null)
            .show()
        dialog.findViewById<TextView>(android.R.id.message)
            ?.setTextSize(TypedValue.COMPLEX_UNIT_PX, ActivityInitializer(activity).toScaledPixels(textSize))
    }
}
