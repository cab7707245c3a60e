/*
 * Draws one arrow sprite four times per call, at four corner points around a centre near
 * (screenWidth / 2, 0.71 * screenHeight), each with a fade and a drift. Two animations share the
 * sprite and the working point arrays: drawGrowing starts from the wide leftOrigins set and drifts
 * the arrows inward, and drawShrinking starts from the tight rightOrigins set and drifts them
 * outward. Each animation keeps its phase in counts and its fade level in alpha, at index 0 and 1
 * respectively. The started flag records which animation ran last, so switching from one to the
 * other calls reset and restarts both from their origins.
 */
package com.zenvedor.weightestimator

import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.Sprite

/**
 * Every point and every drift step scales with screenHeight, while screenWidth only places the
 * centre x, so the constructor needs the final screen size.
 */
class ArrowAnimator(arrow: Sprite, screenWidth: Float, screenHeight: Float) {
    private val arrow: Sprite
    private val leftOrigins: Array<FloatArray>
    private val rightOrigins: Array<FloatArray>
    private val leftPoints: Array<FloatArray>
    private val rightPoints: Array<FloatArray>
    /**
     * Phase per animation, with index 0 for drawGrowing and 1 for drawShrinking; 1 means fading
     * out and 0 means fading in. Both start at 1, so each animation opens by fading out from full
     * alpha.
     */
    private val counts: IntArray =
        intArrayOf(1, 1)
    /**
     * Fade level per animation, indexed like counts. It is kept apart from the sprite's own alpha,
     * which both animations overwrite.
     */
    private val alpha: FloatArray = floatArrayOf(1.0f, 1.0f)
    private val screenHeight: Float
    /**
     * True while drawGrowing was the last animation to run. It starts true, so the first
     * drawGrowing call skips reset and the first drawShrinking call performs one.
     */
    private var started: Boolean = true

    init {
        this.arrow = arrow
        this.screenHeight = screenHeight

        // Working positions that the draw methods move on each call; reset and the fade-out
        // branches copy the origins back into them.
        leftPoints = Array(4) { _ -> FloatArray(2) }
        rightPoints = Array(4) { _ -> FloatArray(2) }

        // x0 and y0 are half of arrow.width and arrow.height. The right-hand offsets use 2 * y0,
        // which is the full height.
        val x0: Float = arrow.width * 0.5f
        val y0: Float = arrow.height * 0.5f

        // setRotation in the draw methods turns the sprite about this centre, so each arrow spins
        // in place rather than swinging around a corner.
        arrow.setOrigin(x0, y0)

        // Left-set corners sit 0.19 * screenHeight either side of screenWidth / 2. Two corners are
        // centred on 0.71 * screenHeight in y and the other two on 0.715 * screenHeight. For
        // example, screenWidth = 100 and screenHeight = 200 give a lower-left corner of (12, 104)
        // before the shift below.
        val tmpLeftLowerX = screenWidth * 0.5f - screenHeight * 0.19f
        val tmpLeftLowerY = screenHeight * 0.71f - screenHeight * 0.19f

        val tmpLeftUpperX = screenWidth * 0.5f - screenHeight * 0.19f
        val tmpLeftUpperY = screenHeight * 0.715f + screenHeight * 0.19f

        val tmpRightUpperX = screenWidth * 0.5f + screenHeight * 0.19f
        val tmpRightUpperY = screenHeight * 0.71f + screenHeight * 0.19f

        val tmpRightLowerX = screenWidth * 0.5f + screenHeight * 0.19f
        val tmpRightLowerY = screenHeight * 0.715f - screenHeight * 0.19f


        leftOrigins = arrayOf(
            floatArrayOf(tmpLeftLowerX, tmpLeftLowerY),
            floatArrayOf(tmpLeftUpperX, tmpLeftUpperY),
            floatArrayOf(tmpRightUpperX, tmpRightUpperY),
            floatArrayOf(tmpRightLowerX, tmpRightLowerY)
        )


        // For the tight set, the offset from screenWidth / 2 and from the two centre heights is 2
        // * y0, and it applies to x as well as y. For example, an arrow 40 high on a screen 100
        // wide puts the left corners at x = 50 - 40 = 10 before the shift.
        val tmpLeftLowerXR = screenWidth * 0.5f - y0 * 2
        val tmpLeftLowerYR = screenHeight * 0.71f - y0 * 2

        val tmpLeftUpperXR = screenWidth * 0.5f - y0 * 2
        val tmpLeftUpperYR = screenHeight * 0.715f + y0 * 2


        val tmpRightLowerXR = screenWidth * 0.5f + y0 * 2
        val tmpRightUpperXR = screenWidth * 0.5f + y0 * 2
        val tmpRightLowerYR = screenHeight * 0.715f - y0 * 2
        val tmpRightUpperYR = screenHeight * 0.71f + y0 * 2


        rightOrigins = arrayOf(
            floatArrayOf(tmpLeftLowerXR, tmpLeftLowerYR),
            floatArrayOf(tmpLeftUpperXR, tmpLeftUpperYR),
            floatArrayOf(tmpRightUpperXR, tmpRightUpperYR),
            floatArrayOf(tmpRightLowerXR, tmpRightLowerYR)
        )



        // A sprite's position is its lower-left corner, so subtracting half the width and half the
        // height makes each stored point place the arrow's centre on the computed corner. The
        // working points then start as copies of these shifted origins.
        var i: Int = 3
        while (i >= 0) {
            leftOrigins[i][0] -= x0
            leftOrigins[i][1] -= y0
            rightOrigins[i][0] -= x0
            rightOrigins[i][1] -= y0

            leftPoints[i][0] = leftOrigins[i][0]
            leftPoints[i][1] = leftOrigins[i][1]
            rightPoints[i][0] = rightOrigins[i][0]
            rightPoints[i][1] = rightOrigins[i][1]
            i--
        }
    }

    /**
     * Zero also returns -1, so sign(2 - i) gives 1, 1, -1, -1 for i = 0 to 3. As a result the two
     * left corners move right and the two right corners move left.
     */
    private fun sign(x: Int): Int {
        return (if (x > 0) 1 else -1)
    }

    /**
     * Phase 1 is the start state. It lowers alpha by 0.015 per call, about 67 calls from 1 down
     * below 0, then returns the points to their origins and switches to phase 0. Phase 0 raises
     * alpha by 0.03, about 34 calls. In both phases the points drift 0.0007 * screenHeight per axis
     * on every call.
     */
    fun drawGrowing(batch: Batch) {
        if (!started) {
            reset()
            started = true
        }
        when (counts[0]) {
            0 -> {
                alpha[0] += 0.03f
                if (alpha[0] <= 1.0f) {
                    arrow.setAlpha(alpha[0])
                } else {
                    // Once alpha passes 1, the phase flips to fading out and alpha is clamped to
                    // 1; the sprite keeps its previous alpha for this frame.
                    counts[0]++
                    alpha[0] = 1.0f
                }
                var i: Int = 0
                while (i <= 3) {
                    run {
                        // One sprite serves all four arrows, so the rotation and position are set
                        // again before each draw. The angles run -45, -135, -225, -315 for corners
                        // 0 to 3. On y, the lower corners 0 and 3 rise and the upper corners 1 and
                        // 2 fall, so together with the x step every arrow moves toward the centre.
                        arrow.setRotation((-90 * i - 45).toFloat())
                        leftPoints[i][0] += sign(2 - i) * 0.0007f * screenHeight
                        leftPoints[i][1] += if ((i != 1) && (i != 2)
                        ) 0.0007f * screenHeight
                        else -0.0007f * screenHeight

                        arrow.setPosition(leftPoints[i][0], leftPoints[i][1])
                        arrow.draw(batch)
                    }
                    ++i
                }
            }

            1 -> {
                alpha[0] -= 0.015f
                if (alpha[0] >= 0f) {
                    arrow.setAlpha(
                        alpha[0]
                    )
                } else {
                    // When alpha drops below 0, the points return to their origins, alpha is
                    // clamped to 0 and the phase switches to fading in, so the next pass travels
                    // the same path again.
                    var i: Int = 3
                    while (i >= 0) {
                        leftPoints[i][0] = leftOrigins[i][0]
                        leftPoints[i][1] = leftOrigins[i][1]
                        i--
                    }

                    alpha[0] = 0f
                    counts[0]--
                }
                var i: Int = 0
                while (i <= 3) {
                    run {
                        arrow.setRotation((-90 * i - 45).toFloat())
                        leftPoints[i][0] += sign(2 - i) * 0.0007f * screenHeight
                        leftPoints[i][1] += if ((i != 1) && (i != 2)
                        ) 0.0007f * screenHeight
                        else -0.0007f * screenHeight

                        arrow.setPosition(leftPoints[i][0], leftPoints[i][1])
                        arrow.draw(batch)
                    }
                    ++i
                }
            }
        }
    }

    /**
     * Runs the same cycle as drawGrowing, with the opposite drift at 0.0015 * screenHeight per
     * axis. Fading in takes about 15 calls at 0.07, and fading out about 100 calls at 0.01.
     */
    fun drawShrinking(batch: Batch) {
        var i: Int
        // On a switch from drawGrowing, and on the very first call, everything returns to its
        // origins, so this animation always opens at full alpha in its fade-out phase.
        if (started) {
            reset()
            started = false
        }
        when (counts[1]) {
            0 -> {
                alpha[1] += 0.07f
                if (alpha[1] <= 1.0f) {
                    arrow.setAlpha(alpha[1])
                } else {
                    counts[1]++
                    alpha[1] = 1.0f
                }
                i = 0
                while (i <= 3) {
                    run {
                        // Each angle is the drawGrowing angle plus 180: 135, 45, -45, -135.
                        // Subtracting the same signed steps moves each arrow away from the centre,
                        // starting from the tight set.
                        arrow.setRotation((-90 * i + 135).toFloat())
                        rightPoints[i][0] -= sign(2 - i) * 0.0015f * screenHeight
                        rightPoints[i][1] -= if ((i != 1) && (i != 2)
                        ) 0.0015f * screenHeight
                        else -0.0015f * screenHeight

                        arrow.setPosition(rightPoints[i][0], rightPoints[i][1])
                        arrow.draw(batch)
                        // The index advances inside run, which is an inline block, so the while
                        // loop still ends after corner 3.
                        i++
                    }
                }
            }

            1 -> {
                alpha[1] -= 0.01f
                if (alpha[1] >= 0f) {
                    arrow.setAlpha(alpha[1])
                } else {
                    // Once alpha drops below 0, the points return to rightOrigins, alpha is
                    // clamped to 0 and the phase turns to fading in.
                    i = 3
                    while (i >= 0) {
                        rightPoints[i][0] = rightOrigins[i][0]
                        rightPoints[i][1] = rightOrigins[i][1]
                        i--
                    }

                    alpha[1] = 0f
                    counts[1]--
                }
                i = 0
                while (i <= 3) {
                    run {
                        arrow.setRotation((-90 * i + 135).toFloat())
                        rightPoints[i][0] -= sign(2 - i) * 0.0015f * screenHeight
                        rightPoints[i][1] -= if ((i != 1) && (i != 2)
                        ) 0.0015f * screenHeight
                        else -0.0015f * screenHeight

                        arrow.setPosition(rightPoints[i][0], rightPoints[i][1])
                        arrow.draw(batch)
                        i++
                    }
                }
            }
        }
    }

    /**
     * Puts both animations back in phase 1 at alpha 1 and copies every origin into its working
     * point, so the other animation's progress is discarded as well.
     */
    private fun reset() {
        var i: Int = 0
        while (i < 2) {
            counts[i] = 1
            alpha[i] = 1.0f
            i++
        }

        i = 0
        while (i < 4) {
            rightPoints[i][0] = rightOrigins[i][0]
            rightPoints[i][1] = rightOrigins[i][1]
            leftPoints[i][0] = leftOrigins[i][0]
            leftPoints[i][1] = leftOrigins[i][1]
            i++
        }
    }
}
