/*
 * Turns a stream of raw scale samples into a smoothed weight and, across a fixed sequence of
 * states, records into a WeightEstimator2 object the settled level after a rise and after the
 * following fall, before reporting kilograms, pounds and ounces. onSample is the single entry
 * point: it dispatches on WS.phase, feeds each sample into a sliding history whose windowed change
 * becomes noiseMagnitude, then updates the exponentially smoothed rawWeight with a decay chosen
 * from that noise. Most state changes increment or decrement WS.phase, so the state ids must stay
 * consecutive in declaration order. Callers read results through the getters and clear holding
 * with resetHold.
 */
package com.zenvedor.weightestimator

import android.content.Context
import com.badlogic.gdx.Gdx
import kotlin.math.abs

class WeightEstimator(private val context: Context) {

    /**
     * Reading this before stateTare or stateSend assigns it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var calibration: WeightEstimator2
    private var weightKg = 0.0
    private var weightLb = 0.0
    private var weightOunces = 0.0
    private var isSettled = false

    private var filterEnabled = false
    private var holding = false
    /**
     * Sliding window of raw samples: stateCollect fills it to 100 entries, then pushHistory keeps
     * that length by dropping the oldest as it adds the newest.
     */
    private val history = ArrayList<Double>()
    private var rawWeight = 0.0
    /**
     * Exponential average of the change across the history window; its absolute value is
     * noiseMagnitude, which every quiet or noisy test compares against.
     */
    private var weightDrift = 0.0
    private var noiseMagnitude = 0.0
    /**
     * Baseline that velocity is measured from in the Measure and Record states; it is re-taken
     * from rawWeight after enough quiet calls.
     */
    private var holdWeight = 0.0
    /**
     * Previous baseline, put back into holdWeight when a held state sees motion the other way.
     */
    private var lastSettledWeight = 0.0
    /**
     * Sub-step of advancePhase, 0 to 3, kept apart from WS.phase.
     */
    private var phase = 0
    private var frameCount = 0
    private var settleCount = 0
    /**
     * Smoothed rawWeight minus a reference, holdWeight or calibration.targetWeight; crossing plus
     * or minus 0.037 moves to a neighbouring state.
     */
    private var velocity = 0.0
    /**
     * Starts at one 60 fps frame, so holdThreshold begins at 40.
     */
    private var smoothedFrameTime = 0.016f
    /**
     * Running mean of noiseMagnitude during advancePhase step 3; afterwards reused as the
     * quiet-case amount added to 0.999 for the rawWeight decay.
     */
    private var noiseMean = 0.0
    private var sampleCount = 0
    private var phaseStartMillis = 0L

    /**
     * Either 0 or 1, flipped by updateAdjustment; stableCount counts its consecutive qualifying
     * calls.
     */
    private var adjustMode = 0
    private var stableCount = 0

    private var nextStateId = 0

    /**
     * Kotlin runs init blocks and property initializers in declaration order, so this block runs
     * first and the ids below come out one apart: stateTare 2, stateMeasureA 10, stateRecordA 14,
     * stateSend 20, stateOff 23, stateError 25.
     */
    init {
        // state ids start at 2
        nextStateId++
        nextStateId++
    }

    /**
     * Declaration order is the phase order: WS.phase++ and WS.phase-- land on the adjacent val, so
     * inserting or reordering one changes where each step goes.
     */
    private val stateTare = nextStateId++
    private val stateCollect = nextStateId++
    private val stateLoadWait = nextStateId++
    private val stateLoadSettle = nextStateId++
    private val stateLoadCheck = nextStateId++
    private val stateOpenWait = nextStateId++
    private val stateOpenTimer = nextStateId++
    private val stateStabilize = nextStateId++
    private val stateMeasureA = nextStateId++
    private val stateMeasureB = nextStateId++
    private val stateMeasureC = nextStateId++
    private val stateMeasureD = nextStateId++
    private val stateRecordA = nextStateId++
    private val stateRecordB = nextStateId++
    private val stateRecordC = nextStateId++
    private val stateRecordD = nextStateId++
    private val stateTrackE = nextStateId++
    private val stateIdle = nextStateId++
    private val stateSend = nextStateId++
    private val stateResult = nextStateId++
    private val stateDone = nextStateId++
    private val stateOff = nextStateId++
    private val stateOn = nextStateId++
    private val stateError = nextStateId++

    private var lastPhase = -1

    /**
     * Runs once per sample in stateStabilize: it waits 2 s, then needs 500 ms of continuous noise
     * under 0.01, then averages the noise for 1.3 s before advancing WS.phase and deriving the
     * noise thresholds.
     */
    private fun advancePhase() {
        when {
            // Written as a negated test, so a NaN noiseMagnitude also falls back to step 0.
            !(noiseMagnitude < 0.017) -> phase = 0
            else -> {
                when (phase) {
                    0 -> {
                        phaseStartMillis = System.currentTimeMillis()
                        sampleCount = 0
                        noiseMean = 0.0
                        noiseRatio = 0.0
                        phase++
                    }
                    1 -> if (System.currentTimeMillis() > phaseStartMillis + 2000) {
                        phase++
                        phaseStartMillis = System.currentTimeMillis()
                    }
                    // A noisy sample restarts the 500 ms window but keeps the step.
                    2 -> if (noiseMagnitude < 0.01) {
                        if (System.currentTimeMillis() > phaseStartMillis + 500) {
                            phase++
                            phaseStartMillis = System.currentTimeMillis()
                        }
                    } else {
                        phaseStartMillis = System.currentTimeMillis()
                    }
                    3 -> when {
                        noiseMagnitude < 0.01 -> {
                            if (System.currentTimeMillis() < phaseStartMillis + 1300) {
                                // Incremental mean: after n quiet samples noiseMean equals their
                                // average without storing them; one noisy sample discards the
                                // average and restarts the 1.3 s window.
                                sampleCount++
                                noiseMean += (noiseMagnitude - noiseMean) / sampleCount
                            } else {
                                WS.phase++
                                holdWeight = rawWeight
                                lastSettledWeight = rawWeight
                                // The floor keeps calibration.estimate at 0.006 or more and
                                // noiseRatio at 0.6 or more, which the division in onSample's
                                // smoothing relies on.
                                if (noiseMean < 0.0015) noiseMean = 0.0015
                                // Example: a measured mean of 0.004 gives estimate 0.016 and
                                // noiseRatio 1.6; as 1.6 > 1.2, noiseMean becomes 0.0008 and quiet
                                // decay 0.9998. A mean of 0.002 gives estimate 0.008, ratio 0.8,
                                // noiseMean 0.0002 and decay 0.9992.
                                calibration.estimate = 4.0 * noiseMean
                                noiseRatio = noiseMean / 0.0025
                                if (noiseRatio > 1.2) {
                                    noiseMean = 2.0 * noiseMean / 10.0
                                    if (noiseMean > 0.0008) noiseMean = 0.0008
                                } else {
                                    noiseMean = 0.0002
                                }
                                // Reset so a later stay in stateStabilize runs the sequence from
                                // the start.
                                phase = 0
                            }
                        }
                        else -> {
                            sampleCount = 0
                            noiseMean = 0.0
                            phaseStartMillis = System.currentTimeMillis()
                        }
                    }
                }
            }
        }
    }

    private var noiseRatio = 0.0

    private fun updateUnits() {
        // Example: 1.5 kg gives about 3.307 lb and 52.91 oz.
        weightKg = 0.001 * calibration.estimateWeight(rawWeight)
        weightLb = 2.20462 * weightKg
        weightOunces = 35.274 * weightKg
    }

    /**
     * Hysteresis on rawWeight against the band -2.0 to 3.0: in mode 0 six consecutive calls
     * outside it set WS.phase to stateOn; in mode 1 six consecutive calls back inside set WS.phase
     * to 0. One call the other way resets the count.
     */
    private fun updateAdjustment() {
        when (adjustMode) {
            0 -> when {
                rawWeight < -2.0 || rawWeight > 3.0 -> {
                    stableCount++
                    if (stableCount > 5) {
                        WS.phase = stateOn
                        adjustMode++
                        stableCount = 0
                    }
                }
                else -> stableCount = 0
            }
            1 -> when {
                !(rawWeight >= -2.0 && rawWeight <= 3.0) -> stableCount = 0
                else -> {
                    stableCount++
                    if (stableCount > 5) {
                        WS.phase = 0
                        adjustMode--
                        stableCount = 0
                    }
                }
            }
        }
    }

    fun isHolding() = holding

    fun isSettled() = isSettled

    fun getWeightKg() = weightKg

    fun getWeightLb() = weightLb

    fun getWeightOunces() = weightOunces

    fun resetHold() {
        holding = false
    }

    private fun updateDrift(decay: Double, value: Double) {
        // With decay 0.97, a constant input of 0.1 moves weightDrift from 0 to 0.003 on the first
        // call.
        weightDrift = weightDrift * decay + (1.0 - decay) * value
        noiseMagnitude = abs(weightDrift)
    }

    private fun updateWeight(decay: Double, value: Double) {
        // Same average for the weight; onSample picks the decay from the noise, so quieter input
        // averages over more samples.
        rawWeight = rawWeight * decay + (1.0 - decay) * value
    }

    /**
     * Once full, history keeps its length, so history[0] is the sample 99 steps before the newest
     * and the drift input is the change across the window. An empty history sets WS.phase to 0 and
     * leaves the list untouched.
     */
    private fun pushHistory(value: Double) {
        when {
            history.size == 0 -> WS.phase = 0
            else -> {
                history.removeAt(0)
                history.add(value)
                updateDrift(0.97, value - history[0])
            }
        }
    }

    /**
     * The calibration correction is looked up on every call, not cached.
     */
    private fun applyCorrection(value: Double): Double {
        val prefs = AppPreferences.getInstance(context)
        // Example: with a stored correction of 2.0, a rise of 10.0 becomes 5.0.
        return value / prefs.correction().get()
    }

    /**
     * Call once per sample. Each call runs the WS.phase branch, then updates rawWeight, then
     * adjustment, units and the Result-to-Done check, then resets counters on a phase change; the
     * branches therefore see the previous call's rawWeight.
     */
    fun onSample(sample: Double) {
        var dt = Gdx.graphics.deltaTime
        // The clamp keeps one long frame from pulling the average far.
        if (dt >= 0.032f) dt = 0.032f
        smoothedFrameTime = 0.97f * smoothedFrameTime + 0.03f * dt
        // slower frame rates need fewer quiet frames before a reading is taken
        val holdThreshold = 55 - (15 * smoothedFrameTime / 0.016f).toInt()
        // Every branch below sets suspend to true, so filterEnabled ends up true exactly when
        // WS.phase differs from the previous call's.
        var suspend = false

        when {
            WS.phase == stateOff -> suspend = true
            WS.phase == stateOn -> {
                suspend = true
                pushHistory(sample)
            }
            // Nothing happens until WS.isReadyToMeasure. Then all readings, calibration and history
            // start fresh.
            WS.phase == stateTare -> {
                if (WS.isReadyToMeasure) {
                    holding = false
                    isSettled = false
                    weightDrift = 0.0
                    // Seeding rawWeight with the sample avoids a long climb from the old average.
                    rawWeight = sample
                    weightKg = 0.0
                    weightLb = 0.0
                    weightOunces = 0.0
                    velocity = 0.0
                    frameCount = 0
                    settleCount = 0
                    calibration = WeightEstimator2()
                    history.clear()
                    WS.phase++
                    WS.isReadyToMeasure = false
                }
                suspend = true
            }
            WS.phase == stateCollect -> {
                history.add(sample)
                // While collecting, the drift compares against the first sample and uses a faster
                // 0.93 decay.
                updateDrift(0.93, sample - history[0])
                // Leaves with 100 entries, the window size pushHistory then keeps.
                if (history.size > 99) {
                    WS.phase++
                }
                suspend = true
            }
            WS.phase == stateLoadWait || WS.phase == stateLoadSettle || WS.phase == stateLoadCheck -> {
                suspend = true
                pushHistory(sample)
            }
            WS.phase == stateOpenWait -> {
                pushHistory(sample)
                suspend = true
            }
            WS.phase == stateOpenTimer -> {
                pushHistory(sample)
                phaseStartMillis = System.currentTimeMillis()
                suspend = true
            }
            WS.phase == stateStabilize -> {
                pushHistory(sample)
                advancePhase()
                suspend = true
            }
            WS.phase == stateMeasureA -> {
                pushHistory(sample)
                // A smoothed rise above the baseline past 0.037 enters stateMeasureB.
                velocity = 0.97 * velocity + 0.03 * (rawWeight - holdWeight)
                if (velocity > 0.037) {
                    WS.phase++
                    WS.subPhase = 0
                }
                // More than 30 quiet calls re-take the baseline, and with frameCount not reset it
                // is re-taken on every further quiet call.
                if (noiseMagnitude < calibration.estimate) {
                    frameCount++
                    if (frameCount > 30) {
                        holdWeight = rawWeight
                        lastSettledWeight = rawWeight
                    }
                } else {
                    frameCount = 0
                }
                suspend = true
            }
            WS.phase == stateMeasureB -> {
                velocity = 0.97 * velocity + 0.03 * (rawWeight - holdWeight)
                pushHistory(sample)
                // When holding, a fall past -0.037 returns to stateMeasureA with the previous
                // baseline restored; when not holding, the rise fading under 0.037 returns there
                // too.
                if (holding) {
                    if (velocity < -0.037) {
                        WS.phase--
                        holdWeight = lastSettledWeight
                        velocity = rawWeight - holdWeight
                    }
                } else if (velocity < 0.037) {
                    WS.phase--
                    velocity = rawWeight - holdWeight
                }
                if (noiseMagnitude < calibration.estimate && !holding) {
                    frameCount++
                    if (frameCount > 10) {
                        holding = true
                        holdWeight = rawWeight
                        // Taking holdWeight from rawWeight zeroes velocity, so motion is measured
                        // from the held level.
                        velocity = rawWeight - holdWeight
                    }
                } else {
                    frameCount = 0
                }
                suspend = true
            }
            WS.phase == stateMeasureC -> {
                // Copied every call so stateMeasureD can restore it.
                lastSettledWeight = holdWeight
                pushHistory(sample)
                velocity = 0.97 * velocity + 0.03 * (rawWeight - holdWeight)
                if (velocity < -0.037) {
                    WS.phase++
                    WS.subPhase = 0
                    velocity = rawWeight - holdWeight
                }
                if (noiseMagnitude < calibration.estimate && !holding) {
                    frameCount++
                    if (frameCount > 10) {
                        holdWeight = rawWeight
                        velocity = rawWeight - holdWeight
                    }
                } else {
                    frameCount = 0
                }
                suspend = true
            }
            WS.phase == stateMeasureD -> {
                pushHistory(sample)
                velocity = 0.97 * velocity + 0.03 * (rawWeight - holdWeight)
                if (holding) {
                    if (velocity > 0.037) {
                        WS.phase--
                        holdWeight = lastSettledWeight
                        velocity = rawWeight - holdWeight
                    }
                } else if (velocity > -0.037) {
                    WS.phase--
                    velocity = rawWeight - holdWeight
                }
                if (noiseMagnitude < calibration.estimate && !holding) {
                    frameCount++
                    if (frameCount > 25) {
                        holding = true
                        holdWeight = rawWeight
                        velocity = rawWeight - holdWeight
                    }
                } else {
                    frameCount = 0
                }
                suspend = true
            }
            // Same pattern as the Measure states, but the quiet counts use the frame-rate-based
            // holdThreshold.
            WS.phase == stateRecordA -> {
                lastSettledWeight = holdWeight
                pushHistory(sample)
                velocity = 0.97 * velocity + 0.03 * (rawWeight - holdWeight)
                if (velocity > 0.037) {
                    WS.phase++
                    WS.subPhase = 0
                    velocity = rawWeight - holdWeight
                }
                if (noiseMagnitude < calibration.estimate) {
                    frameCount++
                    if (frameCount > holdThreshold) {
                        holdWeight = rawWeight
                        velocity = rawWeight - holdWeight
                    }
                } else {
                    frameCount = 0
                }
                suspend = true
            }
            WS.phase == stateRecordB -> {
                pushHistory(sample)
                velocity = 0.97 * velocity + 0.03 * (rawWeight - holdWeight)
                if (holding) {
                    if (velocity < -0.037) {
                        WS.phase--
                        holdWeight = lastSettledWeight
                        velocity = rawWeight - holdWeight
                    }
                } else if (velocity < 0.037) {
                    WS.phase--
                    velocity = rawWeight - holdWeight
                }
                if (noiseMagnitude < calibration.estimate && !holding) {
                    frameCount++
                    if (frameCount > holdThreshold) {
                        holding = true
                        // Baseline plus the rise from it, with the rise divided by the calibration
                        // correction.
                        calibration.lastValue = holdWeight + applyCorrection(rawWeight - holdWeight)
                        // Keeps the pre-rise baseline for stateRecordC.
                        lastSettledWeight = holdWeight
                        holdWeight = rawWeight
                        velocity = rawWeight - holdWeight
                    }
                } else {
                    frameCount = 0
                }
                suspend = true
            }
            WS.phase == stateRecordC -> {
                pushHistory(sample)
                velocity = 0.97 * velocity + 0.03 * (rawWeight - holdWeight)
                if (noiseMagnitude < calibration.estimate) {
                    frameCount++
                    if (frameCount > holdThreshold) {
                        // Keeps refining lastValue against the same pre-rise baseline while quiet.
                        calibration.lastValue = lastSettledWeight + applyCorrection(rawWeight - lastSettledWeight)
                    }
                } else {
                    frameCount = 0
                }
                if (velocity < -0.037) {
                    WS.phase++
                    WS.subPhase = 0
                    lastSettledWeight = holdWeight
                    velocity = rawWeight - lastSettledWeight
                }
                suspend = true
            }
            WS.phase == stateRecordD -> {
                pushHistory(sample)
                velocity = 0.97 * velocity + 0.03 * (rawWeight - holdWeight)
                if (holding) {
                    if (velocity > 0.037) {
                        WS.phase--
                        holdWeight = lastSettledWeight
                        velocity = rawWeight - holdWeight
                    }
                } else if (velocity > -0.037) {
                    WS.phase--
                    velocity = rawWeight - holdWeight
                }
                if (noiseMagnitude < calibration.estimate && !holding) {
                    frameCount++
                    if (frameCount > holdThreshold) {
                        holding = true
                        holdWeight = rawWeight
                        velocity = rawWeight - holdWeight
                        // Continuing the example, settling at 101.0 gives capacity 125.0 - 101.0 =
                        // 24.0, with offset and targetWeight both 101.0.
                        calibration.offset = rawWeight
                        calibration.targetWeight = rawWeight
                        calibration.capacity = calibration.lastValue - rawWeight
                    }
                } else {
                    frameCount = 0
                }
                suspend = true
            }
            WS.phase == stateTrackE -> {
                // From here velocity is measured against calibration.targetWeight instead of
                // holdWeight.
                velocity = 0.97 * velocity + 0.03 * (rawWeight - calibration.targetWeight)
                pushHistory(sample)
                suspend = true
            }
            WS.phase == stateIdle -> {
                velocity = 0.97 * velocity + 0.03 * (rawWeight - calibration.targetWeight)
                pushHistory(sample)
                suspend = true
            }
            WS.phase == stateSend -> {
                pushHistory(sample)
                // calibration is lateinit and is otherwise set only in stateTare.
                if (!::calibration.isInitialized) {
                    calibration = WeightEstimator2()
                }
                // Thirty consecutive quiet calls reach stateResult; settleCount also resets on any
                // phase change.
                if (noiseMagnitude < calibration.estimate) {
                    settleCount++
                    if (settleCount >= 30) {
                        WS.phase++
                    }
                } else {
                    settleCount = 0
                }
                velocity = 0.97 * velocity + 0.03 * (rawWeight - calibration.targetWeight)
                // filterEnabled is true only on the call right after WS.phase changed.
                calibration.addSample(velocity, filterEnabled)
                suspend = true
            }
            WS.phase == stateResult -> {
                pushHistory(sample)
                velocity = 0.97 * velocity + 0.03 * (rawWeight - calibration.targetWeight)
                if (noiseMagnitude < calibration.estimate) {
                    if (filterEnabled) {
                        // Decided on the first quiet call after entering, while filterEnabled is
                        // true; otherwise isSettled keeps its previous value.
                        isSettled = calibration.isReadingValid(velocity)
                    }
                    if (isSettled) {
                        calibration.setCeiling(rawWeight, filterEnabled)
                        // weightKg here is from the previous call, because updateUnits runs after
                        // this branch.
                        calibration.computeIncrement(rawWeight, weightKg)
                    } else {
                        calibration.targetWeight = rawWeight
                        calibration.updateReading(rawWeight)
                    }
                } else {
                    // Noise returns to stateSend.
                    WS.phase--
                    if (isSettled) {
                        calibration.accumulateDrift()
                    }
                }
                suspend = true
            }
            WS.phase == stateDone -> {
                pushHistory(sample)
                suspend = true
            }
            else -> suspend = true
        }

        // the smoothing of the raw weight follows the current noise level
        val driftFactor = when {
            // Past stateStabilize, except Off, On and Error, decay is 0.999 plus noiseMean when
            // quiet, or 0.999 minus noiseMagnitude/(3 × noiseRatio) when noisy: noise 0.03 with
            // ratio 1.0 gives 0.989. Earlier states use 0.999 minus noiseMagnitude, 0.899 at noise
            // 0.1. Noise above 0.998 caps the subtraction, leaving decay 0.001.
            WS.phase > stateStabilize &&
                WS.phase != stateOff &&
                WS.phase != stateOn &&
                WS.phase != stateError -> when {
                noiseMagnitude <= 1.2 * calibration.estimate -> noiseMean
                noiseMagnitude <= 0.998 -> -noiseMagnitude / (3.0 * noiseRatio)
                else -> -0.998
            }
            else -> when {
                noiseMagnitude <= 0.998 -> -noiseMagnitude
                else -> -0.998
            }
        }
        updateWeight(driftFactor + 0.999, sample)

        // Runs from stateOpenTimer on, stateOn included, so mode 1 can hand the phase back.
        if (WS.phase > stateOpenWait &&
            WS.phase != stateOff &&
            WS.phase != stateError) {
            updateAdjustment()
        }
        if (WS.phase == stateSend || WS.phase == stateResult) {
            // Runs after updateWeight, so units use this call's rawWeight.
            updateUnits()
        }
        // Checked after updateUnits, so the reading that passes 2 kg ends the sequence in the same
        // call.
        if (weightKg > 2.0 && WS.phase == stateResult) {
            WS.phase = stateDone
        }
        // Counters restart on any phase change, including one made between calls.
        if (lastPhase != WS.phase) {
            frameCount = 0
            settleCount = 0
        }
        filterEnabled = if (lastPhase == WS.phase) false else suspend
        lastPhase = WS.phase
    }
}
