/*
 * Fills the view with a solid color whose top edge is one quadratic arc from (0, cornerRadius) to
 * (width, cornerRadius). The control point sits at -cornerRadius, so the curve's midpoint reaches
 * y = 0.25r - 0.5r + 0.25r = 0, exactly the top. setColor swaps the paint color and redraws.
 */
package com.ralvilia.ipuke.ui.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

import com.ralvilia.ipuke.R

class RoundedTopBgView @JvmOverloads constructor(c: Context, attrs: AttributeSet?)
    : View(c, attrs) {

    private val paint = Paint().apply { flags = Paint.ANTI_ALIAS_FLAG; color = resources.getColor(R.color.blueMain, null) }
    private val cornerRadius = 16f.dp
    private val path = Path()

    override fun onDraw(canvas: Canvas) {
        val width = width.toFloat()
        val height = height.toFloat()

        path.reset()
        path.moveTo(0f, cornerRadius)
        path.quadTo(width / 2f, -cornerRadius, width, cornerRadius)
        path.lineTo(width, height)
        path.lineTo(0f, height)
        path.close()
        canvas.drawPath(path, paint)
        super.onDraw(canvas)
    }

    fun setColor(color: Int) {
        paint.color = color
        invalidate()
    }
}
