package com.zenvedor.weightestimator

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.utils.Align

/**
 * A text label drawn with the BitmapFont in assets/<fontName>.fnt over the given texture. rate sets
 * the line height against the screen height: a line is rate * 100 screen heights tall, so 0.0004
 * on a 2000 px screen gives 80 px lines. The text block is centred on the position.
 */
class FontLabel(texture: Texture, fontName: String, rate: Float) {
    private val font = BitmapFont(Gdx.files.internal("$fontName.fnt"), TextureRegion(texture))
    private val baseLineHeight = font.data.lineHeight
    private val layout = GlyphLayout()
    private val color = Color(0.2f, 0.2f, 0.25f, 1f)
    private val outlineColor = Color(1f, 1f, 1f, 1f)
    private var text = ""
    private var x = 0f
    private var y = 0f
    private var centered = false
    private var wrapped = false

    init {
        setRate(rate)
    }

    /** A new text shows fully opaque; a fade set after it applies to it. */
    fun setText(value: String) {
        text = value
        setAlpha(1f)
    }

    fun setRate(rate: Float) {
        font.data.setScale(rate * 100f * Gdx.graphics.height / baseLineHeight)
    }

    /** x and y are the centre of the text block. */
    fun setPosition(centerX: Float, centerY: Float) {
        x = centerX
        y = centerY
    }

    /** Each line is centred on x instead of starting at the block's left edge. */
    fun center() {
        centered = true
    }

    /** Lines longer than 0.9 of the screen width wrap, and every line is centred. */
    fun setWrapped() {
        wrapped = true
        centered = true
    }

    /** Back to unwrapped lines that start at the block's left edge. */
    fun reset() {
        centered = false
        wrapped = false
    }

    fun setAlpha(alpha: Float) {
        color.a = alpha.coerceIn(0f, 1f)
        outlineColor.a = color.a
    }

    fun draw(batch: SpriteBatch) {
        drawWith(batch, color, 0f, 0f)
    }

    fun drawText(batch: SpriteBatch, value: String) {
        text = value
        draw(batch)
    }

    /** The text in its colour over a light outline one tenth of a line wide. */
    fun drawOutline(batch: SpriteBatch) {
        val d = font.data.lineHeight * 0.1f
        for ((dx, dy) in listOf(-d to 0f, d to 0f, 0f to -d, 0f to d)) drawWith(batch, outlineColor, dx, dy)
        draw(batch)
    }

    fun dispose() {
        font.dispose()
    }

    private fun drawWith(batch: SpriteBatch, c: Color, dx: Float, dy: Float) {
        val wrapWidth = if (wrapped) Gdx.graphics.width * 0.9f else 0f
        layout.setText(font, text, c, wrapWidth, if (centered) Align.center else Align.left, wrapped)
        val left = when {
            wrapped -> x - wrapWidth * 0.5f
            centered -> x
            else -> x - layout.width * 0.5f
        }
        font.draw(batch, layout, left + dx, y + layout.height * 0.5f + dy)
    }
}
