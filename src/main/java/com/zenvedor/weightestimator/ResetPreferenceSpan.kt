/*
 * Makes the word "Reset" on the PrivacyPolicy screen clickable. A tap asks for confirmation
 * through ConfirmDialog, and on Yes it sets consent to UNKNOWN and stores preference code 0.
 */
package com.zenvedor.weightestimator

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus

internal class ResetPreferenceSpan(private val policy: PrivacyPolicy) : ClickableSpan() {
    override fun onClick(widget: View) {
        // No dialog is shown for an activity that is already finishing, since its window may be
        // going away.
        if (!policy.isFinishing) {
            ConfirmDialog(policy).show(
                "If you reset your \"Ad personalization\"" +
                        " preference to an unknown value, it will " +
                        "be asked again when the app restarts." +
                        " Do you want to continue?",
                "Yes",
                "No"
            ) {
                val consentInformation = ConsentInformation.getInstance(
                    policy
                )
                consentInformation.consentStatus = ConsentStatus.UNKNOWN
                AppPreferences.getInstance(policy).adPersonalization().set(0)
            }
        }
    }

    /**
     * Uses the same link color as the other spans on the policy screen.
     */
    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = Color.parseColor("#474cae")
    }
}
