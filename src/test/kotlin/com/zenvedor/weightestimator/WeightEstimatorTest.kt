package com.zenvedor.weightestimator

import org.robolectric.RuntimeEnvironment
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Graphics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy

/** WeightEstimator's and WeightEstimator2's rules, driven one sample at a time as WS's frames do. */
@RunWith(RobolectricTestRunner::class)
class WeightEstimatorTest {
    private lateinit var est: WeightEstimator

    @Before
    fun setUp() {
        // Frame time 0.024 s: the frame-rate dependent hold threshold is 55 - 22 = 33 frames.
        Gdx.graphics = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Graphics::class.java)) { _, m, _ ->
            if (m.name == "getDeltaTime") 0.024f else null
        } as Graphics
        WS.setPhase(0); WS.setSubPhase(0); WS.setReadyToMeasure(false)
        est = WeightEstimator(RuntimeEnvironment.getApplication())
    }

    /** Feeds sample until done() holds (at most max samples, sleeping pause ms each); returns the count fed. */
    private fun feedUntil(sample: Double, max: Int = 3000, pause: Long = 0, done: () -> Boolean): Int {
        var n = 0
        while (!done()) {
            check(n++ < max) { "not reached after $max samples, phase ${WS.getPhase()}" }
            est.onSample(sample)
            if (pause > 0) Thread.sleep(pause)
        }
        return n
    }

    /** Tare (phase 2 with the ready flag), collect 100 samples, then the screen moves on to stabilizing (9). */
    private fun tareAndStabilize() {
        WS.setPhase(2); WS.setReadyToMeasure(true)
        feedUntil(1.0) { WS.getPhase() == 4 }
        assertFalse(WS.isReadyToMeasure())
        WS.setPhase(9)
    }

    @Test
    fun noiseCalibrationWaitsTwoSecondsThenQuietThenAveragesAndNoiseRestartsIt() {
        tareAndStabilize()
        val start = System.currentTimeMillis()
        feedUntil(1.0, pause = 5) { System.currentTimeMillis() - start > 1000 }
        est.onSample(2.0) // one jump: noise 0.03 >= 0.017 restarts from step 0
        val jump = System.currentTimeMillis()
        feedUntil(1.0, pause = 5) { WS.getPhase() == 10 }
        // 2000 + 500 + 1300 ms after the restart; without it the step would end ~2.8 s after the jump
        assertTrue(System.currentTimeMillis() - jump >= 3800)
    }

    @Test
    fun holdThresholdsCorrectionReadingUnitsAndMaximum() {
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).correction().set(2.0)
        tareAndStabilize()
        feedUntil(1.0, pause = 2) { WS.getPhase() == 10 }
        // Each cycle: a load step, then the hold; the screen's wing animation then steps the phase.
        fun holdAfter(sample: Double, phase: Int): Int {
            val n = feedUntil(sample) { est.isHolding() }
            assertEquals(phase, WS.getPhase())
            WS.setPhase(phase + 1); est.resetHold()
            return n
        }
        val measureB = holdAfter(1.5, 11)
        assertEquals(15, holdAfter(1.0, 13) - measureB) // 25 quiet frames instead of 10
        assertEquals(23, holdAfter(1.5, 15) - measureB) // 33 at 0.024 s frames
        assertEquals(23, holdAfter(1.0, 17) - measureB)
        WS.setPhase(20)
        feedUntil(1.0) { WS.getPhase() == 21 }
        assertFalse(est.isSettled())
        // correction 2 halves the calibrated rise: half the bottle's load now reads as the 500 g bottle
        feedUntil(1.25) { WS.getPhase() == 21 && est.isSettled() }
        assertEquals(0.5, est.getWeightKg(), 0.05)
        assertEquals(2.20462 * est.getWeightKg(), est.getWeightLb(), 1e-9)
        assertEquals(35.274 * est.getWeightKg(), est.getWeightOunces(), 1e-9)
        feedUntil(1.5) { WS.getPhase() == 22 } // above 2 kg
        assertTrue(est.isSettled())
        WS.setPhase(2); WS.setReadyToMeasure(true)
        est.onSample(1.0)
        assertFalse(est.isSettled()) // a new tare starts an unsettled reading
    }

    @Test
    fun validityBandFollowsCapacityAndRunningMean() {
        val w = WeightEstimator2()
        w.capacity = -200.0 // stored as 200: always valid above 84, never below 9
        assertEquals(200.0, w.capacity, 0.0)
        assertTrue(w.isReadingValid(85.0))
        assertFalse(w.isReadingValid(8.9))
        w.addSample(20.0, true); w.addSample(40.0, false) // mean 30
        assertTrue(w.isReadingValid(50.0))
        assertFalse(w.isReadingValid(29.0))
        w.addSample(10.0, true) // reset: mean 10, not above 0.3 * 50
        assertFalse(w.isReadingValid(50.0))
    }

    @Test
    fun estimateWeightPicksTheCurveAtTheLastReadingAndCorrectsSmallCapacities() {
        val w = WeightEstimator2().apply { offset = 1.0; capacity = 0.5 }
        assertEquals(499.0, w.estimateWeight(1.5), 0.5) // the calibrated rise reads as the 500 g bottle
        assertEquals(0.0, w.estimateWeight(0.9), 0.0)
        w.updateReading(1.5) // at normalized 1 the 48 g curve is the closest
        assertEquals(63.1, w.estimateWeight(1.5), 0.1)
        fun half(capacity: Double) = WeightEstimator2().apply { this.capacity = capacity }.estimateWeight(capacity * 0.5)
        assertEquals(half(0.2), half(0.125), 1e-6)
        assertEquals(half(0.05), half(0.1), 1e-6)
        assertNotEquals(half(0.2), half(0.05), 1e-3)
        assertTrue((half(0.11) - half(0.2)) * (half(0.11) - half(0.05)) < 0)
    }
}
