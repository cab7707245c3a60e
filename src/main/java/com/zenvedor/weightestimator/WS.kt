/*
 * Runs a libGDX scale screen inside an Android activity. WS sets up the window, the first-run Info
 * launch and the double-back exit, then hands all drawing and input to the inner WeightScreen.
 * WeightScreen is a state machine driven by frames: its current step lives in the companion's
 * static phase and subPhase fields, and each render call samples the accelerometer into
 * WeightEstimator, may poll the battery, then draws and advances the current phase. touchDown only
 * records taps in hasPendingTouch or starts other activities, and renderFrame consumes those taps
 * on a later frame. loadAssets must run before any drawing; create, a screen size change and the
 * calibrated flag all call it, and each call disposes the previous resources and restarts at phase
 * 0.
 */
package com.zenvedor.weightestimator

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Bundle
import android.os.SystemClock
import android.widget.Toast
import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.InputProcessor
import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.assets.loaders.TextureLoader
import com.badlogic.gdx.backends.android.AndroidApplication
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import me.drakeet.support.toast.ToastCompat
import java.text.DecimalFormat
import kotlin.math.abs

/**
 * Activity hosting the libGDX scale; it owns the Android-side pieces (window brightness, the Info
 * launch, the exit toast) while WeightScreen owns rendering, layout and touch handling.
 */
class WS : AndroidApplication() {

    /**
     * Uptime in milliseconds of the latest back press. It starts at 0, so on a device that has
     * been up longer than two seconds the first press only shows the toast.
     */
    private var lastBackPressTime: Long = 0
    private lateinit var exitToast: ToastCompat
    /**
     * Exit needs two presses less than 2000 ms apart: a press at uptime 10000 shows the toast, and
     * a second at 11500 gives 1500 < 2000, so it cancels the toast and lets super finish the
     * activity.
     */
    override fun onBackPressed() {
        if (SystemClock.uptimeMillis() - lastBackPressTime < 2000) {
            exitToast.cancel()
            super.onBackPressed()
        } else {
            exitToast.show()
        }
        // Stored after either branch, so each press opens a new two-second window measured from
        // itself; a press at 14000 after one at 11500 exits again, since 2500 is not checked
        // against earlier presses.
        lastBackPressTime = SystemClock.uptimeMillis()
    }

    private lateinit var context: Context
    private lateinit var appState: AppPreferences

    /**
     * onCreate configures the window and libGDX backend, starts WeightScreen, may push the Info
     * activity on top, and builds the toast that onBackPressed needs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The accelerometer must be on because WeightScreen passes its Y axis to the estimator
        // every frame; the wakelock keeps the screen on while the scale waits through its timed
        // phases.
        val cfg = AndroidApplicationConfiguration()
        cfg.useAccelerometer = true
        cfg.useWakelock = true

        // context is read later by WeightScreen for battery polls, the estimator and activity
        // launches, so it is assigned before initialize hands WeightScreen to the backend.
        context = this
        appState = AppPreferences.getInstance(this)

        initialize(WeightScreen(), cfg)

        // Window attributes are copied, changed and assigned back, because editing the copy alone
        // does not update the window; brightness stays at 0.7 while this activity is shown.
        val layoutParams = window.attributes
        layoutParams.screenBrightness = 0.7f
        window.attributes = layoutParams

        // The flag defaults to true, so when it is absent the Info activity is started with
        // CALLED_FIRST_TIME set; this file only reads the flag.
        val prefs = getSharedPreferences(null as String?, Context.MODE_PRIVATE)
        if (prefs.getBoolean("heraPare", true)) {
            val info = Intent(this, Info::class.java).apply {
                putExtra("CALLED_FIRST_TIME", true)
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            startActivity(info)
        }

        // Built with the application context; onBackPressed shows or cancels this one instance
        // rather than creating a toast per press.
        exitToast = ToastCompat.makeText(applicationContext, "Press back again to exit", Toast.LENGTH_SHORT)
    }

    /**
     * Frame-driven screen: render calls renderFrame once per frame, renderFrame switches on the
     * shared phase, and touchDown turns taps into hasPendingTouch or activity launches.
     */
    inner class WeightScreen : ApplicationAdapter(), InputProcessor {

        /**
         * isCharging holds the result of the latest battery poll; isUnplugged becomes true once
         * the "Keep charging anyway" button is tapped and from then on stops all polls.
         */
        private var isCharging = false
        private var isUnplugged = false
        private var lastBatteryCheck: Long = 0

        /**
         * Polls at most once per 1500 ms: with lastBatteryCheck at 4000, a call at 5000 returns at
         * once (1000 <= 1500), while one at 5600 polls. Charging forces STATE_CHARGING from any
         * phase, even mid-calibration; losing the charge resets to phase 0 only if the screen is
         * still in STATE_CHARGING.
         */
        private fun checkBattery(now: Long) {
            if (now - lastBatteryCheck <= 1500) return
            try {
                // A null receiver returns the sticky ACTION_BATTERY_CHANGED intent without
                // registering anything, so nothing has to be unregistered; when the result is null
                // the phase is left as it is.
                val batteryIntent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                batteryIntent?.let { intent ->
                    val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                    // BATTERY_STATUS_FULL counts as charging as well, so a full battery on the
                    // cable still shows the warning.
                    isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                                 status == BatteryManager.BATTERY_STATUS_FULL
                    if (isCharging) {
                        setPhase(STATE_CHARGING)
                    } else if (getPhase() == STATE_CHARGING) {
                        // Exit charging state when unplugged
                        setPhase(0)
                    }
                }
            } catch (e: Exception) {
                // If battery check fails, assume not charging
                if (getPhase() == STATE_CHARGING) {
                    // Phase 0 is STATE_INFO_HELP, so leaving the charging warning restarts the
                    // whole flow, with the intro phases skipped for returning users.
                    setPhase(0)
                }
            }
            // Stamped after success and failure alike, so a throwing poll is retried no sooner
            // than the next 1500 ms window.
            lastBatteryCheck = now
        }

        private lateinit var shapeRenderer: ShapeRenderer
        /**
         * The two gradient colours painted behind everything in render; topColor lands on the
         * lower corners and bottomColor on the upper ones.
         */
        private val topColor = Color.valueOf("#dedee7ff")
        private val bottomColor = Color.valueOf("#f2f2f5ff")

        private lateinit var batch: SpriteBatch
        private lateinit var weightText: FontLabel
        private lateinit var newWeightText: FontLabel
        private lateinit var instructionText: FontLabel
        private lateinit var notFlatText: FontLabel
        private lateinit var buildPaperAnim: AnimatedText
        private lateinit var alignAnim: AnimatedText
        private lateinit var putBottleAnim: AnimatedText

        /**
         * Shared 0..1 factor for fades and scale-ins; phases step it by 0.05 or 0.02 per frame and
         * hand it on to each other, so a phase's starting value depends on the phase before it.
         */
        private lateinit var loadingBar: HealthBar
        private var progress = 0f

        /**
         * useBuildPaper and savedLevel are copied from preferences in loadAssets; savedLevel above
         * 0 makes the unit choice and the items screen skip ahead, and useBuildPaper decides
         * whether the build tutorial and its fade run.
         */
        private var useBuildPaper = false
        private var savedLevel = 0
        private lateinit var arrowIndicator: ArrowAnimator

        // Texture Sprite & HitTest sprite
        private lateinit var circleSprite: Sprite
        private lateinit var arrowSprite: Sprite
        private lateinit var warningSprite: Sprite

        private lateinit var calib: HitTestSprite
        private lateinit var info: HitTestSprite

        /**
         * screenWidth is the real width; screenHeight is the layout height, which loadAssets may
         * shrink on tall screens, while lastHeight keeps the real height for the viewport and for
         * the size-change check.
         */
        private var screenWidth = 0
        private var screenHeight = 0f

        private lateinit var scale: WeightEstimator

        /**
         * needsRedraw is true only on the first frame of a phase, where phases set their texts
         * once; loadAssets sets lastPhase to -1 so phase 0 also gets that first frame.
         */
        private var needsRedraw = true
        private var lastHeight = 0
        private var lastPhase = 0

        private lateinit var assetManager: AssetManager

        /**
         * Draws the circle over the background button, or without it when withBackground is false,
         * as in the phases that show the warning icons.
         */
        private fun drawPhaseBackground(withBackground: Boolean) {
            if (withBackground) background.draw(batch)
            circleSprite.draw(batch)
        }

        /**
         * This returns at once unless a loadAssets run has completed since the last dispose, so it
         * can be called repeatedly. buildPaperAnim is disposed whenever one was created, even if
         * useBuildPaper was turned off on its screen.
         */
        private fun disposeAssets() {
            if (!assetsLoaded) return
            assetManager.dispose()
            batch.dispose()
            loadingBar.dispose()
            weightText.dispose()
            instructionText.dispose()
            notFlatText.dispose()
            newWeightText.dispose()
            if (::buildPaperAnim.isInitialized) buildPaperAnim.dispose()
            alignAnim.dispose()
            putBottleAnim.dispose()
            assetsLoaded = false
        }

        /**
         * Draws the measuring layout: background button, the calib button that touchDown turns
         * into a Settings launch, and the circle.
         */
        private fun drawCircleOverlay() {
            background.draw(batch)
            calib.draw(batch)
            circleSprite.draw(batch)
        }

        /**
         * The limits are the same mass in each unit: 0.500 kg × 2.20462 ≈ 1.102 lb and ≈ 17.64 oz;
         * the minimum 0.010 kg is ≈ 0.022 lb and ≈ 0.352 oz. Any unit other than 1 or 2 gets the
         * ounce text.
         */
        private fun getMaxText(): String = when (unit) {
            1 -> " 0.500 Kg"
            2 -> " 1.102 lb"
            else -> " 17.64 Oz"
        }

        private fun getMinText(): String = when (unit) {
            1 -> " 0.010 Kg"
            2 -> " 0.022 lb"
            else -> " 0.352 Oz"
        }

        private fun getUnitSuffix(): String = when (unit) {
            1 -> " Kg"
            2 -> " lb"
            else -> " Oz"
        }

        /**
         * Draws and advances one frame of the current phase inside the batch opened by render.
         * Phase changes made here take effect on the next frame, where needsRedraw is then true
         * for the new phase.
         */
        private fun renderFrame() {
            // Sampled every frame whatever the phase, with the Y-axis reading subtracted from 1,
            // so the estimator already holds recent samples when the measuring phases begin.
            scale.onSample((1f - Gdx.input.accelerometerY).toDouble())

            // For example, if the previous frame ran phase 7 and a tap moved it to 8, this frame
            // sees 8 != 7, sets needsRedraw, and stores 8 so the next frame is not a first frame.
            needsRedraw = getPhase() != lastPhase
            lastPhase = getPhase()

            // Battery checks stop once the user chose to keep charging
            if (!isUnplugged) {
                val nowMs = SystemClock.uptimeMillis()
                checkBattery(nowMs)
            }

            when (getPhase()) {
                // Vibration screen: shows the instructions and an "Ok" label on the background
                // button; a tap anywhere on that button returns to phase 0.
                STATE_VIBRATION -> {
                    if (needsRedraw) {
                        instructionText.setText("Excessive vibrations are being detected. To\ncontinue, put the device on a stable and\nhard surface with no vibrations.\nWhen ready, press \"Ok\" to start over.")
                        instructionText.setRate(0.00025f)
                        instructionText.setPosition(screenWidth * 0.5f, screenHeight * 0.5f)
                        weightText.setText("Ok")
                        weightText.setRate(0.0006f)
                    }
                    background.draw(batch)
                    instructionText.draw(batch)
                    weightText.draw(batch)
                    // Phase 0 is STATE_INFO_HELP; the flag is cleared here so the same tap cannot
                    // also count in the phase that follows.
                    if (hasPendingTouch) { setPhase(0); hasPendingTouch = false }
                }
                // Not-flat screen: centres the message lower on the screen and plays the align
                // animation with 7 frames; no tap is handled in this state.
                STATE_NOT_FLAT -> {
                    if (needsRedraw) {
                        notFlatText.setText("Your device is not on a flat surface.\nPlease position your device on a\nflat surface to start over.")
                        notFlatText.center()
                        notFlatText.setRate(0.0003f)
                        notFlatText.setPosition(screenWidth * 0.5f, screenHeight * 0.23f)
                        alignAnim.load()
                        alignAnim.setFrameCount(7)
                    }
                    notFlatText.draw(batch)
                    alignAnim.draw(batch, 1f)
                }
                // Items screen, shown only the first time; it is skipped when a level is saved or
                // a non-default bottle weight is set.
                STATE_INFO_HELP -> {
                    if (savedLevel > 0 || isCustomBottle) {
                        setPhase(getPhase() + 1)
                    } else {
                        if (needsRedraw) {
                            // Alphas are reset to 1 here because the fade phases lower them, and a
                            // restart from a later phase would otherwise leave these sprites
                            // faded.
                            background.setAlpha(1f)
                            info.setAlpha(1f)
                            calib.setAlpha(1f)
                            pauseButton.setAlpha(1f)
                            playButton.setAlpha(1f)
                            noInstSprite.setAlpha(1f)
                            noKgSprite.setAlpha(1f)
                            noLbButton.setAlpha(1f)
                            noOunceButton.setAlpha(1f)
                            instructionText.setText("Before proceeding, you need to get these items.\nA step-by-step tutorial will explain you how\nto use them. Press \"Next\" when ready.")
                            instructionText.center()
                            instructionText.setRate(0.00023f)
                            instructionText.setPosition(screenWidth * 0.5f, screenHeight * 0.85f)
                            weightText.setText("Next")
                            weightText.setRate(0.00045f)
                        }
                        info.draw(batch)
                        background.draw(batch)
                        neededSprite.draw(batch)
                        instructionText.draw(batch)
                        weightText.draw(batch)
                        if (hasPendingTouch) {
                            // progress is set to 1 so a later STATE_BUILD_FADE starts from fully
                            // visible.
                            progress = 1f
                            setPhase(getPhase() + 1)
                            hasPendingTouch = false
                        }
                    }
                }
                // Unit screen: skipped once a level is saved; touchDown changes unit when one of
                // the three check boxes is tapped, and this branch draws the matching yes mark.
                STATE_CHOOSE_UNIT -> {
                    if (savedLevel > 0) {
                        setPhase(getPhase() + 1)
                    } else {
                        if (needsRedraw) {
                            instructionText.setText("Choose your preferred unit\nand then press \"Next\".")
                            instructionText.setRate(0.00033f)
                            notFlatText.setText("Kilogram (Kg)\n\nPound (lb)\n\nOunce (Oz)")
                            notFlatText.center()
                            notFlatText.setRate(0.00035f)
                            notFlatText.setPosition(screenWidth * 0.5f, screenHeight * 0.5f)
                            weightText.setText("Next")
                        }
                        background.draw(batch)
                        weightText.draw(batch)
                        instructionText.draw(batch)
                        notFlatText.drawOutline(batch)
                        noOunceButton.draw(batch)

                        // Unit 1 draws the yes mark in the Kg row and no marks in the other two
                        // rows; the no mark drawn just above already covers the ounce row. With
                        // unit 0 only that ounce no mark is shown.
                        when (unit) {
                            1 -> { yesKgSprite.draw(batch); noLbButton.draw(batch) }
                            2 -> { noKgSprite.draw(batch); yesLbSprite.draw(batch); noOunceButton.draw(batch) }
                            3 -> { noKgSprite.draw(batch); noLbButton.draw(batch); yesOunceSprite.draw(batch) }
                        }

                        if (hasPendingTouch) {
                            progress = 1f
                            setPhase(getPhase() + 1)
                            hasPendingTouch = false
                            // The chosen unit is saved only when leaving with "Next"; touchDown
                            // has already saved it on each check-box tap.
                            appState.measureUnit().set(unit)
                        }
                    }
                }
                // Calibration start: loads the align and bottle animations, resets every alpha to
                // 1 and sets readyToMeasure; this branch leaves the phase unchanged and draws
                // nothing but the gradient.
                STATE_CALIB_START -> {
                    if (needsRedraw) {
                        alignAnim.load()
                        alignAnim.setFrameCount(12)
                        putBottleAnim.load()
                        instructionText.center()
                        instructionText.setRate(0.00025f)
                        instructionText.setPosition(screenWidth * 0.5f, screenHeight * 0.85f)

                        background.setAlpha(1f)
                        calib.setAlpha(1f)
                        pauseButton.setAlpha(1f)
                        playButton.setAlpha(1f)
                        noInstSprite.setAlpha(1f)
                        noKgSprite.setAlpha(1f)
                        noLbButton.setAlpha(1f)
                        noOunceButton.setAlpha(1f)

                        setReadyToMeasure(true)
                    }
                }
                // Shows "Starting" on the background button; renderFrame does not change the phase
                // here.
                STATE_STARTING -> {
                    if (needsRedraw) {
                        weightText.setText("Starting")
                        weightText.setRate(0.00045f)
                    }
                    background.draw(batch)
                    weightText.draw(batch)
                }
                // Build tutorial: runs only when useBuildPaper is set, with play and pause
                // buttons, a progress bar bound to the animation and, for returning users, a "Do
                // not show this again" check box.
                STATE_BUILD_PAPER -> {
                    if (!useBuildPaper) {
                        setPhase(getPhase() + 1)
                    } else {
                        if (needsRedraw) {
                            weightText.setText("Next")
                            weightText.setRate(0.00045f)
                            instructionText.setText("Follow these simple instructions to build\n the weight scale. When ready press \"Next\".")
                            buildPaperAnim.load()
                        }
                        background.draw(batch)
                        info.draw(batch)
                        buildPaperAnim.draw(batch, 1f)

                        // The check box appears only when a level is saved; it shows the no mark
                        // while the build-paper preference is true and the yes mark once touchDown
                        // has turned it off.
                        if (savedLevel > 0) {
                            if (needsRedraw) {
                                notFlatText.setText("Do not show this again")
                                notFlatText.center()
                                notFlatText.setRate(0.00027f)
                                notFlatText.setPosition(screenWidth * 0.5f, screenHeight * 0.33f)
                            }
                            notFlatText.draw(batch)
                            if (appState.buildPaperPref().get()) noInstSprite.draw(batch)
                            else yesInstSprite.draw(batch)
                        }

                        weightText.draw(batch)
                        instructionText.draw(batch)

                        if (buildPaperAnim.playing) pauseButton.draw(batch)
                        else playButton.draw(batch)

                        // The bar is drawn from the animation's own progress, not from the shared
                        // progress field.
                        loadingBar.draw(batch, buildPaperAnim.progress)

                        if (hasPendingTouch) {
                            progress = 1f
                            // useBuildPaper is re-read at "Next", so unticking the tutorial here
                            // also skips STATE_BUILD_FADE at once, and a later loadAssets will not
                            // create the animation at all.
                            useBuildPaper = appState.buildPaperPref().get()
                            setPhase(getPhase() + 1)
                            hasPendingTouch = false
                        }
                    }
                }
                // Fades the tutorial out: progress starts at 1 and drops 0.05 per frame, so after
                // about twenty frames it reaches 0, the animation is disposed and the phase
                // advances with progress clamped to 0.
                STATE_BUILD_FADE -> {
                    if (!useBuildPaper) {
                        setPhase(getPhase() + 1)
                    } else {
                        progress -= 0.05f
                        weightText.setAlpha(progress)
                        instructionText.setAlpha(progress)
                        info.setAlpha(progress)
                        background.drawScaled(batch, progress)
                        weightText.draw(batch)
                        instructionText.draw(batch)
                        info.draw(batch)
                        if (buildPaperAnim.playing) pauseButton.drawScaled(batch, progress)
                        else playButton.drawScaled(batch, progress)
                        if (progress <= 0) {
                            progress = 0f
                            buildPaperAnim.dispose()
                            setPhase(getPhase() + 1)
                        } else {
                            buildPaperAnim.draw(batch, progress)
                        }
                    }
                }
                // Fades the "put your device" screen in by 0.05 per frame. After the fade progress
                // starts near 0 and needs about twenty frames; when the fade was skipped it is
                // still 1 from the tap, so 1.05 is clamped and the phase advances on the first
                // frame.
                STATE_NEXT_ONE -> {
                    if (needsRedraw) {
                        weightText.setText("Next")
                        weightText.setRate(0.00045f)
                        instructionText.setText(if (useBuildPaper) "Now put your device over the just prepared\npaper bundle and then press \"Next\"." else "Put your device over the paper bundle\nand then press \"Next\".")
                        instructionText.setRate(0.00025f)

                        alignAnim.load()
                        alignAnim.setFrameCount(12)
                    }
                    progress += 0.05f
                    if (progress >= 1f) {
                        progress = 1f
                        setPhase(getPhase() + 1)
                    }
                    weightText.setAlpha(progress)
                    instructionText.setAlpha(progress)
                    info.setAlpha(progress)
                    background.drawScaled(batch, progress)
                    weightText.draw(batch)
                    instructionText.draw(batch)
                    info.draw(batch)
                    alignAnim.draw(batch, progress)
                }
                // Waits for "Next" on the background button; the info button here opens Info
                // instead, through touchDown.
                STATE_INFO_NEXT -> {
                    background.draw(batch)
                    weightText.draw(batch)
                    instructionText.draw(batch)
                    info.draw(batch)
                    alignAnim.draw(batch, 1f)
                    if (hasPendingTouch) {
                        progress = 0f
                        setPhase(getPhase() + 1)
                        hasPendingTouch = false
                        // The level counter stops at 5, so repeated runs never push it past that.
                        if (appState.levelPref().get() < 5) {
                            appState.levelPref().set(appState.levelPref().get() + 1)
                        }
                        // On a first run the items image is no longer needed, so its texture is
                        // released here; later runs never load it.
                        if (savedLevel == 0) {
                            if (::neededSprite.isInitialized) {
                                neededSprite.texture.dispose()
                            }
                        }
                        // Refreshing savedLevel makes a restart to phase 0 skip the intro phases
                        // without calling loadAssets.
                        savedLevel = appState.levelPref().get()
                    }
                }
                // Scales the background button in by 0.05 per frame; once progress passes 1 it
                // resets to 0, draws at full size and starts the stabilizing timer.
                STATE_PROGRESS -> {
                    progress += 0.05f
                    if (progress <= 1f) {
                        background.drawScaled(batch, progress)
                    } else {
                        progress = 0f
                        background.draw(batch)
                        // phaseStartTime is the baseline for the 25-second limit checked in
                        // STATE_STABILIZING.
                        phaseStartTime = SystemClock.uptimeMillis()
                        setPhase(getPhase() + 1)
                    }
                }
                // If stabilizing started at uptime 100000, any frame after 125000 switches to
                // STATE_VIBRATION; before that the "do not touch" screen is drawn.
                STATE_STABILIZING -> {
                    if (SystemClock.uptimeMillis() > phaseStartTime + 25000) {
                        setPhase(STATE_VIBRATION)
                    } else {
                        if (needsRedraw) {
                            weightText.setText("Stabilizing")
                            weightText.setRate(0.00033f)
                            instructionText.setText("Please do NOT touch the\nscreen nor the holding desk!")
                            instructionText.reset()
                            instructionText.setRate(0.00035f)
                            instructionText.setPosition(screenWidth * 0.5f, screenHeight * 0.4f)
                        }
                        background.draw(batch)
                        noTouchSprite.draw(batch)
                        instructionText.draw(batch)
                        weightText.draw(batch)
                    }
                }
                // First bottle placement: shows where to put the bottle, two warning icons, the
                // growing arrow and the bottle animation played forward.
                STATE_CALIBRATE -> {
                    if (needsRedraw) {
                        instructionText.setText("We are ready to calibrate. To do so,\ngently put " + getBottleLabel() + " at the circles CENTER")
                        instructionText.center()
                        instructionText.setRate(0.00024f)
                        instructionText.setPosition(screenWidth * 0.5f, screenHeight * 0.4f)
                        notFlatText.setText("Any shift from circles center will\ngenerate measurement errors!")
                        notFlatText.setWrapped()
                        notFlatText.setRate(0.000235f)
                        notFlatText.setPosition(screenWidth * 0.5f, screenHeight * 0.33f)
                        putBottleAnim.setPlayForward(true)
                    }
                    drawPhaseBackground(false)
                    // One warning sprite is moved and drawn twice; on a 1080 × 2000 layout it
                    // lands at x = 540 − 490 = 50 and x = 540 + 370 = 910, both at y = 604.
                    warningSprite.setPosition(screenWidth * 0.5f - 0.245f * screenHeight, screenHeight * 0.302f)
                    warningSprite.draw(batch)
                    warningSprite.setPosition(screenWidth * 0.5f + 0.185f * screenHeight, screenHeight * 0.302f)
                    warningSprite.draw(batch)
                    // With a custom bottle weight an extra "Put" label shows the weight text from
                    // getBottleLabel.
                    if (isCustomBottle) {
                        if (needsRedraw) {
                            newWeightText.setText("Put\n" + getBottleLabel())
                            newWeightText.setRate(0.00035f)
                            newWeightText.setAlpha(1f)
                            newWeightText.reset()
                        }
                        newWeightText.draw(batch)
                    }
                    instructionText.draw(batch)
                    notFlatText.draw(batch)
                    arrowIndicator.drawGrowing(batch)
                    putBottleAnim.draw(batch, 1f)
                }
                // Waits while the wing animation runs; updateAlettaAnim advances the phase itself
                // when its sub-phases finish.
                STATE_STABILIZING_CALIB -> {
                    if (needsRedraw) {
                        weightText.setText(". . .")
                        weightText.setRate(0.0004f)
                        instructionText.setText("Stabilizing... Do not touch\nthe screen nor the holding desk!")
                        instructionText.setWrapped()
                    }
                    drawPhaseBackground(true)
                    instructionText.setWrapped()
                    instructionText.draw(batch)
                    weightText.draw(batch)
                    updateAlettaAnim()
                }
                // Asks for the bottle to be removed: the arrow shrinks and the bottle animation
                // plays backwards.
                STATE_REMOVE_BOTTLE -> {
                    if (needsRedraw) {
                        instructionText.setText("Please remove the bottle")
                        instructionText.center()
                        instructionText.setRate(0.0003f)
                        putBottleAnim.setPlayForward(false)
                    }
                    drawPhaseBackground(false)
                    instructionText.draw(batch)
                    arrowIndicator.drawShrinking(batch)
                    putBottleAnim.draw(batch, 1f)
                }
                // Second stabilizing wait; it reuses weightText from the previous wait and leaves
                // the phase change to updateAlettaAnim.
                STATE_STABILIZING_TWO -> {
                    if (needsRedraw) {
                        instructionText.setText("Stabilizing... Do not touch\nthe screen nor the holding desk!")
                        instructionText.setWrapped()
                    }
                    drawPhaseBackground(true)
                    instructionText.draw(batch)
                    weightText.draw(batch)
                    updateAlettaAnim()
                }
                // Second and last placement, laid out like STATE_CALIBRATE but with the
                // instruction placed a little higher.
                STATE_LAST_PUT -> {
                    if (needsRedraw) {
                        newWeightText.setText("Put\n" + getBottleLabel())
                        instructionText.setText("One last time, put " + getBottleLabel() + " at\ncircles CENTER")
                        instructionText.center()
                        instructionText.setRate(0.00025f)
                        instructionText.setPosition(screenWidth * 0.5f, screenHeight * 0.415f)
                        notFlatText.setText("Any shift from circles center will\ngenerate measurement errors!")
                        notFlatText.setWrapped()
                        notFlatText.setRate(0.00025f)
                        notFlatText.setPosition(screenWidth * 0.5f, screenHeight * 0.33f)
                        putBottleAnim.setPlayForward(true)
                    }
                    drawPhaseBackground(false)
                    warningSprite.setPosition(screenWidth * 0.5f - 0.245f * screenHeight, screenHeight * 0.302f)
                    warningSprite.draw(batch)
                    warningSprite.setPosition(screenWidth * 0.5f + 0.185f * screenHeight, screenHeight * 0.302f)
                    warningSprite.draw(batch)
                    if (isCustomBottle) newWeightText.draw(batch)
                    instructionText.draw(batch)
                    notFlatText.draw(batch)
                    arrowIndicator.drawGrowing(batch)
                    putBottleAnim.draw(batch, 1f)
                }
                // Third stabilizing wait; updateAlettaAnim moves it on when the wing animation
                // ends.
                STATE_STABILIZE_WAIT -> {
                    if (needsRedraw) {
                        instructionText.setText("Stabilizing... Do not touch\nthe screen nor the holding desk!")
                        instructionText.setWrapped()
                        weightText.setText(". . .")
                    }
                    drawPhaseBackground(true)
                    instructionText.draw(batch)
                    weightText.draw(batch)
                    updateAlettaAnim()
                }
                // Second removal, identical to STATE_REMOVE_BOTTLE.
                STATE_REMOVE_BOTTLE_TWO -> {
                    if (needsRedraw) {
                        instructionText.setText("Please remove the bottle")
                        instructionText.center()
                        instructionText.setRate(0.0003f)
                        putBottleAnim.setPlayForward(false)
                    }
                    drawPhaseBackground(false)
                    instructionText.draw(batch)
                    arrowIndicator.drawShrinking(batch)
                    putBottleAnim.draw(batch, 1f)
                }
                // Fourth stabilizing wait; the end of the wing animation moves it to
                // STATE_CALIBRATED.
                STATE_STABILIZE_THREE -> {
                    if (needsRedraw) {
                        instructionText.setText("Stabilizing... Do not touch\nthe screen nor the holding desk!")
                        instructionText.setWrapped()
                        weightText.setText(". . .")
                    }
                    drawPhaseBackground(true)
                    instructionText.draw(batch)
                    weightText.draw(batch)
                    updateAlettaAnim()
                }
                // Fades the all-set image in by 0.02 per frame, so about fifty frames; the message
                // alpha follows progress, so on the last frame it is drawn with progress already
                // reset to 0.
                STATE_CALIBRATED -> {
                    if (needsRedraw) {
                        instructionText.setText("Successfully calibrated")
                        instructionText.center()
                    }
                    drawPhaseBackground(true)
                    progress += 0.02f
                    if (progress <= 1f) {
                        allsetSprite.setAlpha(progress)
                        allsetSprite.draw(batch)
                    } else {
                        progress = 0f
                        setPhase(getPhase() + 1)
                    }
                    instructionText.setAlpha(progress)
                    instructionText.draw(batch)
                }
                // Scales the calib button in over about twenty frames at 0.05 each, then draws it
                // once at full size and advances.
                STATE_PROGRESS_TWO -> {
                    progress += 0.05f
                    if (progress <= 1f) {
                        drawCalibration(progress)
                    } else {
                        progress = 0f
                        drawCalibration(1f)
                        setPhase(getPhase() + 1)
                    }
                }
                // Waits with the measuring layout and a stabilizing message; the calib button
                // already opens Settings here.
                STATE_NON_EQUILIBRIUM -> {
                    if (needsRedraw) {
                        println("Non Equiliber")
                        weightText.setText(". . .")
                        weightText.setRate(0.0004f)
                        instructionText.setText("Stabilizing... Do not touch\nthe screen nor the holding desk!")
                        instructionText.setWrapped()
                    }
                    drawCircleOverlay()
                    instructionText.draw(batch)
                    weightText.draw(batch)
                }
                // Measuring screen. On its first frame it stamps lastEquilibriumTime and asks for
                // a fresh frozen label; firstFrame sets the prompt texts once per entry.
                STATE_EQUILIBRIUM -> {
                    if (needsRedraw) {
                        lastEquilibriumTime = SystemClock.uptimeMillis()
                        needsLabelUpdate = true
                        firstFrame = true
                    }
                    drawCircleOverlay()
                    // Once the estimator reports settled the weight replaces the prompt; until
                    // then the min and max limits and a zero reading are shown.
                    if (scale.isSettled()) {
                        weightText.drawText(batch, getWeightText())
                    } else {
                        if (firstFrame) {
                            println("Equiliber")
                            instructionText.setText("Put your desired weight\non circles CENTER")
                            instructionText.center()
                            newWeightText.setText("Min: " + getMinText() + "\nMax: " + getMaxText())
                            newWeightText.setRate(0.00025f)
                            newWeightText.setAlpha(0.7f)
                            weightText.setText("0.0" + getUnitSuffix())
                            firstFrame = false
                        }
                        instructionText.draw(batch)
                        newWeightText.drawText(batch, "Min: " + getMinText() + "\nMax: " + getMaxText())
                        weightText.drawText(batch, "0.0" + getUnitSuffix())
                    }
                }
                // Limit screen: shows the message and an "Ok" label; a tap on the background
                // button returns to phase 0.
                STATE_MAX_EXCEEDED -> {
                    if (needsRedraw) {
                        notFlatText.setText("Maximum weight exceeded!\nPlease remove the weight and\npress \"Ok\" to start over.")
                        notFlatText.center()
                        notFlatText.setRate(0.0003f)
                        notFlatText.setPosition(screenWidth * 0.5f, screenHeight * 0.4f)
                        background.setAlpha(1f)
                        weightText.setText("Ok")
                        weightText.setRate(0.0006f)
                    }
                    notFlatText.draw(batch)
                    background.draw(batch)
                    weightText.draw(batch)
                    if (hasPendingTouch) {
                        setPhase(0)
                        hasPendingTouch = false
                    }
                }
                // Charging warning with a help button and a "Keep charging anyway" button on the
                // background sprite.
                STATE_CHARGING -> {
                    if (needsRedraw) {
                        notFlatText.setText("Charging cable can cause measurement\nerrors. We strongly recommend\nunplugging it.")
                        notFlatText.center()
                        notFlatText.setRate(0.00028f)
                        notFlatText.setPosition(screenWidth * 0.5f, screenHeight * 0.4f)
                        background.setAlpha(1f)
                        weightText.setText("Keep charging\nanyway")
                        weightText.setRate(0.00028f)
                        info.draw(batch)
                    }
                    unplugSprite.draw(batch)
                    notFlatText.draw(batch)
                    background.draw(batch)
                    weightText.draw(batch)
                    info.draw(batch)

                    if (hasPendingTouch) {
                        // Setting isUnplugged stops checkBattery for the life of this
                        // WeightScreen, since loadAssets resets isCharging but not this flag.
                        isUnplugged = true
                        setPhase(0)
                        hasPendingTouch = false
                    }
                }
            }
        }

        /**
         * assetsLoaded guards render and disposeAssets against resources that are missing or
         * already released.
         */
        private var assetsLoaded = false
        private var firstFrame = true
        /**
         * True when the stored bottle weight differs from 500.0, which changes the bottle
         * animation, the bottle label and skips the items screen.
         */
        private var isCustomBottle = false
        private lateinit var allsetSprite: Sprite
        private lateinit var noTouchSprite: Sprite
        private lateinit var unplugSprite: Sprite
        private lateinit var neededSprite: Sprite
        private lateinit var yesKgSprite: Sprite
        private lateinit var yesLbSprite: Sprite
        private lateinit var yesOunceSprite: Sprite
        private lateinit var yesInstSprite: Sprite
        private lateinit var alettaSprite: Sprite
        /**
         * df always prints three decimals, so 0.1 becomes "0.100"; df2 prints up to three and
         * drops trailing zeros, so 0.33 stays "0.33".
         */
        private lateinit var df: DecimalFormat
        private lateinit var df2: DecimalFormat

        /**
         * Creates every resource for the current screen size and resets the flow to phase 0.
         * Called from create, from render after a size change and when the calibrated flag is set;
         * it relies on disposeAssets to free the previous set first.
         */
        private fun loadAssets() {
            disposeAssets()
            assetManager = AssetManager()
            batch = SpriteBatch()
            // -1 never matches a phase, so the next frame gets needsRedraw for phase 0.
            lastPhase = -1
            isCharging = false
            screenHeight = Gdx.graphics.getHeight().toFloat()
            lastHeight = Gdx.graphics.getHeight()
            screenWidth = Gdx.graphics.getWidth()
            // Limit the usable height on very tall screens
            if (screenHeight / screenWidth > 2.056f) screenHeight *= (3.056f - screenHeight / screenWidth)
            setPhase(0)
            setSubPhase(0)
            unit = appState.measureUnit().get()
            // Clearing the flag here stops render from calling loadAssets again on the next frame.
            setCalibrated(false)
            isCustomBottle = appState.bottleWeightPref().get() != 500.0
            shapeRenderer = ShapeRenderer()
            useBuildPaper = appState.buildPaperPref().get()
            savedLevel = appState.levelPref().get()

            circleSprite = loadTexture("circle.png")
            allsetSprite = loadTexture("allset.png")
            arrowSprite = loadTexture("arrow.png")

            alettaSprite = loadTexture("aletta.png")
            // The origin is set far from the sprite's centre along x, so setRotation turns it
            // around that point instead of its middle.
            alettaSprite.setOrigin(screenHeight * 0.11064f, alettaSprite.height * 0.5f)

            warningSprite = loadTexture("warning.png")

            // The items image is only needed on a first run, where STATE_INFO_HELP can show it.
            if (savedLevel == 0) neededSprite = loadTexture("needed.jpg")
            unplugSprite = loadTexture("unplug.jpg")
            noTouchSprite = loadTexture("touch.jpg")

            // AssetManager keeps one texture per file name and counts references, so the four
            // check-mark sprites share one loaded texture and get their own positions below.
            yesKgSprite = loadTexture("checkyes.png")
            yesLbSprite = loadTexture("checkyes.png")
            yesOunceSprite = loadTexture("checkyes.png")
            yesInstSprite = loadTexture("checkyes.png")

            yesKgSprite.setPosition(screenWidth * 0.5f - screenHeight * 0.15f, screenHeight * 0.566f)
            yesLbSprite.setPosition(screenWidth * 0.5f - screenHeight * 0.15f, screenHeight * 0.473f)
            yesOunceSprite.setPosition(screenWidth * 0.5f - screenHeight * 0.15f, screenHeight * 0.379f)
            yesInstSprite.setPosition(screenWidth * 0.5f + 0.14f * screenHeight, screenHeight * 0.302f)

            df = DecimalFormat("0.000")
            df2 = DecimalFormat("0.###")

            // Each HitTestSprite gets its centre and size from getRegionBounds, the same array
            // that loadTexture uses for plain sprites.
            calib = HitTestSprite(assetManager, "calib.png", getRegionBounds("calib.png"))
            info = HitTestSprite(assetManager, "info.png", getRegionBounds("info.png"))
            background = HitTestSprite(assetManager, "sfondweight.png", getRegionBounds("sfondweight.png"))

            pauseButton = HitTestSprite(assetManager, "pauseanim.png", getRegionBounds("pauseanim.png"))
            playButton = HitTestSprite(assetManager, "playanim.png", getRegionBounds("playanim.png"))
            noKgSprite = HitTestSprite(assetManager, "checkno.png", getRegionBounds("checkno.png"))
            noKgSprite.setPosition(screenWidth * 0.5f - screenHeight * 0.15f, screenHeight * 0.566f)
            noLbButton = HitTestSprite(assetManager, "checkno.png", getRegionBounds("checkno.png"))
            noLbButton.setPosition(screenWidth * 0.5f - screenHeight * 0.15f, screenHeight * 0.473f)
            noOunceButton = HitTestSprite(assetManager, "checkno.png", getRegionBounds("checkno.png"))
            noOunceButton.setPosition(screenWidth * 0.5f - screenHeight * 0.15f, screenHeight * 0.379f)
            noInstSprite = HitTestSprite(assetManager, "checkno.png", getRegionBounds("checkno.png"))
            noInstSprite.setPosition(screenWidth * 0.5f + 0.14f * screenHeight, screenHeight * 0.302f)

            // One mipmapped font texture is shared by the four labels, which differ only in
            // starting text rate and position.
            val weightFontTexture = Texture(Gdx.files.internal("weight_font.png"), true)

            weightText = FontLabel(weightFontTexture, "weight_font", 0.0004f)
            weightText.setPosition(screenWidth * 0.5f, screenHeight * 0.145f)

            notFlatText = FontLabel(weightFontTexture, "weight_font", 0.0003f)
            notFlatText.setPosition(screenWidth * 0.5f, screenHeight * 0.23f)

            instructionText = FontLabel(weightFontTexture, "weight_font", 0.00025f)
            instructionText.setPosition(screenWidth * 0.5f, screenHeight * 0.85f)

            newWeightText = FontLabel(weightFontTexture, "weight_font", 0.00035f)
            newWeightText.setPosition(screenWidth * 0.5f, screenHeight * 0.72f)
            newWeightText.reset()

            scale = WeightEstimator(context)

            arrowIndicator = ArrowAnimator(arrowSprite, screenWidth.toFloat(), screenHeight)

            // The tutorial animation exists only when useBuildPaper is set, which is why
            // disposeAssets checks isInitialized before disposing it.
            if (useBuildPaper) {
                buildPaperAnim = AnimatedText("animations/buildpaper.atlas", 58, 0.5f)
                buildPaperAnim.setBounds(screenWidth * 0.5f, 0.57f * screenHeight, screenHeight * 0.48f, screenHeight * 0.38472f)
            }
            alignAnim = AnimatedText("animations/putphone.atlas", 12, 0.3f)
            alignAnim.setBounds(screenWidth * 0.5f, 0.57f * screenHeight, screenHeight * 0.48f, screenHeight * 0.38472f)
            // A non-default bottle weight selects the simpler bottle animation.
            putBottleAnim = AnimatedText(if (isCustomBottle) "animations/putbottle_simple.atlas" else "animations/putbottle.atlas", 8, 0.3f)
            putBottleAnim.setBounds(screenWidth * 0.5f, 0.15f * screenHeight, 0.31382f * screenHeight, screenHeight * 0.26f)

            // The bar and its upper layer get the same size, a thin strip as wide as the circle.
            val builder = HealthBar.HealthBarBuilder("loading/health.jpg", "loading/upper.png")
            builder.setPosition(screenWidth * 0.5f, screenHeight * 0.374f)
            builder.setSize(screenHeight * 0.48f, screenHeight * 0.0065f)
            builder.setUpperSize(screenHeight * 0.48f, screenHeight * 0.0065f)
            loadingBar = builder.build()

            // These flags are set last, so the next render draws phase 0 with its first-frame
            // setup.
            needsRedraw = true
            firstFrame = true
            assetsLoaded = true
        }

        /**
         * Wing animation state: angle in degrees, speed in degrees per frame, acceleration per
         * frame, and the stop angle chosen in sub-phase 3.
         */
        private var alettaAngle = 0f
        private var alettaSpeed = 0f
        private var alettaAccel = 0f
        private var alettaLimit = 0f

        // Calibration wing animation, driven by the sub-phase counter
        private fun updateAlettaAnim() {
            // Sub-phases run in order: reset, fade in, spin forward, speed up backwards and wait
            // for the estimator's hold, spin to a stop angle, slow down, fade out, then advance
            // the phase. subPhase is reset to 0 at the end, ready for the next stabilizing phase.
            when (getSubPhase()) {
                // Resets the wing and progress so each stabilizing phase starts the animation from
                // 0.
                0 -> { setSubPhase(getSubPhase() + 1); alettaAngle = 0f; alettaSpeed = 0f; alettaAccel = 0f; progress = 0f; weightText.setRate(0.0005f) }
                // Fades the wing in at 0.02 per frame, about fifty frames.
                1 -> { progress += 0.02f; if (progress >= 1) { progress = 1f; setSubPhase(getSubPhase() + 1) }; alettaSprite.setAlpha(progress) }
                // Turns forward at 0.8 degrees per frame; past 30 degrees, about 38 frames later,
                // it sets a backward acceleration.
                2 -> { alettaSpeed = 0.8f; if (alettaAngle > 30) { alettaAccel = -0.1f; setSubPhase(getSubPhase() + 1) } }
                // Speed drops by 0.1 per frame from 0.8 to −6, about 68 frames, then holds at −6
                // until the estimator reports a hold. The stop angle depends on the current half
                // turn: at an absolute angle of 200 it is 337.98, and at 90 it is 157.98.
                3 -> { if (alettaSpeed > -6) alettaSpeed += alettaAccel else { alettaSpeed = -6f; if (scale.isHolding()) { val angle = abs(alettaAngle) % 360; alettaLimit = if (angle <= 337.98f && angle >= 157.98f) 337.98f else 157.98f; setSubPhase(getSubPhase() + 1) } } }
                // Once the absolute angle, taken modulo 360, passes the stop angle, the angle
                // snaps to its negative and slowing starts.
                4 -> { if (abs(alettaAngle) % 360 > alettaLimit) { alettaAngle = -alettaLimit; setSubPhase(getSubPhase() + 1); alettaAccel = 0.09185f } }
                // Adding 0.09185 per frame brings −6 back to 0 in about 66 frames, after which the
                // wing stays still.
                5 -> { if (alettaSpeed < 0) alettaSpeed += alettaAccel else { alettaSpeed = 0f; alettaAccel = 0f; setSubPhase(getSubPhase() + 1) } }
                // Fades the wing out at 0.02 per frame before the phase moves on.
                6 -> { progress -= 0.02f; if (progress <= 0) { progress = 0f; setSubPhase(getSubPhase() + 1) }; alettaSprite.setAlpha(progress) }
                // Advancing the phase and clearing the estimator's hold here lets the next
                // stabilizing phase wait for a new hold.
                7 -> { setPhase(getPhase() + 1); scale.resetHold(); setSubPhase(0) }
            }
            // Speed is applied after the sub-phase step, so changes made above take effect this
            // same frame.
            alettaAngle += alettaSpeed
            alettaSprite.setRotation(alettaAngle)
            alettaSprite.draw(batch)
            // The wing is drawn twice, 180 degrees apart, around the same origin.
            alettaSprite.setRotation(alettaAngle + 180)
            alettaSprite.draw(batch)
        }

        /**
         * Builds the weight label. Thresholds use kilograms whatever the unit: below 0 shows zero,
         * above 0.52 shows the limit, during the first 3 seconds after entering STATE_EQUILIBRIUM
         * the live reading is shown, and after that a frozen value.
         */
        private fun getWeightText(): String {
            return when {
                scale.getWeightKg() < 0 -> when (unit) {
                    1 -> "0.0 Kg"
                    2 -> "0.0 lb"
                    3 -> "0.0 Oz"
                    else -> ""
                }
                // For example 0.53 kg shows "≥ 0.5 Kg", while 0.51 kg falls through and is printed
                // as a number.
                scale.getWeightKg() > 0.52 -> when (unit) {
                    1 -> "≥ 0.5 Kg"
                    2 -> "≥ 1.102 lb"
                    3 -> "≥ 17.64 Oz"
                    else -> ""
                }
                // Within 3000 ms of entering equilibrium the live reading is formatted each frame,
                // e.g. 0.1234 kg prints "0.123 Kg".
                SystemClock.uptimeMillis() < lastEquilibriumTime + 3000 -> when (unit) {
                    1 -> df.format(scale.getWeightKg()) + " Kg"
                    2 -> df.format(scale.getWeightLb()) + " lb"
                    3 -> df.format(scale.getWeightOunces()) + " Oz"
                    else -> ""
                }
                else -> {
                    // Freeze the shown value once the first reading after settling is taken
                    if (needsLabelUpdate) {
                        // Taken once per needsLabelUpdate, which is set on entering
                        // STATE_EQUILIBRIUM and when render sees a unit change.
                        val valueKg = when (unit) {
                            1 -> scale.getWeightKg()
                            2 -> scale.getWeightLb()
                            3 -> scale.getWeightOunces()
                            else -> return ""
                        }
                        // displayedWeight holds the value in the current unit, so the formatting
                        // below needs no conversion.
                        displayedWeight = valueKg
                        needsLabelUpdate = false
                    }
                    when (unit) {
                        1 -> df.format(displayedWeight) + " Kg"
                        2 -> df.format(displayedWeight) + " lb"
                        3 -> df.format(displayedWeight) + " Oz"
                        else -> ""
                    }
                }
            }
        }

        private var needsLabelUpdate = false
        private var displayedWeight = 0.0

        /**
         * Returns "the bottle" for the default 500 weight, otherwise the stored weight converted
         * from grams. The preference is only re-read on a phase's first frame.
         */
        private fun getBottleLabel(): String {
            if (needsRedraw) bottleWeight = appState.bottleWeightPref().get()
            return if (bottleWeight == 500.0) "the bottle"
            else when (unit) {
                // For a stored 330: 0.33 Kg, 330 × 0.00220462 ≈ 0.7275 printed as "0.728 lb", or
                // 330 × 0.03527392 ≈ 11.640 printed as "11.64 oz".
                1 -> df2.format(bottleWeight * 0.001) + " Kg"
                2 -> df2.format(bottleWeight * 0.00220462) + " lb"
                3 -> df2.format(bottleWeight * 0.03527392) + " oz"
                else -> ""
            }
        }

        private var bottleWeight = 0.0

        /**
         * Registers this screen for input before loading, so touchDown is active from the first
         * frame.
         */
        override fun create() {
            Gdx.input.inputProcessor = this
            loadAssets()
        }

        private var phaseStartTime: Long = 0
        private var lastEquilibriumTime: Long = 0

        /**
         * Per frame: reloads on a size change, clears the real viewport, applies unit changes,
         * reloads after calibration, paints the gradient and then draws the phase inside one
         * batch.
         */
        override fun render() {
            // Compares against the real height kept in lastHeight, since screenHeight may have
            // been shrunk for layout.
            if (lastHeight != Gdx.graphics.getHeight() || screenWidth != Gdx.graphics.getWidth()) loadAssets()

            Gdx.gl.glViewport(0, 0, screenWidth, lastHeight)
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT or GL20.GL_DEPTH_BUFFER_BIT)
            Gdx.gl.glClearColor(0f, 0f, 0f, 0f)
            // Nothing is drawn until loadAssets has completed once.
            if (!assetsLoaded) return
            // A pending unit change rereads the unit and forces a new frozen weight label, then
            // clears the flag so this runs once per change.
            if (isUnitChanged()) {
                unit = appState.measureUnit().get()
                needsLabelUpdate = true
                setUnitChanged(false)
            }
            // When the calibrated flag is set, loadAssets rebuilds everything, restarts at phase 0
            // and clears the flag.
            if (isCalibrated()) loadAssets()

            // The gradient is drawn with ShapeRenderer before the batch begins, because the two
            // must not be active at once.
            shapeRenderer.begin(ShapeRenderer.ShapeType.Filled)
            shapeRenderer.rect(0f, 0f, screenWidth.toFloat(), lastHeight.toFloat(), topColor, topColor, bottomColor, bottomColor)
            shapeRenderer.end()

            batch.begin()
            renderFrame()
            batch.end()
        }

        /**
         * Draws the calib button once scaled by alpha and once at full size, between the
         * background button and the circle.
         */
        private fun drawCalibration(alpha: Float) {
            background.draw(batch)
            calib.drawScaled(batch, alpha)
            calib.draw(batch)
            circleSprite.draw(batch)
        }

        /**
         * Returns centre x, centre y, width and height for each image; most sizes scale with
         * screenHeight so images keep their shape on any width. Each pattern must match the whole
         * path, and an unknown path gets all zeros.
         */
        private fun getRegionBounds(path: String): FloatArray = when {
            Regex("sfondunder.png").matches(path) -> floatArrayOf(screenWidth * 0.5f, screenHeight * 0.0187f, screenWidth.toFloat(), screenHeight * 0.137f)
            Regex("sfondweight.png").matches(path) -> floatArrayOf(screenWidth * 0.5003f, 0.15f * screenHeight, screenHeight * 0.235f, screenHeight * 0.235f)
            Regex("calib.png").matches(path) -> floatArrayOf(screenWidth * 0.8498f, 0.0841f * screenHeight, screenHeight * 0.117f, screenHeight * 0.117f)
            Regex("calib0.png").matches(path) -> floatArrayOf(screenWidth * 0.1508f, 0.0841f * screenHeight, screenHeight * 0.117f, screenHeight * 0.117f)
            Regex("info.png").matches(path) -> floatArrayOf(screenWidth * 0.8498f, 0.0841f * screenHeight, screenHeight * 0.117f, screenHeight * 0.117f)
            Regex("circle.png").matches(path) -> floatArrayOf(screenWidth * 0.5f, screenHeight * 0.71f, screenHeight * 0.48f, screenHeight * 0.48f)
            Regex("aletta.png").matches(path) -> floatArrayOf(screenWidth * 0.5f - screenHeight * 0.093f, screenHeight * 0.15f, screenHeight * 0.035f, screenHeight * 0.115f)
            Regex("warning.png").matches(path) -> floatArrayOf(0f, 0f, screenHeight * 0.06f, screenHeight * 0.0525f)
            Regex("needed.jpg").matches(path) -> floatArrayOf(screenWidth * 0.5f, screenHeight * 0.58f, screenHeight * 0.49f, screenHeight * 0.29400003f)
            Regex("unplug.jpg").matches(path) -> floatArrayOf(screenWidth * 0.5f, screenHeight * 0.65f, screenHeight * 0.49f, screenHeight * 0.31066f)
            Regex("touch.jpg").matches(path) -> floatArrayOf(screenWidth * 0.5f, screenHeight * 0.65f, screenHeight * 0.49f, screenHeight * 0.343f)
            Regex("arrow.png").matches(path) -> floatArrayOf(0f, 0f, screenHeight * 0.083f, screenHeight * 0.1f)
            Regex("allset.png").matches(path) -> floatArrayOf(screenWidth * 0.5003f, 0.15f * screenHeight, screenHeight * 0.235f, screenHeight * 0.235f)
            Regex("checkyes.png").matches(path) -> floatArrayOf(0f, 0f, screenHeight * 0.085f, screenHeight * 0.05338f)
            Regex("checkno.png").matches(path) -> floatArrayOf(0f, 0f, screenHeight * 0.085f, screenHeight * 0.05338f)
            Regex("pauseanim.png").matches(path) -> floatArrayOf(screenWidth * 0.5f - 0.2f * screenHeight, screenHeight * 0.722f, screenHeight * 0.07f, screenHeight * 0.07f)
            Regex("playanim.png").matches(path) -> floatArrayOf(screenWidth * 0.5f - 0.2f * screenHeight, screenHeight * 0.722f, screenHeight * 0.07f, screenHeight * 0.07f)
            else -> floatArrayOf(0f, 0f, 0f, 0f)
        }

        /**
         * Loads one texture with linear filtering, blocking until it is ready, and wraps it in a
         * sprite placed by getRegionBounds.
         */
        private fun loadTexture(fileName: String): Sprite {
            val p = TextureLoader.TextureParameter()
            p.magFilter = Texture.TextureFilter.Linear
            p.minFilter = Texture.TextureFilter.Linear
            assetManager.load(fileName, Texture::class.java, p)
            // finishLoading blocks the render thread until the queued texture is loaded, so get
            // below cannot fail for a file still loading.
            assetManager.finishLoading()
            val sprite = Sprite(assetManager.get(fileName, Texture::class.java))
            val r = getRegionBounds(fileName)
            // Bounds are centre-based and converted to a lower-left corner: on a 1080 × 2000
            // layout the circle has centre (540, 1420) and size 960, so it starts at (60, 940).
            sprite.setBounds(r[0] - (r[2] * 0.5f), r[1] - (r[3] * 0.5f), r[2], r[3])
            return sprite
        }

        /**
         * libGDX calls dispose when the application ends; disposeAssets skips work if resources
         * are already released.
         */
        override fun dispose() {
            disposeAssets()
        }

        /**
         * hasPendingTouch carries a tap to the next renderFrame; lastTouchTime spaces activity
         * launches at least 300 ms apart.
         */
        private var hasPendingTouch = false
        private var lastTouchTime: Long = 0

        /**
         * Handles taps by phase: opens Settings, help or Info, toggles the tutorial playback and
         * its preference, picks the unit, or records a tap for renderFrame. Several checks can
         * match one tap, since none of them returns early.
         */
        override fun touchDown(x: Int, y: Int, pointer: Int, button: Int): Boolean {
            // In STATE_NON_EQUILIBRIUM the Settings button opens without the 300 ms spacing; in
            // STATE_EQUILIBRIUM it must come more than 300 ms after the last launch.
            if (getPhase() == STATE_NON_EQUILIBRIUM || (getPhase() == STATE_EQUILIBRIUM && SystemClock.uptimeMillis() > lastTouchTime + 300)) {
                if (calib.containsPoint(x, y)) {
                    val intent = Intent(context, Settings::class.java).apply {
                        putExtra("CALLED_FROM_WEIGHT", true)
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(intent)
                    lastTouchTime = SystemClock.uptimeMillis()
                }
            }
            // Help from the charging warning is started with callingNr 1, and from the items
            // screen below with callingNr 0.
            if (getPhase() == STATE_CHARGING && SystemClock.uptimeMillis() > lastTouchTime + 300) {
                if (info.containsPoint(x, y)) {
                    val intent = Intent(context, HelpWeight::class.java).apply {
                        putExtra("callingNr", 1)
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(intent)
                    lastTouchTime = SystemClock.uptimeMillis()
                }
            }
            if (getPhase() == STATE_INFO_HELP && SystemClock.uptimeMillis() > lastTouchTime + 300) {
                if (info.containsPoint(x, y)) {
                    val intent = Intent(context, HelpWeight::class.java).apply {
                        putExtra("callingNr", 0)
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(intent)
                    lastTouchTime = SystemClock.uptimeMillis()
                }
            }
            // Only one of play or pause is visible, so only that button is checked for a hit.
            if (getPhase() == STATE_BUILD_PAPER) {
                if (buildPaperAnim.playing) {
                    if (pauseButton.containsPoint(x, y)) buildPaperAnim.setPlaying(false)
                } else {
                    if (playButton.containsPoint(x, y)) buildPaperAnim.setPlaying(true)
                }
                // The no mark sits at the same spot as the yes mark, so each tap on that spot
                // flips the preference.
                if (noInstSprite.containsPoint(x, y)) {
                    appState.buildPaperPref().set(!appState.buildPaperPref().get())
                }
            }
            // The info button opens Info with CALLED_FIRST_TIME set to false, for the tutorial and
            // the device placement screens.
            if (info.containsPoint(x, y) && (getPhase() == STATE_BUILD_PAPER || getPhase() == STATE_INFO_NEXT) && SystemClock.uptimeMillis() > lastTouchTime + 300) {
                val intent = Intent(context, Info::class.java).apply {
                    putExtra("CALLED_FIRST_TIME", false)
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                context.startActivity(intent)
                lastTouchTime = SystemClock.uptimeMillis()
            }
            // In these phases a tap on the background button becomes a pending tap that
            // renderFrame turns into "Next" or "Ok".
            if (getPhase() == STATE_INFO_HELP || getPhase() == STATE_BUILD_PAPER || getPhase() == STATE_INFO_NEXT || getPhase() == STATE_VIBRATION) {
                if (background.containsPoint(x, y)) hasPendingTouch = true
            }
            if (getPhase() == STATE_CHOOSE_UNIT) {
                if (background.containsPoint(x, y)) hasPendingTouch = true
                // The three rows save the unit at once and update the shared field, so the next
                // frame draws the new check mark.
                if (noKgSprite.containsPoint(x, y)) { appState.measureUnit().set(1); unit = 1 }
                if (noLbButton.containsPoint(x, y)) { appState.measureUnit().set(2); unit = 2 }
                if (noOunceButton.containsPoint(x, y)) { appState.measureUnit().set(3); unit = 3 }
            }
            if (getPhase() == STATE_MAX_EXCEEDED || getPhase() == STATE_CHARGING) {
                if (background.containsPoint(x, y)) hasPendingTouch = true
            }
            // Every touch-down is reported as handled, whichever phase is active.
            return true
        }

        /**
         * Only touchDown reacts to input; these handlers report every other event as not handled.
         */
        override fun mouseMoved(x: Int, y: Int): Boolean = false
        override fun touchUp(x: Int, y: Int, pointer: Int, button: Int): Boolean = false
        override fun touchDragged(x: Int, y: Int, pointer: Int): Boolean = false
        override fun scrolled(amountX: Float, amountY: Float): Boolean = false
        override fun keyDown(keycode: Int): Boolean = false
        override fun keyUp(keycode: Int): Boolean = false
        override fun keyTyped(character: Char): Boolean = false

        /**
         * The counter numbers the phases in declaration order, so STATE_INFO_HELP is 0 and
         * STATE_CHARGING is 25; the flow relies on this order, since phases advance with
         * getPhase() + 1 and setPhase(0) means STATE_INFO_HELP.
         */
        private var stateCounter = 0
        private val STATE_INFO_HELP = stateCounter++
        private val STATE_CHOOSE_UNIT = stateCounter++
        private val STATE_CALIB_START = stateCounter++
        private val STATE_STARTING = stateCounter++
        private val STATE_BUILD_PAPER = stateCounter++
        private val STATE_BUILD_FADE = stateCounter++
        private val STATE_NEXT_ONE = stateCounter++
        private val STATE_INFO_NEXT = stateCounter++
        private val STATE_PROGRESS = stateCounter++
        private val STATE_STABILIZING = stateCounter++
        private val STATE_CALIBRATE = stateCounter++
        private val STATE_STABILIZING_CALIB = stateCounter++
        private val STATE_REMOVE_BOTTLE = stateCounter++
        private val STATE_STABILIZING_TWO = stateCounter++
        private val STATE_LAST_PUT = stateCounter++
        private val STATE_STABILIZE_WAIT = stateCounter++
        private val STATE_REMOVE_BOTTLE_TWO = stateCounter++
        private val STATE_STABILIZE_THREE = stateCounter++
        private val STATE_CALIBRATED = stateCounter++
        private val STATE_PROGRESS_TWO = stateCounter++
        private val STATE_NON_EQUILIBRIUM = stateCounter++
        private val STATE_EQUILIBRIUM = stateCounter++
        private val STATE_MAX_EXCEEDED = stateCounter++
        private val STATE_VIBRATION = stateCounter++
        private val STATE_NOT_FLAT = stateCounter++
        private val STATE_CHARGING = stateCounter++

        private lateinit var background: HitTestSprite
        private lateinit var pauseButton: HitTestSprite
        private lateinit var playButton: HitTestSprite
        private lateinit var noInstSprite: HitTestSprite
        private lateinit var noKgSprite: HitTestSprite
        private lateinit var noLbButton: HitTestSprite
        private lateinit var noOunceButton: HitTestSprite

    }

    /**
     * Static state shared by every instance and reachable from outside WeightScreen through the
     * public setters and getters.
     */
    companion object STATE {
        private var calibrated = false
        /**
         * This is 0 until loadAssets reads measureUnit. In every formatter of this screen, 1 is Kg, 2
         * is lb and 3 is Oz. getMaxText, getMinText and getUnitSuffix fall back to ounces for any
         * other value, while getWeightText returns an empty string.
         */
        private var unit = 0
        private var unitChanged = false
        @JvmField var phase = 0
        @JvmField var subPhase = 0
        @JvmField var isReadyToMeasure = false

        /**
         * Plain setters and getters with no checks; any Int is accepted as a phase, and a value
         * that matches no state makes renderFrame draw only the gradient.
         */
        fun setCalibrated(value: Boolean) { calibrated = value }
        fun setUnitChanged(value: Boolean) { unitChanged = value }
        fun setPhase(value: Int) { phase = value }
        fun setSubPhase(value: Int) { subPhase = value }
        fun setReadyToMeasure(value: Boolean) { isReadyToMeasure = value }

        fun isCalibrated(): Boolean = calibrated
        fun isUnitChanged(): Boolean = unitChanged
        fun getPhase(): Int = phase
        fun getSubPhase(): Int = subPhase
        fun isReadyToMeasure(): Boolean = isReadyToMeasure
    }
}
