/*
 * Shows an instructions screen with two styled text blocks, an embedded YouTube player and a
 * button that closes the screen. onCreate measures the display, sizes every view through the
 * toScaledPixels extension, builds the FullScreenHelper and then calls initPlayer, which attaches
 * the full-screen listener and initializes the player by hand. The player handle arrives later in
 * onReady and is shared with onPause and onStop, which pause it. Back presses leave full screen
 * before closing the screen. Both screen dimensions are read once in onCreate and feed every size
 * computed afterwards.
 */
package com.zenvedor.weightestimator

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerFullScreenListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

class Info : AppCompatActivity() {
    private lateinit var playerView: YouTubePlayerView
    private lateinit var fullScreenHelper: FullScreenHelper
    /**
     * Null until onReady delivers the player; onPause and onStop use safe calls, so they do
     * nothing before then.
     */
    private var youTubePlayer: YouTubePlayer? = null
    /**
     * Pixel sizes recorded once in onCreate; toScaledPixels and the full-screen height read them,
     * so no view may be sized before onCreate has measured the display.
     */
    private var screenHeight = 0F
    private var screenWidth = 0F

    private fun initFullScreen() {
        playerView.addFullScreenListener(object : YouTubePlayerFullScreenListener {
            // Restores the same width, height and top margin that onCreate gives the player, so
            // the two places must change together.
            override fun onYouTubePlayerExitFullScreen() = with(playerView) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                fullScreenHelper.exitFullScreen()
                layoutParams = (layoutParams as RelativeLayout.LayoutParams).apply {
                    width = 320F.toScaledPixels.toInt()
                    height = RelativeLayout.LayoutParams.WRAP_CONTENT
                    topMargin = 35F.toScaledPixels.toInt()
                }
            }

            // The player's height becomes the width recorded in onCreate, which is the short side
            // of the display when onCreate ran in portrait; the helper is asked to enter full
            // screen only after the layout change.
            override fun onYouTubePlayerEnterFullScreen() = with(playerView) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                layoutParams = (layoutParams as RelativeLayout.LayoutParams).apply {
                    topMargin = 0
                    height = screenWidth.toInt()
                }
                fullScreenHelper.enterFullScreen()
            }
        })
    }

    private fun initPlayer() {
        val youTubePlayerListener = object : AbstractYouTubePlayerListener() {
            override fun onReady(youTubePlayer: YouTubePlayer) {
                super.onReady(youTubePlayer)

                this@Info.youTubePlayer = youTubePlayer

                // Played only while the activity is resumed; a player that becomes ready while the
                // screen is in the background only cues the video, ready for the user's return.
                if (lifecycle.currentState == Lifecycle.State.RESUMED) {
                    youTubePlayer.loadVideo(getString(R.string.ytube), 0F)
                } else {
                    youTubePlayer.cueVideo(getString(R.string.ytube), 0F)
                }
            }
        }

        initFullScreen()

        playerView.apply {
            // Automatic initialization is off, so the player starts only through the explicit
            // initialize call below, which hands it this listener.
            enableAutomaticInitialization = false
            initialize(youTubePlayerListener, true)
        }
    }

    /**
     * A back press while the player is full screen only leaves full screen; otherwise the activity
     * finishes as usual.
     */
    override fun onBackPressed() {
        if (playerView.isFullScreen())
            playerView.exitFullScreen()
        else
            super.onBackPressed()
    }

    @SuppressLint("ResourceType")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.info)

        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        screenHeight = displayMetrics.heightPixels.toFloat()
        screenWidth = displayMetrics.widthPixels.toFloat()

        ActivityInitializer(this@Info)

        // False both when the intent carries no extras and when this extra is missing; it only
        // chooses the button label.
        val calledFirstTime = if (intent.extras != null)
            intent.getBooleanExtra("CALLED_FIRST_TIME", false)
        else
            false

        val infoLayout = findViewById<RelativeLayout>(R.id.info_layout)

        val toolbar = ToolbarFactory(this@Info)
                .createToolbar(infoLayout, "Instructions") { finish() }

        // The rule refers to the toolbar's id, so it must follow createToolbar.
        val scrollView = findViewById<ScrollView>(R.id.scrollInfo) //definire scrollview
        scrollView.layoutParams = (scrollView.layoutParams as RelativeLayout.LayoutParams).apply {
            addRule(RelativeLayout.BELOW, toolbar.id)
        }

        val infoText = findViewById<TextView>(R.id.infoText) //definire textview
        infoText.layoutParams = (infoText.layoutParams as RelativeLayout.LayoutParams).apply {
            topMargin = 45F.toScaledPixels.toInt()
            leftMargin = 30F.toScaledPixels.toInt()
            rightMargin = 30F.toScaledPixels.toInt()
        }

        infoText.styleText(18F.toScaledPixels, Color.parseColor("#7d7d7d"),
                getString(R.string.INFO_TEXT1), Gravity.START)

        playerView = findViewById(R.id.youtube_player_view)
        playerView.layoutParams = (playerView.layoutParams as RelativeLayout.LayoutParams).apply {
            width = 320F.toScaledPixels.toInt()
            height = RelativeLayout.LayoutParams.WRAP_CONTENT
            topMargin = 35F.toScaledPixels.toInt()
        }

        val stepsText = findViewById<TextView>(R.id.stepsText) //definire textview
        stepsText.layoutParams = (stepsText.layoutParams as RelativeLayout.LayoutParams).apply {
            topMargin = 45F.toScaledPixels.toInt()
            leftMargin = 30F.toScaledPixels.toInt()
            rightMargin = 30F.toScaledPixels.toInt()
        }

        stepsText.styleText(18F.toScaledPixels, Color.parseColor("#7d7d7d"),
                getString(R.string.INFO_TEXT2), Gravity.START)

        val infoNext = findViewById<Button>(R.id.nextInfo) //definire button
        infoNext.layoutParams = (infoNext.layoutParams as RelativeLayout.LayoutParams).apply {
            width = 200F.toScaledPixels.toInt()
            height = 50F.toScaledPixels.toInt()
            topMargin = 25F.toScaledPixels.toInt()
            bottomMargin = 35F.toScaledPixels.toInt()
            infoNext.isAllCaps = false
        }

        // Shows "Let's start" on a first call and "OK" otherwise; both labels close the screen
        // through the same listener.
        infoNext.styleText(22F.toScaledPixels, Color.parseColor("#000000"),
                if (calledFirstTime) "Let's start" else "OK", Gravity.CENTER)
        infoNext.setBackgroundResource(R.drawable.buttons_back)
        infoNext.setPadding(0, 0, 0, 0)
        infoNext.setOnClickListener { finish() }
        // The ripple foreground is set only from API 23, where setForeground exists on all views.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            infoNext.foreground = resources.getDrawable(R.drawable.ripple_gray, theme)

        // Stores false under "heraPare" each time this screen is created.
        getSharedPreferences(null as String?, Context.MODE_PRIVATE).edit().putBoolean("heraPare", false).apply()

        // Built before initPlayer because the full-screen callbacks use it, and this lateinit must
        // be set before any of them can fire.
        fullScreenHelper = FullScreenHelper(this@Info, toolbar, infoText, stepsText, infoNext)
        initPlayer()
    }

    /**
     * Releases the player view after the activity's own teardown.
     */
    override fun onDestroy() = with(playerView) {
        super.onDestroy()
        release()
    }

    /**
     * run is called on the nullable result without a safe call, so super.onPause runs even when no
     * player exists yet; onStop below works the same way.
     */
    override fun onPause() = youTubePlayer?.pause().run { super.onPause() }

    override fun onStop() = youTubePlayer?.pause().run { super.onStop() }

    /**
     * Sizes are in raw pixels (COMPLEX_UNIT_PX) because callers pass values already scaled by
     * toScaledPixels.
     */
    private fun TextView.styleText(size: Float, color: Int, content: String, textGravity: Int) {
        val sansSerif = Typeface.create("sans-serif", Typeface.NORMAL)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
        text = content
        setTextColor(color)
        gravity = textGravity
        typeface = sansSerif
    }

    // Scales a size by the screen height, shrinking it on screens taller than about 2.056:1
    private val Float.toScaledPixels: Float
        get() = if (screenHeight / screenWidth <= 2.056F)
            /**
             * For a 1080 by 1920 display the ratio is about 1.78, so 18F becomes 18 × 0.001458333
             * × 1920 ≈ 50.4 px; at 1080 by 2400 the ratio is about 2.22, and the result is also
             * multiplied by 3.056 − 2.22 ≈ 0.83. At exactly 2.056 that factor is 1, so the two
             * branches meet.
             */
            this * 0.001458333F * screenHeight
        else
            this * 0.001458333F * screenHeight * (3.056F - screenHeight / screenWidth)
}
