/*
 * Draws a horizontal row of copies of one glass drawable, one per drink, each tinted with the
 * current color and scaled to the view's height while keeping the drawable's aspect ratio.
 * onMeasure sizes the view to exactly fit that row, and onDraw steps one reused Rect across it.
 * setNumber triggers both a new layout and a redraw, while the color setters only redraw.
 */
package com.ralvilia.ipuke.ui.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorRes

import com.ralvilia.ipuke.R

class DrinksIndicator(c: Context, attrs: AttributeSet?) : View(c, attrs) {
    private val glassDrawable = resources.getDrawable(R.drawable.ic_shot_glass_big, null)
    private var tintColor = resources.getColor(R.color.blueMain, null)
    private var drinkCount = 4
    private val bounds = Rect()

    override fun onDraw(canvas: Canvas) {


        // Width over height, with height made a Float so the division is not truncated; for
        // example, a 48x64 drawable gives 0.75.
        val ratio = glassDrawable.intrinsicWidth / glassDrawable.intrinsicHeight.toFloat()

        glassDrawable.setTint(tintColor)

        bounds.set(0, 0, (height * ratio).toInt(), height)
        // Starts the rect one glass-width left of the origin so that the first offset in the loop
        // puts it at x=0; with height 64 and ratio 0.75, four drinks land at x=0, 48, 96 and 144.
        bounds.offset(-bounds.width(), 0)

        for (i in 0 until drinkCount) {
            bounds.offset(bounds.width(), 0)
            glassDrawable.bounds = bounds
            glassDrawable.draw(canvas)
        }

        super.onDraw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val ratio = glassDrawable.intrinsicWidth / glassDrawable.intrinsicHeight.toFloat()

        var parentHeight = MeasureSpec.getSize(heightMeasureSpec)
        // Each glass width is truncated before multiplying, so the result matches the per-glass
        // rect width in onDraw; both dimensions are then forced EXACTLY, whatever mode the parent
        // gave.
        val parentWidth = (parentHeight * ratio).toInt() * drinkCount

        super.onMeasure(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY))
    }

    fun setColor(color: Int) {
        tintColor = color
        invalidate()
    }

    fun setColorRes(@ColorRes res: Int) {
        tintColor = resources.getColor(res, null)
        invalidate()
    }

    fun setNumber(number: Int) {
        drinkCount = number
        requestLayout()
        invalidate()
    }
}
