/*
 * Draws an endlessly animated ring spinner: each onDraw paints a filled pie wedge in color, covers
 * its middle with a white circle to leave a band barWidth thick, then calls invalidate so the next
 * frame advances the angles. initPaints must run after color is set, because the string is parsed
 * only there.
 */
package com.zenvedor.weightestimator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

class RingProgressView(c: Context) : View(c) {

    /**
     * Parsed by Color.parseColor in initPaints, so a string that method rejects makes initPaints
     * throw.
     */
    var color = "#ffffff"
    var barWidth = 5f

    private var viewWidth = 0
    private var maxRadius = 0f
    private var holeRadius = 0f
    private var centerX = 0f
    private var centerY = 0f

    private var rectF = RectF()
    private var startAngle = 0
    private var sweepAngle = 0
    private var phase = 0

    private val fillPaint = Paint()
    private val holePaint = Paint()

    fun initPaints() {
        fillPaint.style = Paint.Style.FILL
        fillPaint.isAntiAlias = true
        fillPaint.color = Color.parseColor(color)

        holePaint.style = Paint.Style.FILL
        holePaint.isAntiAlias = true
        holePaint.color = Color.WHITE
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Geometry is cached and recomputed only when the width differs from the last drawn width.
        if (viewWidth != width) {
            viewWidth = width
            centerX = 0.5f * viewWidth
            centerY = 0.5f * height
            maxRadius = Math.min(centerX, centerY)
            holeRadius = maxRadius - barWidth
            rectF = RectF(
                centerX - maxRadius,
                centerY - maxRadius,
                centerX + maxRadius,
                centerY + maxRadius
            )
        }

        // A zero width draws nothing and skips invalidate, so the animation does not advance.
        if (viewWidth != 0) {
            // the arc grows to a full ring, then shrinks back while rotating
            when (phase) {
                0 -> {
                    startAngle = (startAngle + 2) % 360
                    sweepAngle += 3
                    // Sweep rises 3 degrees per frame, so it hits 360 after 120 frames; phase 1
                    // then shrinks it back to 0 in another 120.
                    if (sweepAngle % 360f == 0f) phase++
                }
                1 -> {
                    startAngle = (startAngle + 4) % 360
                    sweepAngle -= 3
                    if (sweepAngle % 360f == 0f) phase--
                }
            }

            canvas.drawArc(rectF, startAngle.toFloat(), sweepAngle.toFloat(), true, fillPaint)
            canvas.drawCircle(centerX, centerY, holeRadius, holePaint)
            invalidate()
        }
    }
}
