package com.zenvedor.weightestimator

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's stored settings, one SharedPreferences file. Each value is read and written through
 * its own accessor: x().get() and x().set(v).
 */
class AppPreferences private constructor(private val appContext: Context) {
    private val prefs: SharedPreferences = appContext.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)

    inner class IntPref(private val key: String, private val default: Int) {
        fun get(): Int = prefs.getInt(key, default)
        fun set(value: Int) = prefs.edit().putInt(key, value).apply()
    }

    inner class BooleanPref(private val key: String, private val default: Boolean) {
        fun get(): Boolean = prefs.getBoolean(key, default)
        fun set(value: Boolean) = prefs.edit().putBoolean(key, value).apply()
    }

    // SharedPreferences keeps no doubles, so the value is stored as its bits.
    inner class DoublePref(private val key: String, private val default: Double) {
        fun get(): Double = java.lang.Double.longBitsToDouble(prefs.getLong(key, default.toRawBits()))
        fun set(value: Double) = prefs.edit().putLong(key, value.toRawBits()).apply()
    }

    /** 1 kg, 2 lb, 3 oz. */
    fun measureUnit() = IntPref("measureUnit", 1)

    /** The calibration weight in grams. */
    fun bottleWeightPref() = DoublePref("calibrationWeight", 500.0)

    /** The calibration correction: 1.0 for the 500 g bottle, else CalibrationWeight.correctReading. */
    fun correction() = DoublePref("correction", 1.0)

    /** Whether the paper-bundle build instructions show. */
    fun buildPaperPref() = BooleanPref("buildPaper", true)

    /** The tutorial level, raised once per completed pass up to 5. */
    fun levelPref() = IntPref("level", 0)

    /** 0 unknown, 1 personalized, 2 non-personalized. */
    fun adPersonalization() = IntPref("adPersonalization", 0)

    fun defaultConsentStatus() = 0

    /** The adPersonalization answer that asks for personalised ads: 1. */
    fun defaultSetting() = 1

    fun rated() = BooleanPref("rated", false)

    fun adFlag() = BooleanPref("adFlag", false)

    /** Begin's back handling: one of exitStateId(), backStateId() or finishStateId(). */
    var currentState: Int
        get() = prefs.getInt("currentState", finishStateId())
        set(value) = prefs.edit().putInt("currentState", value).apply()

    fun exitStateId() = 1
    fun backStateId() = 2
    fun finishStateId() = 3

    companion object {
        @Volatile
        private var instance: AppPreferences? = null

        fun getInstance(context: Context): AppPreferences {
            val appContext = context.applicationContext ?: context
            return instance?.takeIf { it.appContext === appContext }
                ?: AppPreferences(appContext).also { instance = it }
        }
    }
}
