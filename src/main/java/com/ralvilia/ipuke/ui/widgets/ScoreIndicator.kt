/*
 * Draws a rounded horizontal bar at the bottom of the view that fills outward from the center,
 * with a point-count label above it. How full the bar is comes from progress, which runs from 0 to
 * 1. animateToFull and animateToEmpty animate progress from its current value. Each change to
 * progress or pts invalidates the view, so onDraw always paints the latest values.
 */
package com.ralvilia.ipuke.ui.widgets

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.Interpolator
import androidx.annotation.ColorInt

import com.ralvilia.ipuke.R

import common.ui.view.ext.dp
import common.ui.view.ext.font

import android.support.v4.view.animation.FastOutLinearInInterpolator
import android.support.v4.view.animation.LinearOutSlowInInterpolator

class ScoreIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet?) : View(context, attrs, 0) {
    private val trackPaint: Paint
    private val progressPaint: Paint
    private val textPaint: Paint
    /**
     * Holds the last animation started by animateToFull or animateToEmpty, so the next call can
     * cancel it before starting a new one. It stays uninitialized until the first of those calls.
     */
    private lateinit var animator: ValueAnimator
    private val strokeWidth = dp(8f)
    private val grayColor = resources.getColor(R.color.gray2, null)
    /**
     * Fraction of the bar that is filled, from 0 (empty) to 1 (full). Its setter invalidates the
     * view, so each animation frame causes a redraw.
     */
    private var progress: Float = 0f
    set(value) {
        field = value
        invalidate()
    }
    var pts: Int = 2
    set(value) {
        field = value
        invalidate()
    }

    fun animateToFull() {
        // Does nothing when the bar is already full. Otherwise it starts from the current
        // progress, so a fill that interrupts a half-finished empty continues smoothly from that
        // point.
        if (progress < 1f) {
            if (::animator.isInitialized) {
                animator.cancel()
            }

            animator = animateProgress(progress, 1f, 200L, LinearOutSlowInInterpolator())
        }
    }

    /**
     * Starts the animation immediately and returns it. Only the returned instance can stop it,
     * because this method does not store it in the animator field.
     */
    fun animateProgress(start: Float, end: Float, duration: Long, easing: Interpolator): ValueAnimator {
        val animator = ValueAnimator.ofFloat(start, end)
        animator.duration = duration
        animator.interpolator = easing
        animator.addUpdateListener {
            progress = it.animatedValue as Float
        }
        animator.start()

        return animator
    }

    fun animateToEmpty() {
        if (progress > 0f) {
            if (::animator.isInitialized) {
                animator.cancel()
            }

            animator = animateProgress(progress, 0f, 200L, FastOutLinearInInterpolator())
        }
    }

    init {
        trackPaint = Paint().apply {
            flags = Paint.ANTI_ALIAS_FLAG
            color = resources.getColor(R.color.gray1, null)
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeWidth = this@ScoreIndicator.strokeWidth
        }

        progressPaint = Paint().apply {
            flags = Paint.ANTI_ALIAS_FLAG
            color = resources.getColor(R.color.blueMain, null)
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeWidth = this@ScoreIndicator.strokeWidth
        }

        textPaint = Paint().apply {
            flags = Paint.ANTI_ALIAS_FLAG
            color = grayColor
            textSize = dp(12f)
            textAlign = Paint.Align.CENTER

            // The custom font is loaded only at runtime. In the layout editor preview the default
            // typeface is used.
            if (!isInEditMode) {
                typeface = context.font(R.font.exo_2_italic)
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val w = width.toFloat()
        val h = height.toFloat()

        // The track is inset by half the stroke width on every side, so its round caps stay inside
        // the view bounds.
        canvas.drawLine(strokeWidth/2f, h - strokeWidth/2f, w - strokeWidth/2f, h - strokeWidth/2f, trackPaint)

        // The progress line grows outwards from the center
        val centerX = width/2f
        // Example: with w = 200 and strokeWidth = 16, progress 0.5 gives sideOff = 46, so the fill
        // runs from 54 to 146. At progress 1 it spans 8 to 192, which matches the track's ends.
        val sideOff = (w - strokeWidth) * progress/2f
        val x1 = centerX - sideOff
        val x2 = centerX + sideOff

        // Nothing is drawn while the bar is empty.
        if (progress > 0f) {
            canvas.drawLine(x1, h - strokeWidth/2f, x2, h - strokeWidth/2f, progressPaint)
        }

        // The label uses the fill color whenever any progress is shown, and gray otherwise.
        textPaint.color = if (progress > 0f) progressPaint.color else grayColor
        canvas.drawText("$pts ${if (pts == 1) "pt" else "pts"}", centerX, h - 2*strokeWidth, textPaint)
    }

    /**
     * The label color follows this color too, because onDraw copies it from progressPaint whenever
     * progress is above 0.
     */
    fun setColor(@ColorInt color: Int) {
        progressPaint.color = color
        invalidate()
    }
}
