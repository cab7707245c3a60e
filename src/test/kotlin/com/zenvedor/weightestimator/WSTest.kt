/*
 * End-to-end tests of the weighing screen WS. start() builds the activity and a GlThread over it,
 * and each gl.frame() advances the screen's phase, which the tests read through WS's static
 * getters. Input comes from accelerometer events, touches on the libGDX view and jumps of the
 * shadowed clock. Results are read from started intents, toasts, preferences and, by reflection,
 * the screen's private label texts. start must run first; then frames, taps and sensor values
 * follow, with until and phase drawing frames until a condition or phase is reached.
 */
package com.zenvedor.weightestimator

import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.BatteryManager
import android.view.MotionEvent
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.android.AndroidGraphics
import glhost.GlThread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/**
 * WS from its start: the activity, then frames from the stand-in GL thread on a 1080 x 2000
 * surface; accelerometer values through the sensor manager, touches (y from the top) through the view.
 */
@RunWith(RobolectricTestRunner::class)
class WSTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = AppPreferences.getInstance(app)
    /**
     * Assigned by start(); reading any of these lateinit fields before start throws.
     */
    private lateinit var ws: WS
    private lateinit var controller: ActivityController<WS>
    private lateinit var gl: GlThread
    private lateinit var accel: Sensor

    // Touch points: the Next/Ok button, the info (and calib) icon, the unit boxes, pause/play, "Do not show".
    private val next = 540f to 1700f
    private val icon = 918f to 1832f
    private val lb = 325f to 1000f
    private val pause = 140f to 556f
    private val noInst = 905f to 1342f

    @Before
    fun reset() {
        // Phase, sub-phase and the three flags are static on WS, so they are cleared before each
        // test.
        WS.setPhase(0); WS.setSubPhase(0); WS.setCalibrated(false); WS.setUnitChanged(false); WS.setReadyToMeasure(false)
    }

    private fun start() {
        // The accelerometer is added to the sensor manager before the activity is built, so it
        // already exists when the activity starts.
        accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(accel)
        controller = Robolectric.buildActivity(WS::class.java).setup()
        ws = controller.get()
        gl = GlThread(ws, 1080, 2000)
    }

    private fun frames(n: Int) = repeat(n) { gl.frame() }

    /**
     * Draws frames until done holds, sleeping pause ms of real time after each when pause > 0; the
     * check allows 3000 frames and fails on the next with the phase it is stuck in.
     */
    private fun until(pause: Long = 0, done: () -> Boolean) {
        var n = 0
        while (!done()) {
            check(n++ < 3000) { "stuck in phase ${WS.getPhase()}" }
            gl.frame()
            if (pause > 0) Thread.sleep(pause)
        }
    }

    /** Frames until phase p, plus its first frame (which sets its texts). */
    private fun phase(p: Int, pause: Long = 0) {
        until(pause) { WS.getPhase() == p }
        gl.frame()
    }

    /**
     * One accelerometer reading of (0, y, 9.8) sent to every listener; the tests use y as the
     * load, e.g. -0.5 with the bottle on and 0 with nothing.
     */
    private fun accelY(y: Float) = shadowOf(app.getSystemService(SensorManager::class.java)).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(accel).setValues(floatArrayOf(0f, y, 9.8f)).setTimestamp(1).build()
    )

    /**
     * Down then up at the same point, both at time 0, then one frame so the screen handles the
     * touch.
     */
    private fun tap(at: Pair<Float, Float>) {
        val view = (Gdx.graphics as AndroidGraphics).view
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at.first, at.second, 0))
        }
        gl.frame()
    }

    /**
     * Moves only the shadowed clock; no real time passes, unlike the pause argument of until.
     */
    private fun later(ms: Long) = ShadowSystemClock.advanceBy(ms, TimeUnit.MILLISECONDS)

    /**
     * getDeclaredField looks only at the object's own class, not its superclasses, so the field
     * must be declared there.
     */
    private fun field(owner: Any, name: String): Any =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    /** The current text of one of WeightScreen's FontLabels. */
    private fun label(name: String) = field(field(ws.applicationListener, name), "text") as String

    private fun assertStarted(cls: Class<*>, extra: String, value: Any) {
        // Consumes the next started intent; it must name cls and carry value under extra.
        val intent: Intent = shadowOf(ws).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        assertEquals(value, intent.extras!!.get(extra))
    }

    @Test
    fun firstStartOpensInfoAndBackTwiceWithinTwoSecondsLeaves() {
        start()
        // A first start opens Info as the first-start screen.
        assertStarted(Info::class.java, "CALLED_FIRST_TIME", true)
        later(3000)
        // The first back only shows the toast; 2.1 s later the next back falls outside the
        // two-second window and shows it again, and the back right after that closes the activity.
        ws.onBackPressed()
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast())
        later(2100)
        ws.onBackPressed()
        assertFalse(ws.isFinishing)
        ws.onBackPressed()
        assertTrue(ws.isFinishing)
        gl.whileDrawing { controller.pause().stop().destroy() } // the GL thread takes up pause and dispose
        assertTrue(ws.isDestroyed)
        assertFalse(field(ws.applicationListener, "assetsLoaded") as Boolean) // WeightScreen disposed
        // Info stores heraPare false: a later start opens no Info
        app.getSharedPreferences(null as String?, 0).edit().putBoolean("heraPare", false).commit()
        start()
        assertNull(shadowOf(ws).nextStartedActivity)
    }

    @Test
    fun guidedFlowCalibratesThenWeighsInTheChosenUnit() {
        start()
        // The first frame of phase 0 sets its instruction text.
        frames(1)
        assertTrue(label("instructionText").startsWith("Before proceeding"))
        tap(next)
        // The lb unit box stores code 2.
        tap(lb)
        assertEquals(2, prefs.measureUnit().get())
        tap(next)
        phase(4) // tare, then "Starting" while 100 samples are collected
        val anim = field(ws.applicationListener, "buildPaperAnim") as AnimatedText
        // The pause/play button toggles the paper animation's playing flag both ways.
        tap(pause)
        assertFalse(anim.playing)
        tap(pause)
        assertTrue(anim.playing)
        assertNotEquals("Do not show this again", label("notFlatText")) // only from level 1
        tap(next)
        phase(7)
        assertTrue(label("instructionText").startsWith("Now put your device over the just prepared"))
        tap(next)
        // Leaving phase 7 stores level 1, the value the later-start tests use to skip the first
        // steps.
        assertEquals(1, prefs.levelPref().get())
        phase(9)
        assertEquals("Stabilizing", label("weightText"))
        // Phase 10 needs real time, so each frame also sleeps 2 ms.
        phase(10, pause = 2) // the estimator's noise calibration, about 4 s of real time
        assertTrue(label("instructionText").contains("gently put the bottle at"))
        // put, remove, put, remove: each step waits for the wing animation and the estimator's hold
        for ((y, p) in listOf(-0.5f to 12, 0f to 14, -0.5f to 16, 0f to 18)) {
            accelY(y)
            phase(p)
        }
        assertEquals("Successfully calibrated", label("instructionText"))
        phase(21)
        assertEquals("0.0 lb", label("weightText"))
        accelY(-0.25f) // half the bottle's load: about 106 g
        until { Regex("\\d\\.\\d{3} lb").matches(label("weightText")) }
        val pounds = label("weightText").removeSuffix(" lb").toDouble()
        // 0.233 lb × 453.59 = 105.7 g, the load the comment above expects, within 0.05 lb.
        assertEquals(0.233, pounds, 0.05)
        // MeasureUnit's change: the held reading is taken again in ounces
        later(3100)
        prefs.measureUnit().set(3)
        WS.setUnitChanged(true)
        frames(1)
        // Ounces are pounds × 16, e.g. 0.233 lb reads about 3.73; this label's suffix is Oz.
        assertEquals(pounds * 16, label("weightText").removeSuffix(" Oz").toDouble(), 0.05)
        // calib icon -> Settings
        tap(icon)
        assertStarted(Settings::class.java, "CALLED_FROM_WEIGHT", true)
        // over 2 kg, then Ok starts over
        accelY(-1f)
        phase(22)
        assertTrue(label("notFlatText").startsWith("Maximum weight exceeded!"))
        tap(next)
        assertEquals(0, WS.getPhase())
    }

    @Test
    fun laterStartSkipsFirstStepsAndCustomWeightReplacesTheBottle() {
        // Level 1 and a stored 330 g set up a later start with a custom weight.
        prefs.levelPref().set(1)
        prefs.bottleWeightPref().set(330.0)
        start()
        frames(2)
        // Two frames reach phase 2, with an empty instruction text.
        assertEquals(2, WS.getPhase())
        assertEquals("", label("instructionText"))
        phase(4)
        assertEquals("Do not show this again", label("notFlatText"))
        tap(noInst)
        // The Do not show button stores buildPaperPref as false.
        assertFalse(prefs.buildPaperPref().get())
        tap(next)
        phase(7)
        assertTrue(label("instructionText").startsWith("Put your device over the paper bundle"))
        tap(next)
        phase(10, pause = 2)
        // The 330 g weight appears as 0.33 Kg in both labels.
        assertTrue(label("instructionText").contains("gently put 0.33 Kg at"))
        assertEquals("Put\n0.33 Kg", label("newWeightText"))
    }

    @Test
    fun warningsNotFlatVibrationAndCharging() {
        prefs.levelPref().set(1)
        prefs.buildPaperPref().set(false)
        start()
        // With level 1 and build paper off, frames alone reach phase 7 and no tap is needed before
        // it.
        phase(7); tap(next); phase(9)
        accelY(5f) // tipped: samples far below -2
        // The tipped reading leads to the not-flat warning in phase 24; levelling again leaves it
        // for phase 2 or lower.
        phase(24)
        assertTrue(label("notFlatText").startsWith("Your device is not on a flat surface"))
        accelY(0f)
        until { WS.getPhase() != 24 }
        assertTrue(WS.getPhase() <= 2)

        phase(7); tap(next); phase(9)
        // 25.1 s of clock time from phase 9 leads to the vibration warning in phase 23, whose Ok
        // returns to phase 0.
        later(25_100)
        phase(23)
        assertTrue(label("instructionText").startsWith("Excessive vibrations"))
        tap(next)
        assertEquals(0, WS.getPhase())

        // A sticky charging broadcast, then 1.6 s of clock time, leads to the charging warning in
        // phase 25.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        later(1600)
        phase(25)
        assertTrue(label("notFlatText").startsWith("Charging cable"))
        assertEquals("Keep charging\nanyway", label("weightText"))
        later(400)
        // In phase 25 the icon opens the charging help, callingNr 1.
        tap(icon)
        assertStarted(HelpWeight::class.java, "callingNr", 1)
        tap(next) // keep charging anyway: no more checks
        // After Keep charging, the same 1.6 s no longer leads to phase 25; the flow stays in
        // phases 1 to 3.
        later(1600)
        frames(3)
        assertTrue(WS.getPhase() in 1..3)
    }

    @Test
    fun infoIconsOpenHelpThenInfo() {
        start()
        // Discards the first-start Info so the next assertion sees the icon's intent.
        shadowOf(ws).nextStartedActivity // the first-start Info
        later(400)
        tap(icon) // needed items
        assertStarted(HelpWeight::class.java, "callingNr", 0)
        tap(next); tap(next)
        phase(4) // build paper
        later(400)
        tap(icon)
        assertStarted(Info::class.java, "CALLED_FIRST_TIME", false)
        tap(next)
        phase(7) // put the phone on the bundle
        later(400)
        tap(icon)
        assertStarted(Info::class.java, "CALLED_FIRST_TIME", false)
    }

    @Test
    fun repeatCalibrationAndNewCalibrationWeightRestartTheOpenScreen() {
        start()
        tap(next); tap(next)
        phase(4)
        // Settings' "Repeat Calibration"
        WS.STATE.setPhase(0)
        WS.STATE.setCalibrated(false)
        frames(1)
        assertEquals(0, WS.getPhase())
        assertTrue(label("instructionText").startsWith("Before proceeding"))
        // CalibrationWeight stores a new weight: the screen reloads and, with a custom bottle, skips the items
        prefs.bottleWeightPref().set(330.0)
        WS.setPhase(0)
        WS.setCalibrated(true)
        frames(1)
        // One frame clears the calibrated flag and moves the screen to phase 1.
        assertFalse(WS.isCalibrated())
        assertEquals(1, WS.getPhase())
    }
}
