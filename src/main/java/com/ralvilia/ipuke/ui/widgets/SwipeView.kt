/*
 * A horizontal swipe-to-confirm control: the user drags a round handle along the view's width, and
 * on release a fling animation carries it either toward the far end or back to the start. Drags,
 * flings, hint animations and setProgress all move the handle through setPosition, which also
 * reports progress (0 at the left resting spot, 1 at the right end). When an uncanceled fling ends
 * past the middle, the view latches triggered, refuses touches and calls triggeredListener until
 * reset. Taps that miss the handle, or are short and still, play a bouncing hint that runs as a
 * coroutine in the hosting activity's lifecycle scope. onMeasure derives the handle radius from
 * the measured height.
 */
package com.ralvilia.ipuke.ui.widgets

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator

import androidx.appcompat.app.AppCompatActivity
import androidx.dynamicanimation.animation.FlingAnimation
import androidx.dynamicanimation.animation.FloatValueHolder
import androidx.lifecycle.lifecycleScope

import com.ralvilia.ipuke.R

import kotlinx.coroutines.Job

import kotlin.math.abs
import kotlin.math.max

class SwipeView @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet?
) : View(context, attributeSet) {

    /**
     * When true, the handle is drawn as a rounded bar from the left inset up to the handle instead
     * of as a lone circle.
     */
    var leaveTrail = false
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Receives the unclamped value computed in setPosition, so setProgress values outside 0..1
     * pass straight through.
     */
    var progressListener: ((Float) -> Unit)? = null

    var triggeredListener: (() -> Unit)? = null

    var swipeEnabled: Boolean = true

    /**
     * Tint applied to the handle icon on every draw; applyColor updates it.
     */
    var handleColor: Int = resources.getColor(R.color.blueTertiary, null)
    private val handleDrawable =
        resources.getDrawable(R.drawable.ic_swipe_handle, null).mutate()

    /**
     * One dp in pixels, used as the gap between the view edge and the handle on every side.
     */
    private val dpUnit = dpToPx(this, 1f)
    /**
     * Replaced in onMeasure by half the measured height minus one dp.
     */
    private var handleRadius = dpToPx(this, 28f)
    private val handlePosition = PointF()
    private val handlePaint = Paint().apply {
        flags = Paint.ANTI_ALIAS_FLAG
        color = context.resources.getColor(R.color.blueMain, null)
    }

    private var velocityTracker: VelocityTracker? = null
    private var velocityX: Float = 0f
    /**
     * Set when a fling ends past the middle; only reset clears it.
     */
    private var triggered: Boolean = false

    private var touchDownTime: Long = 0L
    private var downPoint = PointF()
    private var upPoint = PointF()

    /**
     * Upper bound in milliseconds for a press to count as a tap.
     */
    private val tapTimeout = 100L
    private var tipJob: Job? = null

    private val hintPaint = Paint().apply {
        flags = Paint.ANTI_ALIAS_FLAG
        color = context.resources.getColor(R.color.gray2, null)
        textAlign = Paint.Align.CENTER
        textSize = dpToPx(this@SwipeView, 18f)

        if (!isInEditMode) {
            typeface = context.loadFont(R.font.exo_2_italic)
        }
    }

    var hint: String = ""
        set(value) {
            field = value
            invalidate()
        }

    /**
     * setWillNotDraw(false) makes onDraw run; the layer-drawable background is what applyColor
     * restrokes.
     */
    init {
        setWillNotDraw(false)
        setBackgroundResource(R.drawable.swipe_background)
        isClickable = true

        if (isInEditMode) {
            hint = "+4pts"
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // The baseline is the vertical centre plus half the text size, lifted by 2dp, so the text
        // sits near the middle; CENTER alignment centres it on width / 2.
        canvas.drawText(
            hint,
            width / 2f,
            height / 2f + hintPaint.textSize / 2f - dpToPx(this, 2f),
            hintPaint
        )

        if (leaveTrail) {
            // The corner radius equals the handle radius, so the bar's right end matches the
            // circle. Example: height 56dp gives radius 27dp and a bottom edge at 28 + 27 = 55dp.
            canvas.drawRoundRect(
                dpUnit,
                dpUnit,
                handlePosition.x + handleRadius,
                handlePosition.y + handleRadius,
                handleRadius,
                handleRadius,
                handlePaint
            )
        } else {
            canvas.drawCircle(
                handlePosition.x,
                handlePosition.y,
                handleRadius,
                handlePaint
            )
        }

        handleDrawable.apply {
            val iX = handlePosition.x.toInt()
            val iY = handlePosition.y.toInt()

            // Centres the icon on the handle centre.
            setBounds(
                iX - (intrinsicWidth / 2),
                iY - (intrinsicHeight / 2),
                iX + (intrinsicWidth / 2),
                iY + (intrinsicWidth / 2)
            )

            setTint(handleColor)
            draw(canvas)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Once triggered, every gesture is refused until reset.
        if (triggered) {
            return false
        }

        val pointerIndex = event.actionIndex
        val action = event.actionMasked
        val pointerId = event.getPointerId(pointerIndex)

        // The hit area is the square enclosing the handle circle.
        val touchRect = RectF(
            handlePosition.x - handleRadius,
            handlePosition.y - handleRadius,
            handlePosition.x + handleRadius,
            handlePosition.y + handleRadius
        )

        if (action == MotionEvent.ACTION_DOWN) {
            touchDownTime = System.currentTimeMillis()
            downPoint.set(event.x, event.y)
        }

        // A short tap that barely moved plays the hint animation
        if (action == MotionEvent.ACTION_UP) {
            val touchDuration = System.currentTimeMillis() - touchDownTime
            upPoint.set(event.x, event.y)

            // delta is down minus up; its length is the distance travelled in pixels.
            val delta = PointF(downPoint.x, downPoint.y).apply {
                offset(-upPoint.x, -upPoint.y)
            }

            // Example: a release 80ms after the down with 10px of travel plays the hint; the 16
            // threshold is in raw pixels.
            if (touchDuration < tapTimeout && abs(delta.length()) < 16f) {
                animateTip()
            }
        }

        // Returning false on a down outside the handle means the rest of that gesture is not
        // delivered to this view.
        if (action == MotionEvent.ACTION_DOWN && !touchRect.contains(event.x, event.y)) {
            animateTip()

            return false
        }

        when (action) {
            MotionEvent.ACTION_DOWN -> {
                // A new grab stops a running hint or fling so neither keeps moving the handle
                // under the finger.
                tipJob?.cancel()
                tipJob = null

                flingAnimation?.cancel()
                flingAnimation = null

                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain()
                } else {
                    velocityTracker?.clear()
                }

                velocityX = 0f

                velocityTracker?.addMovement(event)
                invalidate()
            }

            MotionEvent.ACTION_MOVE -> {
                // Keeps the circle inside the 1dp inset on both sides.
                setPosition(event.x.coerceIn(dpUnit + handleRadius,
                    width - dpUnit - handleRadius
                ))
                velocityTracker?.addMovement(event)
                // Velocity is in pixels per second, capped at 10000.
                velocityTracker?.computeCurrentVelocity(1000, 10000f)
                velocityX = velocityTracker?.getXVelocity(pointerId) ?: 0f
                invalidate()
            }

            MotionEvent.ACTION_UP -> {
                velocityTracker?.recycle()
                velocityTracker = null

                startFling()
            }
        }

        return true
    }

    private var flingAnimation: FlingAnimation? = null
    private fun startFling() {
        // Fling forward when fast enough or past three quarters, otherwise fling back
        val finalVelocity = if (velocityX > 3500 || handlePosition.x > width * 0.75f) {
            max(velocityX, 2000f)
        } else {
            -2000f
        }

        val finalPosition = width.toFloat()
        val flingXAnimation = FlingAnimation(FloatValueHolder(handlePosition.x)).apply {
            setStartVelocity(finalVelocity)
            // Same bounds as dragging; the fling stops when it reaches either one.
            setMinValue(handleRadius + dpUnit)
            setMaxValue(finalPosition - handleRadius - dpUnit)
            setMinimumVisibleChange(1f)
            // Low friction, so the handle slows gradually.
            friction = 0.1f
            addUpdateListener { _, value, _ ->
                setPosition(value)
                invalidate()
            }
            addEndListener { _, canceled, value, _ ->
                if (!canceled && value >= width.div(2f)) {
                    triggered = true
                    triggeredListener?.invoke()
                }
            }
        }

        flingAnimation = flingXAnimation
        flingXAnimation.start()
    }

    fun setHintColor(res: Int) {
        hintPaint.color = context.resources.getColor(res, null)
        invalidate()
    }

    /**
     * Six chained animators, each begun after awaitEnd on the previous one returns: out 32dp past
     * the resting spot and back, then 12dp, then 4dp, giving a decaying bounce. launchWhenStarted
     * only runs the block while the activity is at least STARTED.
     */
    private fun animateTip() {
        tipJob?.cancel()
        tipJob = (context as AppCompatActivity).lifecycleScope.launchWhenStarted {
            // The handle's resting x.
            val frontier = handleRadius + dpUnit

            val maxTipPosition = frontier + dpToPx(this@SwipeView, 32f)
            val minTipPosition = frontier + dpToPx(this@SwipeView, 12f)
            val lowTipPosition = frontier + dpToPx(this@SwipeView, 4f)

            createTipAnimation(
                this@SwipeView,
                handlePosition.x,
                maxTipPosition,
                200L,
                DecelerateInterpolator()
            ).awaitEnd()
            createTipAnimation(
                this@SwipeView,
                maxTipPosition,
                frontier,
                200L,
                AccelerateInterpolator()
            ).awaitEnd()
            createTipAnimation(
                this@SwipeView,
                frontier,
                minTipPosition,
                100L,
                DecelerateInterpolator()
            ).awaitEnd()
            createTipAnimation(
                this@SwipeView,
                minTipPosition,
                frontier,
                100L,
                AccelerateInterpolator()
            ).awaitEnd()
            createTipAnimation(
                this@SwipeView,
                frontier,
                lowTipPosition,
                50L,
                DecelerateInterpolator()
            ).awaitEnd()
            createTipAnimation(
                this@SwipeView,
                lowTipPosition,
                frontier,
                50L,
                AccelerateInterpolator()
            ).awaitEnd()
        }
    }

    /**
     * Starts the animator immediately and returns it; each frame goes through setPosition, so
     * progressListener also sees the bounce.
     */
    private fun createTipAnimation(
        target: SwipeView,
        from: Float,
        to: Float,
        duration: Long,
        interpolator: Interpolator
    ): ValueAnimator {
        return ValueAnimator.ofFloat(from, to).apply {
            this.interpolator = interpolator
            this.duration = duration
            addUpdateListener { v ->
                target.setPosition(v.animatedValue as Float)
                target.invalidate()
            }
            start()
        }
    }

    fun reset() {
        // Returns the handle to its resting spot and re-enables touches; it does not stop a
        // running fling or hint.
        handlePosition.set(handleRadius + dpUnit, handleRadius + dpUnit)
        triggered = false
        invalidate()
    }

    fun applyColor(paintColor: Int, handle: Int) {
        handlePaint.color = paintColor
        handleColor = handle

        // Requires the background to still be the layer drawable set in init; layer 1 gets a 3dp
        // stroke in paintColor.
        val background = this.background as LayerDrawable

        (background.getDrawable(1) as GradientDrawable).apply {
            setStroke(dpToPx(this@SwipeView, 3f).toInt(), paintColor)
        }

        invalidate()
    }

    private fun setPosition(value: Float) {
        handlePosition.x = value

        // Example: width 1000, radius 54, dpUnit 2 give a denominator of 888; x = 56 gives 0, and
        // x = 944 gives 1.
        val progress = (handlePosition.x - handleRadius - dpUnit) /
            (width - 2 * handleRadius - 2 * dpUnit)

        progressListener?.invoke(progress)

        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // In the layout preview, the height is forced to 56dp.
        val heightSpec = if (isInEditMode) {
            MeasureSpec.makeMeasureSpec(
                dpToPx(this, 56f).toInt(),
                MeasureSpec.EXACTLY
            )
        } else {
            heightMeasureSpec
        }

        super.onMeasure(widthMeasureSpec, heightSpec)

        // The handle fills the height, less 1dp at the top and bottom.
        handleRadius = measuredHeight / 2f - dpUnit

        // When the radius changes, the handle is re-centred vertically and also sent back to the
        // starting x.
        if (handlePosition.y != handleRadius + dpUnit) {
            handlePosition.set(handleRadius + dpUnit, handleRadius + dpUnit)
        }
    }

    /**
     * Inverse of the progress formula in setPosition: with the numbers above, 0.5 maps to 888 ×
     * 0.5 + 56 = 500.
     */
    fun setProgress(progress: Float) {
        setPosition(
            (width - 2 * handleRadius - 2 * dpUnit) * progress + dpUnit + handleRadius
        )
        invalidate()
    }
}
