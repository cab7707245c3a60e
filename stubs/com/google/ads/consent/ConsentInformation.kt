// Stand-in for the Consent SDK's ConsentInformation (com.google.android.ads.consent, not served
// here): the user's consent status, kept in SharedPreferences so that it survives restarts.
package com.google.ads.consent

import android.content.Context

class ConsentInformation private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("com.google.ads.consent", Context.MODE_PRIVATE)

    var consentStatus: ConsentStatus
        get() = ConsentStatus.valueOf(prefs.getString(KEY_STATUS, null) ?: ConsentStatus.UNKNOWN.name)
        set(value) = prefs.edit().putString(KEY_STATUS, value.name).apply()

    companion object {
        private const val KEY_STATUS = "consentStatus"

        @JvmStatic
        fun getInstance(context: Context) = ConsentInformation(context.applicationContext ?: context)
    }
}
