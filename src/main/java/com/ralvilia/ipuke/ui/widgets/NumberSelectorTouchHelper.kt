/*
 * Acts as a touch surface that turns horizontal drags and taps into requests to step a number by
 * one, and plays spring animations on up to three supplied views when the number changes. Touch
 * handling never assigns number itself; it only calls numberListener with number plus or minus
 * one. Assigning number runs the setter, which updates numberText, bounces its scale and
 * translation, and kicks leftView or rightView depending on direction. The animations read and
 * write the views' own scale and translation, so repeated changes restart from wherever the views
 * currently are.
 */
package com.ralvilia.ipuke.ui.widgets

import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.FloatPropertyCompat
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce

class NumberSelectorTouchHelper @JvmOverloads constructor(c: Context, attrs: AttributeSet?)
    : View(c, attrs) {

    private val scaleProperty = ScaleProperty("scale")
    val scale: FloatPropertyCompat<View> get() = scaleProperty


    /**
     * Lets a single SpringAnimation drive scaleX and scaleY together.
     */
    private class ScaleProperty(name: String) : FloatPropertyCompat<View>(name) {
        override fun setValue(view: View, value: Float) {
            view.scaleX = (value)
            view.scaleY = (value)
        }

        /**
         * Only scaleX is read back, so this relies on setValue always setting both axes to the same
         * value.
         */
        override fun getValue(view: View): Float {
            return view.scaleX
        }
    }

    /**
     * Serves as both the distance per drag step and the limit below which a release counts as a
     * tap.
     */
    private val touchSlop = 20f.dp

    private val downPoint = PointF()
    /**
     * lastPoint is where the last step fired, so a long drag yields one step for each touchSlop of
     * horizontal travel.
     */
    private val lastPoint = PointF()
    private val currentPoint = PointF()

    /**
     * The setter compares the new value with the old field before assigning it at the end, so the
     * direction comes from the difference. For example, 3 to 4 gives the text a positive kick and
     * bounces rightView, and 4 to 3 does the opposite with leftView. Equal values only pop the
     * scale. The text is zero-padded to two characters, so 5 shows as "05".
     */
    var number = 2
        set(value) {
            numberText?.let {
                it.text = value.toString().padStart(2, '0')
                animateScaleSpring(it, 2f.dp)

                val scrollDir = when {
                    value - field > 0 -> 400f.dp
                    value - field < 0 -> (-400f).dp
                    else -> 0f
                }

                animateTranslationSpring(it, scrollDir)
            }
            if (value - field < 0)
                leftView?.let {
                    animateScaleSpring(it, 5f.dp)
                    animateTranslationSpring(it, (-200f).dp)

                }
            if (value - field > 0)
                rightView?.let {
                    animateScaleSpring(it, 5f.dp)
                    animateTranslationSpring(it, 200f.dp)

                }
            field = value
        }

    var leftView: View? = null
    var rightView: View? = null
    var numberText: TextView? = null

    var numberListener: ((Int) -> Unit)? = null

    private fun animateScaleSpring(view: View, startVelocity: Float, stiffness: Float = SpringForce.STIFFNESS_MEDIUM, dampingRatio: Float = SpringForce.DAMPING_RATIO_HIGH_BOUNCY, minimumVisibleChange: Float = DynamicAnimation.MIN_VISIBLE_CHANGE_SCALE): SpringAnimation {
        // Springs scale toward 1 from its current value with an initial velocity, so the view
        // overshoots and settles back.
        return SpringAnimation(view, scale, 1f).apply {
            setStartVelocity(startVelocity)
            spring.setStiffness(stiffness)
            spring.setDampingRatio(dampingRatio)
            setMinimumVisibleChange(minimumVisibleChange)


            start()
        }
    }

    private fun animateTranslationSpring(view: View, startVelocity: Float, stiffness: Float = SpringForce.STIFFNESS_LOW, dampingRatio: Float = SpringForce.DAMPING_RATIO_MEDIUM_BOUNCY, minimumVisibleChange: Float = DynamicAnimation.MIN_VISIBLE_CHANGE_PIXELS): SpringAnimation {
        return SpringAnimation(view, DynamicAnimation.TRANSLATION_X, 0f).apply {
            // Resets translationX to 0 and applies the kick velocity, so the view swings away and
            // springs back to 0.
            setStartValue(0f)
            setStartVelocity(startVelocity)
            spring.setStiffness(stiffness)
            spring.setDampingRatio(dampingRatio)
            setMinimumVisibleChange(minimumVisibleChange)
            start()
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downPoint.set(event.x, event.y)
                lastPoint.set(downPoint)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                currentPoint.set(event.x, event.y)


                val deltaX = currentPoint.x - lastPoint.x
                val deltaY = currentPoint.y - lastPoint.y

                // Horizontal travel past the threshold steps by -1 when moving left and +1 when
                // moving right; vertical travel past it does nothing.
                if (Math.abs(deltaX) > touchSlop) {
                    numberListener?.invoke(number + if (currentPoint.x < lastPoint.x) -1 else +1)
                    lastPoint.set(currentPoint)
                } else if (Math.abs(deltaY) > touchSlop) {
                }
            }
            MotionEvent.ACTION_UP -> {
                currentPoint.set(event.x, event.y)
                // Measures total travel from the down point; under the threshold the touch counts
                // as a tap, stepping by which half was hit. For example, with width 300, a tap at
                // x=100 gives -1.
                val distance = PointF(currentPoint.x, currentPoint.y).apply { offset(-downPoint.x, -downPoint.y) }.length()

                if (Math.abs(distance) < touchSlop) {
                    numberListener?.invoke(number + if (currentPoint.x < width / 2f) -1 else +1)
                }
            }
        }
        // ACTION_DOWN returns true above so the view keeps receiving the gesture; every other
        // action returns false.
        return false
    }


}
