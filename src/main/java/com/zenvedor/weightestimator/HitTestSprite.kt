/*
 * Wraps a texture sprite as a pressable button. containsPoint tests a touch against a cached
 * rectangle and sets pressed; the next draw or drawScaled call then shrinks the sprite to
 * pressedScale and restores full scale once 60 ms have passed. The rectangle's y axis is flipped
 * against the screen height to match the top-left origin that libGDX uses for touch input, and
 * setPosition must rebuild it after every move.
 */
package com.zenvedor.weightestimator

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.Texture.TextureFilter
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.math.Rectangle

class HitTestSprite(assetManager: AssetManager, asset: String, dim: FloatArray, private val pressedScale: Float) {
    private val sprite: Sprite
    /**
     * Read once at construction, so the bounds keep using this height even if the screen later
     * changes size.
     */
    private var screenHeight: Int = Gdx.graphics.getHeight()
    private var bounds: Rectangle
    private var pressed: Boolean = false
    private var state: Int = 0
    private var lastTime: Long = 0

    constructor(assetManager: AssetManager, asset: String, dim: FloatArray) : this(assetManager, asset, dim, 0.7f)

    init {
        // finishLoading blocks until every queued asset is loaded, which lets get return the
        // texture immediately.
        assetManager.load(asset, Texture::class.java)
        assetManager.finishLoading()
        val texture: Texture = assetManager.get(asset, Texture::class.java)
        texture.setFilter(TextureFilter.Linear, TextureFilter.Linear)
        sprite = Sprite(texture)

        // dim holds centre x, centre y, width and height. For example, (100, 50, 40, 20) gives a
        // sprite spanning (80, 40) to (120, 60).
        sprite.setBounds(dim[0] - dim[2] * 0.5f, dim[1] - dim[3] * 0.5f, dim[2], dim[3])

        // 图层中心设置在对象中间（中心）

        sprite.setOrigin(sprite.width * 0.5f, sprite.height * 0.5f)

        // Flip y for hit tests: a sprite at y 40 with height 20 on a 480-pixel screen spans 420 to
        // 440 measured from the top.
        bounds = Rectangle(
            sprite.x, screenHeight - sprite.y - sprite.height,
            sprite.width, sprite.height
        )
    }

    fun setPosition(x: Float, y: Float) {
        sprite.setPosition(x, y)
        // The bounds must be rebuilt here; otherwise hit tests would keep using the old place.
        bounds = Rectangle(
            sprite.x, screenHeight - sprite.y - sprite.height,
            sprite.width, sprite.height
        )
    }

    /**
     * A hit sets pressed. The next draw applies setScale(pressedScale) and records the time. The
     * first draw more than 60 ms later restores setScale(1.0) and clears pressed.
     */
    fun draw(batch: Batch) {
        when (state) {
            0 -> if (pressed) {
                sprite.setScale(pressedScale)
                state = 1
                lastTime = System.currentTimeMillis()
            }

            1 -> if (System.currentTimeMillis() > lastTime + 60) {
                sprite.setScale(1.0f)
                pressed = false
                state = 0
            }
        }
        sprite.draw(batch)
    }

    /**
     * Runs the same press cycle as draw, but the scale argument is applied as the sprite's alpha,
     * not its size.
     */
    fun drawScaled(batch: Batch, scale: Float) {
        when (state) {
            0 -> if (pressed) {
                sprite.setScale(pressedScale)
                state = 1
                lastTime = System.currentTimeMillis()
            }

            1 -> if (System.currentTimeMillis() > lastTime + 60) {
                sprite.setScale(1.0f)
                pressed = false
                state = 0
            }
        }
        sprite.setAlpha(scale)
        sprite.draw(batch)
    }

    fun setAlpha(a: Float) {
        sprite.setAlpha(a)
    }

    fun containsPoint(x: Int, y: Int): Boolean {
        // A miss also clears pressed, so a touch elsewhere before the next draw cancels a pending
        // press.
        pressed = bounds.contains(x.toFloat(), y.toFloat())
        return pressed
    }
}
