/*
 * Fills the view with a solid shape whose bottom edge is a cubic S-curve about cornerInset above
 * the bottom, tilted by a wave offset read from waveAnimator. The animator runs only while the
 * view is attached. Continuous redraws come only from onDraw invalidating itself while animating
 * is true.
 */
package com.ralvilia.ipuke.ui.widgets

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator

import com.ralvilia.ipuke.R

class RoundedBottomBgView @JvmOverloads constructor(c: Context, attrs: AttributeSet?)
    : View(c, attrs) {

    private val paint = Paint().apply { flags = Paint.ANTI_ALIAS_FLAG; color = resources.getColor(R.color.blueMain, null) }
    private val cornerInset = 24f.dp
    private val waveAmplitude = 10f.dp
    private val paint2 = Paint().apply { color = Color.RED }
    private val path = Path()
    /**
     * The animator runs while the view is attached and swings between 1 and -1 every 3 seconds.
     */
    private val waveAnimator: ValueAnimator = ObjectAnimator.ofFloat(1f, -1f).apply {
        duration = 3_000
        interpolator = AccelerateDecelerateInterpolator()

        repeatMode = ValueAnimator.REVERSE
        repeatCount = ValueAnimator.INFINITE
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        waveAnimator.start()
    }

    override fun onDetachedFromWindow() {
        waveAnimator.cancel()
        super.onDetachedFromWindow()
    }

    var animating = false
    override fun onDraw(canvas: Canvas) {
        val width = width.toFloat()
        val height = height.toFloat()

        // The animator value lies between -1 and 1. For example, 0.5 gives half the amplitude: the
        // right end rises by that amount, the left end drops by it, and the control points move
        // twice as far.
        val waveOffset = waveAmplitude * waveAnimator.animatedValue as Float
        path.reset()
        path.moveTo(0f, 0f)
        path.lineTo(width, 0f)
        path.lineTo(width, height - cornerInset - waveOffset)
        // Runs from the right edge to the left, with both control points at mid-width, the first
        // above and the second below, which bends the edge into an S.
        path.cubicTo(width * 4 / 8f, height - cornerInset - 2 * waveOffset, width * 4 / 8f, height - cornerInset + 2 * waveOffset, 0f, height - cornerInset + waveOffset)
        path.close()
        canvas.drawPath(path, paint)
        super.onDraw(canvas)


        // Asks for another frame after each draw, so the wave keeps moving for as long as the flag
        // stays set.
        if (animating)
            invalidate()
    }

    fun setColor(color: Int) {
        paint.color = color
        invalidate()
    }
}
