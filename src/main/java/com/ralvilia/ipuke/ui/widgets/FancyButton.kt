/*
 * Wraps a single child in a FrameLayout that draws a raised-button look. A highlight shape and an
 * active shape are drawn behind the child, offset down and right, and the child, whose background
 * is the normal-colored shape, is shifted toward them as progress goes from 0 to 1. Touches drive
 * progress through one shared ValueAnimator: a press animates to 1 over 100 ms, and a release
 * animates back to 0 once the press animation has finished. The pressed and touchHeld flags
 * coordinate that hand-off between dispatchTouchEvent and the animator's end listener.
 */
package com.ralvilia.ipuke.ui.widgets

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

import com.ralvilia.ipuke.R

import android.support.v4.content.ContextCompat
import android.support.v4.view.animation.LinearOutSlowInInterpolator

class FancyButton @JvmOverloads constructor(context: Context, attrs: AttributeSet?)
    : FrameLayout(context, attrs) {
    /**
     * Set on ACTION_DOWN and cleared when the press animation ends; while it is true, a release
     * leaves the return animation to the end listener.
     */
    @JvmField var pressed = false
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL.
     */
    private var touchHeld = false
    private var clickListener: OnClickListener? = null
    /**
     * Fallback colors used when the styled attributes don't set normalColor, activeColor or
     * highlightColor.
     */
    private val colors = listOf(0xFFFF36C9.toInt(), 0xFF00EE50.toInt(), 0xFFFF711F.toInt())

    private val bgDrawable = ContextCompat.getDrawable(context, R.drawable.rounded_rect_red)!!
    private val normalDrawable: Drawable
    private val activeDrawable: Drawable
    private val highlightDrawable: Drawable

    private val colorEvaluator = ArgbEvaluator()
    private val drawingRect = Rect()
    private var child: View? = null
    private var progress: Float = 0f
    private val reverseProgress: Float get() = 1f - progress
    /**
     * Pixel offsets computed in init. The active shape sits one offset from the child, the
     * highlight shape sits between one and two offsets away, and the child moves by up to one
     * offset.
     */
    private val offsetX: Float
    private val offsetY: Float
    private val interpolator = LinearOutSlowInInterpolator()
    private var animator: ValueAnimator = ValueAnimator.ofFloat()


    private var normalColor: Int
    private var activeColor: Int
    private var highlightColor: Int
    @JvmField var enabled: Boolean = true

    init {
        setWillNotDraw(false)
        val a = context.obtainStyledAttributes(attrs, R.styleable.FancyButton, 0, 0)
        normalColor = a.getColor(R.styleable.FancyButton_normalColor, colors[0])
        activeColor = a.getColor(R.styleable.FancyButton_activeColor, colors[1])
        highlightColor = a.getColor(R.styleable.FancyButton_highlightColor, colors[2])
        a.recycle()

        // Each shape is a separate drawable built from the shared constant state, so each can
        // carry its own color filter; draw reapplies these filters on every frame.
        normalDrawable = bgDrawable.constantState!!.newDrawable().apply { setColorFilter(this@FancyButton.normalColor, PorterDuff.Mode.SRC_ATOP) }
        activeDrawable = bgDrawable.constantState!!.newDrawable().apply { setColorFilter(this@FancyButton.activeColor, PorterDuff.Mode.SRC_ATOP) }
        highlightDrawable = bgDrawable.constantState!!.newDrawable().apply { setColorFilter(this@FancyButton.highlightColor, PorterDuff.Mode.SRC_ATOP) }

        offsetX = resources.run { TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, displayMetrics) }
        offsetY = resources.run { TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, displayMetrics) }

    }


    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // When the button is disabled the event is not consumed, so neither a press animation nor
        // a click happens.
        if (!enabled) return false

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchHeld = true
                pressed = true
                animateProgress(progress, 1f, 100)
                // When the 100 ms press animation ends and the finger has already been lifted,
                // this starts the return to 0 and removes the listeners.
                animator.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator?) {
                        pressed = false
                        if (!touchHeld) {
                            animateProgress(progress, 0f)
                            animator.removeAllListeners()
                        }
                    }
                })
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                touchHeld = false
                // If the press animation has already finished, the release animation starts here;
                // otherwise the end listener above starts it.
                if (!pressed) {
                    animateProgress(progress, 0f, 200)
                    animator.removeAllListeners()
                }
                // The click fires on every ACTION_UP, wherever the finger is lifted, and never on
                // a cancel.
                if (event.action == MotionEvent.ACTION_UP) clickListener?.onClick(this)
            }
        }

        // super.dispatchTouchEvent is never called, so the child never receives touches, and the
        // event is consumed whenever the button is enabled.
        return true
    }

    override fun draw(canvas: Canvas) {
        if (isInEditMode) progress = 0f


        // When disabled, each color blends between a fixed gray and its own color by
        // reverseProgress: at progress 0 it is normalColor, and at progress 1 it is the gray.
        val normal = if (enabled) normalColor else colorEvaluator.evaluate(reverseProgress, 0xFFBEBEBE.toInt(), normalColor) as Int
        val active = if (enabled) activeColor else colorEvaluator.evaluate(reverseProgress, 0xFFDBDBDB.toInt(), activeColor) as Int
        val highlight = if (enabled) highlightColor else colorEvaluator.evaluate(reverseProgress, 0xFFF0F0F0.toInt(), highlightColor) as Int

        normalDrawable.setColorFilter(normal, PorterDuff.Mode.SRC_ATOP)
        activeDrawable.setColorFilter(active, PorterDuff.Mode.SRC_ATOP)
        highlightDrawable.setColorFilter(highlight, PorterDuff.Mode.SRC_ATOP)


        // Both shapes take the child's drawing rect and offset it. For example, with offsets of 4
        // and 8 px at progress 0.5, the highlight shape moves by (6, 12), the active shape by (4,
        // 8), and the child is translated by (2, 4).
        child?.let {
            it.getDrawingRect(drawingRect)
            drawingRect.offset((1f * offsetX + progress * offsetX).toInt(), (1f * offsetY + progress * offsetY).toInt())
            highlightDrawable.bounds = drawingRect
            highlightDrawable.draw(canvas)

            it.getDrawingRect(drawingRect)
            drawingRect.offset(offsetX.toInt(), offsetY.toInt())
            activeDrawable.bounds = drawingRect
            activeDrawable.draw(canvas)

        }
        canvas.save()
        // The translation applies to everything super.draw renders, including the child and its
        // normal background; save and restore keep it from affecting later drawing.
        canvas.translate(progress * offsetX, progress * offsetY)

        super.draw(canvas)

        canvas.restore()
    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Adds twice each offset so that the highlight shape, which sits up to two offsets from
        // the child, fits inside the measured size.
        setMeasuredDimension(measuredWidth + (2f * offsetX).toInt(), measuredHeight + (2f * offsetY).toInt())
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)

        // Only the first child added gets the normal background and is tracked for drawing the
        // shapes.
        if (childCount == 1) {
            child.background = normalDrawable
            this.child = child
        }
    }

    /**
     * The listener is kept here rather than passed to super; dispatchTouchEvent calls it on
     * ACTION_UP.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        clickListener = l
    }

    // Applies the three colors after the given delay
    fun setColors(normal: Int, active: Int, highlight: Int, delay: Long = 300) {
        // Only the fields change here; draw turns them into color filters on the next frame.
        postDelayed({
            normalColor = normal
            activeColor = active
            highlightColor = highlight
            invalidate()
        }, delay)
    }

    /**
     * Reuses the single animator: it cancels any run, drops the old update listeners, then sets
     * progress from the interpolated animatedFraction. For example, going from 0.4 to 0 gives
     * progress = 0.4 - 0.4 * f. Other listeners are kept, which is how the press end listener
     * survives.
     */
    private fun animateProgress(from: Float, to: Float, duration: Long = 200) = animator.apply {
        val deltaProgress = to - from
        cancel()
        removeAllUpdateListeners()
        setFloatValues(from, to)
        setDuration(duration)

        addUpdateListener { this@FancyButton.progress = from + deltaProgress * this@FancyButton.interpolator.getInterpolation(it.animatedFraction); invalidate() }
        start()
    }
}
