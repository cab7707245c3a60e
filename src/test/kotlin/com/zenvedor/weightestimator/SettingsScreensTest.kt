/*
 * Robolectric tests for the settings-side activities: Settings, MeasureUnit, CalibrationWeight,
 * HelpWeight, Info, InfoGeneral and PrivacyPolicy. Each test builds an activity and finds views by
 * text or type with a depth-first walk of the window's views. It clicks them, then runs the main
 * looper so posted work finishes before the asserts. Results are read from the intent the activity
 * started, the latest toast or dialog, AppPreferences, and the phase and flags WS keeps
 * statically. WS's phase and flags and the ad loader are reached statically, so reset puts them
 * back before every test.
 */
package com.zenvedor.weightestimator

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass

@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    /**
     * Both getters are evaluated on every use, so they always read the application of the test
     * that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = AppPreferences.getInstance(app)

    @Before
    fun reset() {
        // WS's phase and its calibrated, ready and unit-changed flags are set through the class
        // itself, so each test starts again from phase 0 with every flag false.
        AdLoader.reset()
        WS.setPhase(0)
        WS.setCalibrated(false)
        WS.setReadyToMeasure(false)
        WS.setUnitChanged(false)
        // DebouncedClickListener ignores clicks within 500 ms of clock start.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }

    /**
     * Runs the tasks due now on the main looper; used after starts and clicks so posted callbacks,
     * dialogs and started intents exist before asserting.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Pre-order depth-first search: a view is tested before its children, the first match wins,
     * and a view that is not a ViewGroup ends the recursion with null.
     */
    private fun View.find(match: (View) -> Boolean): View? = if (match(this)) this else
        (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(match) } }

    private fun Activity.find(match: (View) -> Boolean) = window.decorView.find(match)
    /**
     * Matches the whole text exactly; the !! fails the test when no view shows it, so a bare
     * byText call also asserts that the text is on screen.
     */
    private fun Activity.byText(t: String) = find { it is TextView && it.text.toString() == t }!!
    private fun Activity.click(t: String) = byText(t).performClick().also { idle() }
    /**
     * Pops the next intent the activity started, or null; each call consumes one, so a later call
     * sees only later starts.
     */
    private fun Activity.started(): Intent? = shadowOf(this).nextStartedActivity

    /**
     * Clicks the link over the first occurrence of label in a spanned text; single() fails unless
     * exactly one ClickableSpan covers that range.
     */
    private fun TextView.clickSpan(label: String) {
        val s = text as Spanned
        val i = s.indexOf(label)
        s.getSpans(i, i + label.length, ClickableSpan::class.java).single().onClick(this)
        idle()
    }

    /**
     * setup() runs create, start, post-create and resume and makes the window visible; idle then
     * runs what those steps posted.
     */
    private fun <T : Activity> start(cls: KClass<T>, intent: Intent? = null) =
        Robolectric.buildActivity(cls.java, intent).setup().get().also { idle() }

    /**
     * Adds an activity with an ACTION_VIEW filter for this scheme, so view intents with that
     * scheme resolve; before the call they find no handler.
     */
    private fun registerViewer(scheme: String) {
        val pm = shadowOf(app.packageManager)
        val cn = ComponentName("org.example.$scheme", "Viewer")
        pm.addActivityIfNotPresent(cn)
        pm.addIntentFilterForActivity(cn, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme(scheme)
        })
    }

    /**
     * The last AlertDialog shown; the cast fails the test when none has been shown.
     */
    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    // ---------------- Settings ----------------

    @Test
    fun settingsMenuOpensScreensAndBackArrowCloses() {
        AdLoader.queueAd("Ad", "Install") // heraPare not yet false: no card
        val a = start(Settings::class)
        // Repeat Calibration is left out when Settings is not opened from the weighing screen.
        assertNull(a.find { it is TextView && it.text == "Repeat Calibration" })
        assertNull(a.find { it is UnifiedNativeAdView })
        val back = a.find { it is ImageButton }!!
        val item = a.byText("Instructions")
        // Centred: the back arrow in its title bar, the menu buttons across the screen.
        assertEquals((back.parent as View).height - back.bottom.toFloat(), back.top.toFloat(), 2f)
        // Same check across: equal left and right gaps within 2 px, e.g. an item spanning 40..1040
        // in a 1080 px wide parent.
        assertEquals((item.parent as View).width - item.right.toFloat(), item.left.toFloat(), 2f)

        a.click("Instructions")
        // Info's intent is then used to start Info itself, which must show an OK button.
        val info = a.started()!!
        assertEquals(Info::class.java.name, info.component!!.className)
        start(Info::class, info).byText("OK")
        a.click("Measurement unit")
        assertEquals(MeasureUnit::class.java.name, a.started()!!.component!!.className)
        a.click("Calibration weight")
        assertEquals(CalibrationWeight::class.java.name, a.started()!!.component!!.className)

        a.click("Frequent questions")
        assertNull(a.started()) // no browser
        // Once an https handler exists, the same click opens the FAQ string resource as its data
        // URI.
        registerViewer("https")
        a.click("Frequent questions")
        assertEquals(a.getString(R.string.FAQ), a.started()!!.dataString)

        // The title bar's back arrow finishes Settings.
        a.find { it is ImageButton }!!.performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun repeatCalibrationOnlyFromWeighingResetsPhase() {
        // Phase 7 and calibrated set up a weighing in progress; the extra marks Settings as opened
        // from the weighing screen.
        WS.setPhase(7)
        WS.setCalibrated(true)
        val a = start(Settings::class, Intent().putExtra("CALLED_FROM_WEIGHT", true))
        val repeat = a.byText("Repeat Calibration")
        // Instructions is laid out BELOW Repeat Calibration, so the extra puts that entry at the
        // top of the menu.
        val below = (a.byText("Instructions").layoutParams as RelativeLayout.LayoutParams).rules[RelativeLayout.BELOW]
        assertEquals(repeat.id, below)
        // The click returns WS to phase 0, uncalibrated, and closes Settings.
        a.click("Repeat Calibration")
        assertEquals(0, WS.getPhase())
        assertFalse(WS.isCalibrated())
        assertTrue(a.isFinishing)
    }

    @Test
    fun servedAdCardGoesBelowMenu() {
        // With heraPare stored as false, the queued ad is served as a card, unlike the first test
        // where it is not yet false.
        app.getSharedPreferences(null as String?, 0).edit().putBoolean("heraPare", false).commit()
        AdLoader.queueAd("Headline", "Install")
        val a = start(Settings::class)
        val card = a.find { it is UnifiedNativeAdView }!!
        // The card's layout rule anchors it BELOW the last menu entry, and it is visible.
        val rules = (card.layoutParams as RelativeLayout.LayoutParams).rules
        assertEquals(a.byText("Frequent questions").id, rules[RelativeLayout.BELOW])
        assertEquals(View.VISIBLE, card.visibility)
    }

    // ---------------- MeasureUnit ----------------

    @Test
    fun measureUnitChecksStoredAndStoresTapped() {
        // MeasureUnit's codes are 1 kg, 2 lb, 3 oz; a stored 2 checks the lb button when the
        // screen opens.
        prefs.measureUnit().set(2)
        val a = start(MeasureUnit::class)
        assertTrue(a.findViewById<RadioButton>(R.id.lb)!!.isChecked)
        // Each tap stores its code at once and raises WS's unit-changed flag; the flag is cleared
        // before every tap, so each tap must raise it again.
        for ((id, code) in listOf(R.id.oz to 3, R.id.kg to 1, R.id.lb to 2)) {
            WS.setUnitChanged(false)
            a.findViewById<RadioButton>(id)!!.performClick()
            assertEquals(code, prefs.measureUnit().get())
            assertTrue(WS.isUnitChanged())
        }
    }

    // ---------------- CalibrationWeight ----------------

    private fun CalibrationWeight.set(value: String) {
        // Types into the weight field and presses Set; depending on the input the result is a
        // toast, a dialog or both.
        findViewById<EditText>(R.id.changeWeightCalib)!!.setText(value)
        click("Set")
    }

    @Test
    fun calibrationLabelsFollowUnitAndChangeUnitReturns() {
        // In lb the 500 g default reads 500 / 453.592 = 1.102, both in the field's hint and in the
        // current-value line.
        prefs.measureUnit().set(2)
        val controller = Robolectric.buildActivity(CalibrationWeight::class.java).setup()
        val a = controller.get()
        val clarification = a.findViewById<TextView>(R.id.clarificationCalibW)!!
        assertEquals("lb", a.findViewById<TextView>(R.id.unitTextview)!!.text.toString())
        assertEquals(" e.g. 1.102 ", a.findViewById<EditText>(R.id.changeWeightCalib)!!.hint.toString())
        assertTrue(clarification.text.contains("Current value: 1.102 lb (or a 0.5 Liter bottle)"))

        a.click("Change\nUnit")
        assertEquals(MeasureUnit::class.java.name, a.started()!!.component!!.className)
        // Changed while the activity is stopped: 300 g is 300 / 28.3495 = 10.582 oz, and the
        // accepted 250..500 g range reads 8.82..17.64 oz.
        prefs.measureUnit().set(3)
        prefs.bottleWeightPref().set(300.0)
        // The stop, restart and resume cycle makes the activity read the preferences again; the
        // same view objects are checked afterwards.
        controller.pause().stop().restart().start().resume()
        assertEquals("oz", a.findViewById<TextView>(R.id.unitTextview)!!.text.toString())
        assertTrue(clarification.text.contains("8.82 and 17.64 oz"))
        assertTrue(clarification.text.contains("Current value: 10.582 oz\n"))
    }

    @Test
    fun halfKiloIsSetAtOnce() {
        // A correction other than 1.0, so the test can see that setting the half-kilo value
        // restores it.
        prefs.correction().set(0.9)
        val a = start(CalibrationWeight::class)
        // 0.5 is taken as the half-kilo bottle and applied without a dialog: correction 1.0,
        // weight 500 g and WS calibrated.
        a.set("0.5")
        assertEquals("Value set!", ShadowToast.getTextOfLatestToast())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(1.0, prefs.correction().get(), 0.0)
        assertEquals(500.0, prefs.bottleWeightPref().get(), 0.0)
        assertTrue(WS.isCalibrated())
    }

    @Test
    fun weightInRangeIsConfirmedThenStoredInGrams() {
        prefs.measureUnit().set(3)
        val a = start(CalibrationWeight::class)
        // 10 oz is inside 250..500 g, so a dialog asks first; its negative button leaves the
        // stored 500 g.
        a.set("10")
        assertTrue(shadowOf(dialog()).message.contains("weight of 10.0 oz"))
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick().also { idle() }
        assertEquals(500.0, prefs.bottleWeightPref().get(), 0.0)

        a.set("10")
        // Confirming stores grams, 10 × 28.349523 = 283.49523 g, and recomputes the correction
        // from that weight.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick().also { idle() }
        assertEquals(283.49523, prefs.bottleWeightPref().get(), 1e-9)
        assertEquals(0.80812, prefs.correction().get(), 1e-5) // correctReading(283.5 g)
        assertEquals("New value correctly set!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rangeCheckUsesGramsOfEachUnit() {
        // unit, input, accepted (249.9..500.1 g)
        val cases = listOf(
            Triple(1, "0.2498", false), Triple(1, "0.25", true), Triple(1, "0.5002", false),
            Triple(2, "0.552", true), Triple(2, "1.103", false),
            Triple(3, "8.8", false), Triple(3, "17.64", true), Triple(1, "", false)
        )
        // Each case starts a new activity; the positive button reads Set value when accepted and
        // Ok when refused. E.g. 0.552 lb = 250.4 g is accepted, 1.103 lb = 500.3 g is refused, 8.8
        // oz = 249.5 g is refused, 17.64 oz = 500.1 g is accepted, and an empty field is refused.
        for ((unit, input, accepted) in cases) {
            prefs.measureUnit().set(unit)
            start(CalibrationWeight::class).set(input)
            val positive = dialog().getButton(AlertDialog.BUTTON_POSITIVE).text.toString()
            assertEquals("$unit $input", if (accepted) "Set value" else "Ok", positive)
        }
        // Input that does not parse as a number gives both a toast and a refusal dialog and leaves
        // the stored 500 g.
        start(CalibrationWeight::class).set("1.2.3")
        assertEquals("Only numbers are accepted as a value!", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(dialog()).message.startsWith("Cannot set this value"))
        assertEquals(500.0, prefs.bottleWeightPref().get(), 0.0)
    }

    @Test
    fun resetRestoresDefaultsAndExitCloses() {
        prefs.bottleWeightPref().set(300.0)
        prefs.correction().set(0.83)
        val a = start(CalibrationWeight::class)
        // Reset restores the 500 g bottle and a correction of 1.0 and rewrites the explanation in
        // kilograms.
        a.click("Reset")
        assertEquals(500.0, prefs.bottleWeightPref().get(), 0.0)
        assertEquals(1.0, prefs.correction().get(), 0.0)
        assertTrue(a.findViewById<TextView>(R.id.clarificationCalibW)!!.text.contains("0.5 Kg (or a 0.5 Liter bottle)"))
        a.click("Exit")
        assertTrue(a.isFinishing)
    }

    // ---------------- HelpWeight ----------------

    @Test
    fun helpForCalibrationWeightOpensIt() {
        // callingNr 0 selects the calibration-weight help; its button opens CalibrationWeight and
        // closes the help screen.
        val a = start(HelpWeight::class, Intent().putExtra("callingNr", 0))
        a.byText(a.getString(R.string.helpWeight))
        a.click("Calibration weight")
        assertEquals(CalibrationWeight::class.java.name, a.started()!!.component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun helpForChargingClosesOnOk() {
        // callingNr 1 selects the charging help; Ok only closes it and starts nothing.
        val a = start(HelpWeight::class, Intent().putExtra("callingNr", 1))
        a.byText(a.getString(R.string.chargingExplanation))
        a.click("Ok")
        assertNull(a.started())
        assertTrue(a.isFinishing)
    }

    // ---------------- Info ----------------

    private fun readyPlayer(a: Activity): WebView {
        // Sends a connectivity change, then the player's JavaScript callbacks in their order,
        // IFrame API ready before player ready, idling after each so whatever they post runs.
        a.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle()
        val web = a.find { it is WebView } as WebView
        val bridge = shadowOf(web).getJavascriptInterface("YouTubePlayerBridge") as YouTubePlayerBridge
        bridge.sendYouTubeIFrameAPIReady()
        idle()
        bridge.sendReady()
        idle()
        return web
    }

    @Test
    fun infoPlaysVideoAndFullScreenHidesTheRest() {
        // CALLED_FIRST_TIME opens Info as the first-start screen, and opening it stores heraPare
        // as false.
        val a = start(Info::class, Intent().putExtra("CALLED_FIRST_TIME", true))
        assertFalse(app.getSharedPreferences(null as String?, 0).getBoolean("heraPare", true))
        // The views full screen must hide: the title bar holding the Instructions title, both
        // texts and the start button.
        val others = listOf(a.byText("Instructions").parent as View, a.byText(a.getString(R.string.INFO_TEXT1)),
            a.byText(a.getString(R.string.INFO_TEXT2)), a.byText("Let's start"))
        val web = readyPlayer(a)
        // Once ready while resumed, the player loads the video id from the ytube string, starting
        // at 0.0 seconds.
        assertEquals("javascript:loadVideo('${a.getString(R.string.ytube)}', 0.0)", shadowOf(web).lastLoadedUrl)

        a.findViewById<YouTubePlayerView>(R.id.youtube_player_view)!!.enterFullScreen()
        others.forEach { assertEquals(View.GONE, it.visibility) }
        // Back first leaves full screen and shows the views again instead of closing Info.
        @Suppress("DEPRECATION") a.onBackPressed()
        others.forEach { assertEquals(View.VISIBLE, it.visibility) }
        assertFalse(a.isFinishing)
        a.click("Let's start")
        assertTrue(a.isFinishing)
    }

    @Test
    fun infoDoesNotLoadVideoWhilePaused() {
        val controller = Robolectric.buildActivity(Info::class.java).setup()
        // Paused before the player reports ready, so no loadVideo call is made; lastLoadedUrl can
        // be null, hence orEmpty.
        controller.pause()
        val web = readyPlayer(controller.get())
        assertFalse(shadowOf(web).lastLoadedUrl.orEmpty().contains("loadVideo"))
    }

    // ---------------- InfoGeneral ----------------

    private fun InfoGeneral.text() = find { it is TextView && it.text.startsWith("Copyright") } as TextView

    @Test
    fun infoGeneralLinksOpenTheirPages() {
        registerViewer("https")
        val a = start(InfoGeneral::class)
        // With the ad-personalization setting untouched, the text has no Personalized Ads link.
        assertFalse(a.text().text.contains("Personalized Ads"))
        a.text().clickSpan("Privacy Policy")
        assertEquals(a.getString(R.string.PrivacyPolicy), a.started()!!.dataString)
        a.text().clickSpan("Terms and Conditions")
        assertEquals(a.getString(R.string.Terms), a.started()!!.dataString)

        // Setting 2 adds the Personalized Ads link, which opens the PrivacyPolicy screen.
        prefs.adPersonalization().set(2)
        val b = start(InfoGeneral::class)
        b.text().clickSpan("Personalized Ads")
        assertEquals(PrivacyPolicy::class.java.name, b.started()!!.component!!.className)
    }

    @Test
    fun rateStoresRatedAndFallsBackToWebPage() {
        registerViewer("https")
        // With checkActivities on, starting an intent that nothing can handle throws, so with only
        // https registered Rate falls back to the Play Store web page.
        shadowOf(app).checkActivities(true)
        val a = start(InfoGeneral::class)
        a.click("\u2B50 Rate \u2B50")
        // Rate also stores rated as true.
        assertTrue(prefs.rated().get())
        assertEquals("https://play.google.com/store/apps/details?id=${a.packageName}", a.started()!!.dataString)

        // With a market handler present as well, Rate now opens the market URI.
        registerViewer("market")
        // Moves the clock on a second before the same button is clicked again, as reset does
        // before each test.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        a.click("\u2B50 Rate \u2B50")
        assertEquals("market://details?id=${a.packageName}", a.started()!!.dataString)
    }

    @Test
    fun shareOpensChooser() {
        val a = start(InfoGeneral::class)
        a.click("Share")
        // Share starts a chooser wrapping an ACTION_SEND whose text ends with this app's store id.
        val chooser = a.started()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("id=${a.packageName}"))
    }

    // ---------------- PrivacyPolicy ----------------

    @Test
    fun privacyAnswersStoreSettingAndConsent() {
        // YES stores 1 and personalized consent, NO stores 2 and non-personalized consent; both
        // answers close the screen.
        for ((label, stored, status) in listOf(
            Triple("YES, I AGREE", 1, ConsentStatus.PERSONALIZED),
            Triple("NO, THANK YOU", 2, ConsentStatus.NON_PERSONALIZED)
        )) {
            val a = start(PrivacyPolicy::class)
            a.click(label)
            assertEquals(stored, prefs.adPersonalization().get())
            assertEquals(status, ConsentInformation.getInstance(app).consentStatus)
            assertTrue(a.isFinishing)
        }
    }

    @Test
    fun privacyResetAsksThenClearsAndLinksOpen() {
        registerViewer("https")
        // Start from an agreed state so the reset has something to clear.
        prefs.adPersonalization().set(1)
        ConsentInformation.getInstance(app).consentStatus = ConsentStatus.PERSONALIZED
        val a = start(PrivacyPolicy::class)
        val text = a.find { it is TextView && it.text.startsWith("You can Reset") } as TextView
        // The Reset link asks first; confirming stores 0 and sets consent back to UNKNOWN.
        text.clickSpan("Reset")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick().also { idle() }
        assertEquals(0, prefs.adPersonalization().get())
        assertEquals(ConsentStatus.UNKNOWN, ConsentInformation.getInstance(app).consentStatus)

        // The same text links to the privacy policy resource, and the Dear user text links to
        // AdMob's help pages.
        text.clickSpan("Learn how your data is used")
        assertEquals(a.getString(R.string.PrivacyPolicy), a.started()!!.dataString)
        (a.find { it is TextView && it.text.startsWith("Dear user") } as TextView).clickSpan("Google AdMob")
        assertTrue(a.started()!!.dataString!!.startsWith("https://support.google.com/admob/"))
    }
}
