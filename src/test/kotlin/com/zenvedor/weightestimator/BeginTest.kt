/*
 * Robolectric tests that drive Begin through its activity controller and check its views, stored
 * preferences, started activities and dialogs. start runs the whole setup, while create stops
 * after onCreate, when the screen still waits for its ad. settle alternates idling the main looper
 * with real sleeps, so NativeAdHelper's polling thread can report. The menu is the first child
 * whose class is exactly RelativeLayout, and the ad card is a UnifiedNativeAdView inside it.
 */
package com.zenvedor.weightestimator

import android.app.AlertDialog
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BeginTest {
    private lateinit var controller: ActivityController<Begin>
    private val begin get() = controller.get()
    private val screen get() = begin.findViewById<RelativeLayout>(R.id.totalLayout)!!
    private val prefs get() = AppPreferences.getInstance(RuntimeEnvironment.getApplication())

    /**
     * Runs before each test, so request counts such as the 2 asserted below count only that test's
     * starts.
     */
    @Before
    fun reset() = AdLoader.reset()

    private fun start() {
        // setup also starts, resumes and shows the activity, unlike create below.
        controller = Robolectric.buildActivity(Begin::class.java).setup()
    }

    /** Only onCreate: the screen still waits for its ad. */
    private fun create() {
        controller = Robolectric.buildActivity(Begin::class.java).create()
    }

    private fun views(group: ViewGroup): List<View> = (0 until group.childCount).map { group.getChildAt(it) }

    private fun menu() = views(screen).firstOrNull { it.javaClass == RelativeLayout::class.java } as RelativeLayout?

    private fun card() = menu()?.let { views(it) }?.firstOrNull { it is UnifiedNativeAdView } as UnifiedNativeAdView?

    private fun entry(caption: String) = views(menu()!!).first { it is Button && it.text == caption }

    /** Runs posted work and gives NativeAdHelper's polling thread real time, until [done]. */
    private fun settle(done: () -> Boolean) {
        // At most 150 passes of 20 ms each, about 3 seconds of real time, before the wait counts
        // as failed.
        repeat(150) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("never settled")
    }

    private fun startToMenu() {
        start()
        settle { menu() != null }
    }

    private fun descendants(v: View): List<View> = listOf(v) + if (v is ViewGroup) views(v).flatMap { descendants(it) } else emptyList()

    @Test
    fun startShowsBannerAndRingThenMenuBelowOneBannerWhenNoAdComes() {
        val t0 = SystemClock.uptimeMillis()
        create()
        // Right after onCreate the screen holds the banner and the loading ring, and the back
        // state is still finish.
        val waiting = views(screen)
        assertEquals("Weight Estimator", (waiting.single { it.id == BannerLayout.ID } as TextView).text.toString())
        assertTrue(waiting.any { it is RingProgressView })
        assertEquals(prefs.finishStateId(), prefs.currentState)

        controller.start().resume().visible()
        settle { menu() != null }
        // The menu must appear in under 3000 ms on SystemClock, earlier than the 3-second timeout.
        assertTrue(SystemClock.uptimeMillis() - t0 < 3000)
        assertEquals(1, views(screen).count { it.id == BannerLayout.ID })
        assertFalse(views(screen).any { it is RingProgressView })
        // The ring is gone, and the menu is tied BELOW the single banner.
        assertEquals(BannerLayout.ID, (menu()!!.layoutParams as RelativeLayout.LayoutParams).getRule(RelativeLayout.BELOW))
        val first = entry("Start weighing")
        // Centred means equal space on both sides: the gap to the right of the entry equals its
        // left offset, within 2 px.
        assertEquals(menu()!!.width - first.right.toFloat(), first.left.toFloat(), 2f) // centred
        assertNull(card())
        assertEquals(prefs.exitStateId(), prefs.currentState)
    }

    @Test
    fun adArrivingAfterTheWaitIsAddedToTheMenu() {
        // Delivered 5000 ms after the request: 3100 ms passes the 3-second wait with no card yet,
        // and 2000 ms more, 5100 in all, lets the late ad join the menu.
        AdLoader.queueAd("Fresh Juice", "Install", 5000L)
        start()
        settle { AdLoader.requests.isNotEmpty() }
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS)
        settle { menu() != null }
        assertNull(card())

        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS)
        assertTrue(descendants(card()!!).any { it is TextView && it.text == "Fresh Juice" })
    }

    @Test
    fun rotatingRebuildsTheScreenOnce() {
        startToMenu()
        val before = begin
        RuntimeEnvironment.setQualifiers("+land")
        // Begin stays the same instance, yet the screen is rebuilt: a second ad request, with
        // still one banner and one menu.
        controller.configurationChange()
        settle { menu() != null }
        assertTrue(before === begin)
        assertEquals(2, AdLoader.requests.size)
        assertEquals(1, views(screen).count { it.id == BannerLayout.ID })
        assertEquals(1, views(screen).count { it.javaClass == RelativeLayout::class.java })
    }

    @Test
    fun eachMenuEntryOpensItsScreen() {
        startToMenu()
        // With no consent answer stored, the privacy screen is started first, so it is taken off
        // the queue before the entries are clicked.
        assertEquals(PrivacyPolicy::class.java.name, shadowOf(begin).nextStartedActivity.component!!.className)
        for ((caption, screenClass) in listOf("Start weighing" to WS::class.java, "Settings" to Settings::class.java, "Info" to InfoGeneral::class.java)) {
            entry(caption).performClick()
            val started = shadowOf(begin).nextStartedActivity
            assertEquals(screenClass.name, started.component!!.className)
            assertFalse(started.hasExtra("CALLED_FROM_WEIGHT"))
        }
        assertEquals(prefs.backStateId(), prefs.currentState)
    }

    @Test
    fun backOnTheMenuShowsTheExitAdThenLeaves() {
        startToMenu()
        AdLoader.queueAd("Fresh Juice", "Install")
        // In the exit state, back shows the ad dialog instead of finishing.
        begin.onBackPressed()
        settle { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertFalse(begin.isFinishing)
        assertTrue(descendants(dialog.window!!.decorView).any { it is TextView && it.text == "Fresh Juice" })

        // Closing the dialog with its Exit button ends with Begin finishing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)!!.run { assertEquals("Exit", text.toString()); performClick() }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(begin.isFinishing)
    }

    @Test
    fun backAfterReturningFromAScreenRunsTheBackAdStepThenLeaves() {
        startToMenu()
        entry("Settings").performClick()
        // A full trip through the lifecycle keeps the back state set by opening Settings.
        controller.pause().stop().restart().start().resume()
        assertEquals(prefs.backStateId(), prefs.currentState)
        begin.onBackPressed()
        assertFalse(begin.isFinishing)
        settle { begin.isFinishing }
        // No ad is queued, so no dialog shows; the back step makes its own request, the second.
        assertEquals(2, AdLoader.requests.size)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun backWhileStillWaitingLeavesAtOnce() {
        val before = Thread.getAllStackTraces().keys
        create()
        // Still in the finish state, so back finishes at once.
        begin.onBackPressed()
        assertTrue(begin.isFinishing)
        // the ad helper's polling thread ends with the screen
        val polling = { Thread.getAllStackTraces().any { (t, s) -> t !in before && s.any { it.className == NativeAdHelper::class.java.name } } }
        // Gives new threads running NativeAdHelper code up to 20 waits of 100 ms to end.
        repeat(20) { if (polling()) Thread.sleep(100) }
        assertFalse(polling())
    }

    @Test
    fun storedAdFlagFlipsOnEachCreate() {
        val first = prefs.adFlag().get()
        // Each start flips the stored flag, so two starts bring it back to its first value.
        start()
        assertEquals(!first, prefs.adFlag().get())
        start()
        assertEquals(first, prefs.adFlag().get())
    }

    @Test
    fun startAsksForConsentOnlyWhileNoAnswerIsStored() {
        start()
        assertEquals(PrivacyPolicy::class.java.name, shadowOf(begin).nextStartedActivity.component!!.className)
        // With the answer 2 stored, no privacy screen starts.
        prefs.adPersonalization().set(2)
        start()
        assertNull(shadowOf(begin).nextStartedActivity)
    }

    @Test
    fun requestIsPersonalisedOnlyAfterYes() {
        start()
        settle { AdLoader.requests.isNotEmpty() }
        // With adPersonalization still 0, the AdMob extras carry npa "1"; after storing 1, the
        // request has no extras bundle at all.
        assertEquals("1", AdLoader.requests.last().getNetworkExtrasBundle(AdMobAdapter::class.java)!!.getString("npa"))

        prefs.adPersonalization().set(1)
        start()
        settle { AdLoader.requests.size == 2 }
        assertNull(AdLoader.requests.last().getNetworkExtrasBundle(AdMobAdapter::class.java))
    }

    @Test
    fun queuedAdCardHoldsItsViewsAndFadesInBelowTheMenu() {
        // Delivered after 1000 ms; the loop below idles in 10 ms steps, up to 2 seconds, until the
        // card joins the menu.
        AdLoader.queueAd("Fresh Juice", "Install", 1000L)
        start()
        settle { AdLoader.requests.isNotEmpty() }
        ShadowChoreographer.setPaused(true) // no frames: the fade waits until unpaused
        repeat(200) { if (card() == null) ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS) }
        val card = card()!!
        val parts = descendants(card)
        assertTrue(parts.any { it is MediaView })
        assertTrue(parts.any { it is TextView && it.text == " Ad " })
        assertTrue(parts.any { it is TextView && it.text == "Fresh Juice" })
        assertTrue(parts.any { it is Button && it.text.trim() == "Install" })
        val lastEntry = entry("Info")
        // The card is tied BELOW the last entry, the anchor left by the menu builder.
        assertEquals(lastEntry.id, (card.layoutParams as RelativeLayout.LayoutParams).getRule(RelativeLayout.BELOW))
        // With frames paused the fade has not finished; 600 ms of unpaused frames bring it to full
        // opacity.
        assertTrue(card.alpha < 1f)
        ShadowChoreographer.setPaused(false)
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        assertEquals(1f, card.alpha)
    }

    @Test
    fun leavingTheAppThroughTheAdTwiceRemovesTheCard() {
        AdLoader.queueAd("Fresh Juice", "Install")
        startToMenu()
        val card = card()!!
        val cta = descendants(card).first { it is Button }
        // The first click on the call-to-action leaves the card shown; the second hides it and
        // removes its button.
        cta.performClick()
        assertEquals(View.VISIBLE, card.visibility)
        cta.performClick()
        assertEquals(View.GONE, card.visibility)
        assertFalse(descendants(card).any { it is Button })
    }
}
