package com.zenvedor.weightestimator

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch

/**
 * A progress bar: the background image at full size with the upper image over it, filled from the
 * left edge to the given fraction of its width. Both are centred on the same point.
 */
class HealthBar private constructor(
    private val background: Texture,
    private val upper: Texture,
    private val centerX: Float,
    private val centerY: Float,
    private val width: Float,
    private val height: Float,
    private val upperWidth: Float,
    private val upperHeight: Float
) {
    fun draw(batch: SpriteBatch, progress: Float) {
        batch.draw(background, centerX - width * 0.5f, centerY - height * 0.5f, width, height)
        batch.draw(upper, centerX - upperWidth * 0.5f, centerY - upperHeight * 0.5f, upperWidth * progress.coerceIn(0f, 1f), upperHeight)
    }

    fun dispose() {
        background.dispose()
        upper.dispose()
    }

    class HealthBarBuilder(private val backgroundPath: String, private val upperPath: String) {
        private var centerX = 0f
        private var centerY = 0f
        private var width = 0f
        private var height = 0f
        private var upperWidth = 0f
        private var upperHeight = 0f

        fun setPosition(x: Float, y: Float) {
            centerX = x
            centerY = y
        }

        fun setSize(w: Float, h: Float) {
            width = w
            height = h
        }

        fun setUpperSize(w: Float, h: Float) {
            upperWidth = w
            upperHeight = h
        }

        fun build() = HealthBar(
            Texture(Gdx.files.internal(backgroundPath)), Texture(Gdx.files.internal(upperPath)),
            centerX, centerY, width, height, upperWidth, upperHeight
        )
    }
}
