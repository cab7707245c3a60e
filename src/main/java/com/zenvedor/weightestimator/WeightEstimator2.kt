/*
 * Turns raw readings into a weight estimate using fixed polynomial fits, and also keeps a running
 * average and a decaying drift term. Setting capacity fixes the band that isReadingValid checks
 * against the average built by addSample. updateReading must run before estimateWeight, because
 * estimateWeight picks its reference line from the normalized value stored there. Capacity must be
 * nonzero, or both divisions give Infinity or NaN.
 */
package com.zenvedor.weightestimator

import kotlin.math.abs

class WeightEstimator2 {
    // Subtracted from readings before they are normalised
    var offset = 0.0

    var targetWeight = 0.0

    // Internal state
    private var lowerLimit = 0.0
    private var upperLimit = 0.0
    private var average = 0.0
    private var sampleCount = 0.0
    var lastValue = 0.0
    private var increment = 0.0
    private var driftAccumulator = 0.0
    private var ceiling = 0.0
    private var lastDecayTime = 0L
    var estimate = 0.0
    private var normalized = 0.0

    // Capacity, always stored as a positive value
    var capacity = 0.0
        set(value) {
            field = abs(value)
            lowerLimit = field * 0.045
            upperLimit = field * 0.42
        }

    private val lowCoefficients = doubleArrayOf(
        -0.3018979623616238,
        0.14024656587714893,
        -0.0013322881281274835,
        0.000004733233090660620,
        -0.000000007030116857130471,
        0.000000000002870906708518593,
        1.3573137909174814e-15
    )

    private val highCoefficients = doubleArrayOf(
        -0.043064857582451405,
        419.75745946378265,
        -7696.3294475442335,
        71415.44285037967,
        -272155.711512658,
        366389.9933469277,
        437398.698728153,
        -2116138.8985986463,
        2865478.613197686,
        -1770533.0921408320,
        425920.5804117213
    )

    private val referenceSizes = intArrayOf(500, 450, 400, 325, 250, 190, 149, 92, 48)

    /**
     * Sums c0 + c1*x + ... + c10*x^10, building each power of x as the loop goes.
     */
    private fun evaluateCurve(x: Double): Double {
        var sum = highCoefficients[0]
        var xPower = x
        for (i in 1 until highCoefficients.size) {
            sum += highCoefficients[i] * xPower
            xPower *= x
        }
        return sum
    }

    /**
     * Works out to 2 * (ceiling - estimate) * baseRate^2; with ceiling 10, estimate 6 and baseRate
     * 0.5 the increment is 2, and it turns negative once estimate passes ceiling.
     */
    fun computeIncrement(estimate: Double, baseRate: Double) {
        val diff = (ceiling - estimate) * 0.5
        val rateFactor = 2 * baseRate
        increment = diff * rateFactor * rateFactor
    }

    fun accumulateDrift() {
        driftAccumulator += increment
    }

    fun setCeiling(level: Double, allowed: Boolean) {
        if (allowed) ceiling = level
    }

    /**
     * Estimates above upperLimit always pass and those below lowerLimit always fail; in between,
     * the running average must lie strictly between 30% and 100% of the estimate.
     */
    fun isReadingValid(estimate: Double): Boolean {
        if (estimate > upperLimit) return true
        if (estimate < lowerLimit) return false
        return average > 0.3 * estimate && average < estimate
    }

    fun addSample(value: Double, reset: Boolean) {
        if (reset) {
            sampleCount = 0.0
            average = 0.0
        }
        sampleCount += 1.0
        // Incremental mean: after samples 2 and 4 the average is 2 + (4 - 2) / 2 = 3.
        average += (value - average) / sampleCount
    }

    fun updateReading(reading: Double) {
        // Uses wall-clock time and decays at most once per 500 ms however often this is called,
        // cutting the drift by 1% each time.
        if (System.currentTimeMillis() > lastDecayTime + 500) {
            driftAccumulator *= 0.99
            lastDecayTime = System.currentTimeMillis()
        }
        normalized = (reading - offset) / capacity
    }

    private fun evaluateLowCurve(x: Double, scale: Double): Double {
        // Inputs above 500 give no correction.
        if (x > 500) return 0.0
        var sum = lowCoefficients[0]
        var xPower = 1.0
        for (i in 1 until lowCoefficients.size) {
            xPower *= x
            sum += lowCoefficients[i] * xPower
        }
        return sum * scale
    }

    fun estimateWeight(rawInput: Double): Double {
        val adjusted = (rawInput - offset) / capacity
        val refCount = referenceSizes.size
        val normalizedCurvePoints = Array(refCount) { DoubleArray(2) }
        for (i in 0 until refCount) {
            normalizedCurvePoints[i][0] = getCurveCoefficient(normalized, referenceSizes[i])
        }
        for (i in 0 until refCount) {
            normalizedCurvePoints[i][1] = getCurveCoefficient(0.0, referenceSizes[i])
        }
        // Index 0 is kept if every line is 100 or more away; on ties the earlier entry wins.
        var minDiff = 100.0
        var closestIdx = 0
        for (i in 0 until refCount) {
            val diff = abs(normalizedCurvePoints[i][0] - adjusted)
            if (diff < minDiff) {
                minDiff = diff
                closestIdx = i
            }
        }
        // Moves adjusted from the chosen line at the stored normalized value onto the same line at
        // zero; when normalized is 0 the result equals adjusted.
        var estimatedWeight = normalizedCurvePoints[closestIdx][1] + adjusted - normalizedCurvePoints[closestIdx][0]
        if (estimatedWeight <= 0) return 0.0

        // 0.025 equals 0.125 - 0.1, so the correction scale falls smoothly to zero as capacity
        // nears 0.125; capacity 0.11 uses 0.015.
        when {
            capacity < 0.1 -> {
                val adjustment = evaluateLowCurve(evaluateCurve(estimatedWeight), 0.025)
                estimatedWeight += adjustment
            }
            capacity < 0.125 -> {
                val adjustment = evaluateLowCurve(evaluateCurve(estimatedWeight), 0.125 - capacity)
                estimatedWeight += adjustment
            }
        }
        return evaluateCurve(estimatedWeight)
    }

    private fun getCurveCoefficient(x: Double, category: Int): Double {
        // Every entry of referenceSizes has a branch, so else only serves other categories.
        return when (category) {
            500 -> 0.28262191077769666 * x + 1.0044627448164238
            450 -> 0.2419186016910668 * x + 0.9927518566475584
            400 -> 0.2697443856251933 * x + 0.9115607162305095
            325 -> 0.24316936994099925 * x + 0.8607874572277154
            250 -> 0.403898603888522 * x + 0.7490782862888251
            190 -> 0.20806885551402893 * x + 0.6354279845126805 + 1.7451342596457657 * x * x
            149 -> 0.06581269307116233 * x + 0.5591260261490987 + 1.139903301987881 * x * x
            92  -> 0.8372070915146923 * x + 0.4666125978096674 - 2.4479864636279522 * x * x
            48  -> 0.6729871582028278 * x + 0.23434110395525493
            else -> 0.0
        }
    }
}
