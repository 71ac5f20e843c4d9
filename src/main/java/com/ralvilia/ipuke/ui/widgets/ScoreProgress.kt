/*
 * Draws a rounded progress bar that shows this player's points against targetPoints. The bar is
 * filled up to a pin and has a checkered block at its right end. Small colored markers show where
 * other players stand. onDraw recomputes the fill fraction and rebuilds the bar and clip paths
 * every frame. It then draws the bar, checkers and label in a canvas translated down to the bar's
 * top. The markers and pin are drawn afterwards in untranslated view coordinates. onMeasure forces
 * the view's height to the pin drawable's height, so the bar's vertical position depends on that
 * drawable.
 */
package com.ralvilia.ipuke.ui.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import com.ralvilia.ipuke.R

import common.ui.view.ext.dp

import app.game.core.match.model.state.PlayerState
import i.e.a.b.b.i.j_2

import kotlin.math.abs
import kotlin.math.roundToInt

class ScoreProgress @JvmOverloads constructor(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val pinDrawable = resources.getDrawable(R.drawable.ic_pin, null)
    private val pinShadowDrawable = resources.getDrawable(R.drawable.ic_pin_shadow, null)

    /**
     * The bar's outer height. The stroke is drawn inside this height, because barRect is inset by
     * halfStroke.
     */
    private val barHeight = dp(16f)
    private val strokeWidth = dp(2f)
    /**
     * Space left of the bar where the points label is drawn at x = 0.
     */
    private val leftInset = dp(42f)
    private val halfStroke = strokeWidth/2f
    private val bottomPadding = dp(2f)
    private val linePaint = Paint().apply {
        flags = Paint.ANTI_ALIAS_FLAG
        strokeWidth = dp(2f)
        strokeCap = Paint.Cap.ROUND
    }

    private val barRect = RectF()
    private val clipRect = RectF()
    private val roundPath = Path()
    private val clipPath = Path()

    private val trackPaint = Paint().apply {
        strokeWidth = this@ScoreProgress.strokeWidth
        style = Paint.Style.STROKE
        flags = Paint.ANTI_ALIAS_FLAG
        color = resources.getColor(R.color.gray1, null)
    }

    private val fillPaint = Paint().apply {
        flags = Paint.ANTI_ALIAS_FLAG
        color = resources.getColor(R.color.blueSecondary, null)
    }

    private val textPaint = Paint().apply {
        flags = Paint.ANTI_ALIAS_FLAG
        color = resources.getColor(R.color.blueMain, null)
        textSize = dp(14f)
    }

    /**
     * The corner radius equals the full bar height, so each end becomes a fully rounded cap.
     */
    private val cornerRadius = barHeight

    // Checkered pattern, 3 columns by 5 rows, at the right end of the bar
    private fun drawCheckers(canvas: Canvas) {
        val checkerLight = Paint().apply { color = Color.WHITE }
        val checkerDark = Paint().apply { color = Color.BLACK }

        // This is the bar's full outer height including the stroke, which equals barHeight. That
        // lets five checker rows exactly cover the bar.
        val height = (barRect.height() + 2*halfStroke)
        val checkerSize = height/5f

        // The three columns end at the bar's outer right edge. They are drawn over the track's
        // rounded end there.
        val startX = barRect.right + halfStroke - 3*checkerSize

        val save = canvas.save()
        canvas.translate(startX, 0f)

        try {
            for (x in 0..2) {
                for (y in 0..4) {
                    val paint = if ((x + y) % 2 == 0) checkerDark else checkerLight
                    val left = x * checkerSize
                    val top = y * checkerSize

                    canvas.drawRect(left, top, left + checkerSize, top + checkerSize, paint)
                }
            }
        } finally {
            canvas.restoreToCount(save)
        }
    }

    var targetPoints = 80f
    set(value) {
        field = value
        invalidate()
    }
    var points = 40f
    /**
     * Overwritten at the start of every onDraw, so this initial value is never drawn.
     */
    private var fraction = points/targetPoints
    /**
     * Maps each score, as a fraction of targetPoints, to the colors of every player at that score.
     * Players with equal scores therefore share one key.
     */
    private var otherScores: Map<Float, List<Int>> = emptyMap()

    override fun onDraw(canvas: Canvas) {
        // Example: 40 points out of 80 gives 0.5. The ratio passes through j_2.C with 0.03f and 1f
        // before it is used.
        fraction = j_2.C(points/targetPoints, 0.03f, 1f)
        val w = width.toFloat()
        val h = height.toFloat()

        // The bar starts after leftInset and is inset by halfStroke, so the stroke stays inside
        // the view.
        barRect.set(leftInset + halfStroke, halfStroke, w - halfStroke, barHeight - halfStroke)

        val pinPos = barRect.left + barRect.width() * fraction
        // The fill stops a quarter of the pin's width before pinPos.
        clipRect.set(barRect.left, barRect.top, pinPos - pinDrawable.intrinsicWidth/4f, barRect.bottom)

        with(roundPath) {
            reset()
            addRoundRect(barRect, cornerRadius, cornerRadius, Path.Direction.CW)
        }
        with(clipPath) {
            reset()
            addRect(clipRect, Path.Direction.CW)
            // Intersecting with the rounded outline keeps the fill's left end rounded while the
            // right end stays straight at the clip edge.
            op(roundPath, Path.Op.INTERSECT)
        }
        val saveCount = canvas.save()
        // Despite its name, this is the bar's top edge. It places the bar bottomPadding above the
        // view's bottom.
        val centerY = h - barHeight - bottomPadding
        canvas.translate(0f, centerY)
        try {
            canvas.drawPath(clipPath, fillPaint)
            canvas.drawPath(roundPath, trackPaint)

            drawCheckers(canvas)

            // The label is drawn at x = 0 in the left inset, roughly centered vertically on the
            // bar.
            canvas.drawText("${points.roundToInt()}pts", 0f, barRect.height()/2f + textPaint.textSize/2f - dp(2f), textPaint)
        } finally {
            canvas.restoreToCount(saveCount)
        }

        val pinWidth = pinDrawable.intrinsicWidth
        val pinHeight = pinDrawable.intrinsicHeight

        // Because clipRect.right is pinPos minus a quarter of the pin's width, the pin's left edge
        // is pinPos minus the full width. Example: a 48 px pin gives a left edge of pinPos − 12 −
        // 36 = pinPos − 48, so the pin's right edge sits at pinPos.
        val left = (clipRect.right - pinWidth*3/4).toInt()
        val right = left + pinWidth

        pinShadowDrawable.setBounds(left, 0, right, pinHeight)
        pinDrawable.setBounds(left, 0, right, pinHeight)

        // Markers for the other players, skipped where they would sit under the pin
        otherScores.forEach { (pts, players) ->
            val pos = leftInset + halfStroke +barRect.width() * pts
            // A marker is skipped when it falls within dp(4f) of a point dp(24f) right of the
            // pin's left edge.
            if (abs(pos - (pinDrawable.bounds.left + dp(24f))) >= dp(4f)) {
                players.forEachIndexed { i, color ->
                    linePaint.color = color
                    // Players at the same score are stacked diagonally. Each earlier entry is
                    // shifted one more dp right and up than the next, and the last one sits
                    // unshifted.
                    val offset = (players.size - 1 - i) * dp(1f)
                    canvas.drawLine(pos + offset, height - dp(19f) - offset, pos + offset, height - dp(6f) - offset, linePaint)
                    canvas.drawCircle(pos + offset, height - dp(19f) - offset, dp(2f), linePaint)
                }
            }
        }

        // The pin is drawn last, so it covers the bar and the markers.
        pinShadowDrawable.draw(canvas)
        pinDrawable.draw(canvas)

        super.onDraw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height spec is replaced with an exact height, so a height set in the layout is
        // ignored.
        val height = pinDrawable.intrinsicHeight
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
    }

    /**
     * Scores are divided by the targetPoints value at the moment of the call. Each player's color
     * resource is resolved here, not during drawing.
     */
    fun setOtherScores(players: List<PlayerState>) {
        otherScores = players
                .groupBy { it.score/targetPoints }
                .mapValues { it.value.map { p -> resources.getColor(p.color.mainRes, null) } }
        invalidate()
    }
}
