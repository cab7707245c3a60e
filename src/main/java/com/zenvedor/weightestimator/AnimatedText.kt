/*
 * Plays a looping sprite animation from a texture atlas, drawn centred on a point with optional
 * fading. load() builds the animation from the atlas regions, setBounds places it, and draw
 * advances the elapsed time and draws the matching frame. draw requires load() to have run first.
 * setPlayForward loads the atlas itself if needed.
 */
package com.zenvedor.weightestimator

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.g2d.Animation
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.graphics.g2d.SpriteBatch

class AnimatedText(file: String, private val frameCount: Int, private val frameDuration: Float) {
    private val fileName: String = file
    private var totalDuration = 0F
    private var drawX = 0F
    private var drawY = 0F
    private var drawWidth = 0F
    private var drawHeight = 0F

    private lateinit var atlas: TextureAtlas
    private lateinit var runningAnimation: Animation<TextureAtlas.AtlasRegion>
    private var stateTime = 0F
    /**
     * Changes only the loop length used for wrapping and progress, not the frames. For example, a
     * frameDuration of 0.1 and a count of 5 gives 0.5 seconds.
     */
    fun setFrameCount(count: Int) {
        totalDuration = frameDuration * count
    }

    var playing = true
        private set

    /**
     * Fraction of the current loop elapsed, from 0 up to 1.
     */
    val progress: Float
        get() = stateTime / totalDuration

    fun load() {
        // Calculate total duration
        totalDuration = frameDuration * frameCount
        // Release the previously loaded atlas before loading it again
        if (::atlas.isInitialized) atlas.dispose()
        atlas = TextureAtlas(Gdx.files.internal(fileName))

        // Collect the animation frames
        val frames = atlas.findRegions("wat")

        // Build the animation
        runningAnimation = Animation(frameDuration, frames, Animation.PlayMode.LOOP)
    }

    fun setBounds(centerX: Float, centerY: Float, width: Float, height: Float) {
        drawWidth = width
        drawHeight = height
        // Converts the centre to the lower-left corner, so centre 100 with width 40 draws from 80.
        drawX = centerX - width * 0.5F
        drawY = centerY - height * 0.5F
    }

    fun setPlayForward(play: Boolean) {
        // Before load(), reading the lateinit animation throws, which triggers loading and a
        // retry.
        try {
            if (play)
                runningAnimation.setPlayMode(Animation.PlayMode.LOOP)
            else
                runningAnimation.setPlayMode(Animation.PlayMode.LOOP_REVERSED)
        } catch (e: UninitializedPropertyAccessException) {
            // The animation has not been loaded yet
            load()
            if (play)
                runningAnimation.setPlayMode(Animation.PlayMode.LOOP)
            else
                runningAnimation.setPlayMode(Animation.PlayMode.LOOP_REVERSED)
        }
    }

    fun draw(batch: SpriteBatch, alpha: Float) {
        if (playing)
            // The modulo wraps time into one loop, so 0.45 plus 0.1 with a total of 0.5 becomes
            // 0.05.
            stateTime = (stateTime + Gdx.graphics.deltaTime) % totalDuration
        if (alpha != 1f)
            batch.setColor(1f, 1f, 1f, alpha)
        batch.draw(runningAnimation.getKeyFrame(stateTime), drawX, drawY, drawWidth, drawHeight)
        // Restores opaque white so later draws in the batch are not faded.
        if (alpha != 1f)
            batch.setColor(1f, 1f, 1f, 1f)
    }

    fun setPlaying(play: Boolean) {
        playing = play
    }

    fun dispose() {
        if (::atlas.isInitialized) atlas.dispose()
    }
}
