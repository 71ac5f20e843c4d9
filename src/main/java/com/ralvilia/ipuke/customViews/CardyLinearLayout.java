/*
 * Tilts its parent view about the X axis while a touch is held down and springs it back flat on
 * release or cancel. It only observes touches in onInterceptTouchEvent: each branch starts a
 * nineoldandroids animation on the parent, then returns the superclass result, so children still
 * get their events as before. activate and deactivate share one flag that switches the effect on
 * and off, and the layout starts active.
 */
package com.ralvilia.ipuke.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;

import com.nineoldandroids.view.ViewPropertyAnimator;

public class CardyLinearLayout extends LinearLayout {

    /**
     * Shared by all instances; tension 10 makes the parent swing visibly past flat before
     * settling.
     */
    static OvershootInterpolator sOvershoot = new OvershootInterpolator(10.f);
    static DecelerateInterpolator sDecelerate = new DecelerateInterpolator();
    /**
     * When false, touches go straight to the superclass and no tilt animation runs.
     */
    private boolean mActivated = true;

    public CardyLinearLayout(Context context) {
        super(context);
    }

    public CardyLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardyLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void activate() {
        mActivated = true;
    }

    public void deactivate() {
        mActivated = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mActivated) {
            return super.onInterceptTouchEvent(ev);
        }
        int action = ev.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            float maxRotation = 8;
            float rotation = maxRotation;

            float pointY = ev.getY();
            float height = getHeight();

            // Touches above this bound tilt by +8 degrees and those below by -8; e.g. with a top
            // of 0 and a first child ending at 200, a touch at y=150 gives +8. Needs at least one
            // child, since getChildAt(0) returns null otherwise.
            float upperBound = getTop() + getChildAt(0).getBottom();

            // Tilt the parent towards the half of the card that was touched
            rotation *= pointY < upperBound ? 1 : -1;
            // The parent must be a View for this cast. The tilt lasts 100 ms and decelerates; the
            // listener and start delay are reset so none left from an earlier animation on the
            // parent apply.
            ViewPropertyAnimator.animate((View) getParent()).rotationX(rotation).setDuration(100).setListener(null).setStartDelay(0).setInterpolator(sDecelerate);


        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // On release or cancel, the parent springs back to flat over 250 ms with a strong
            // overshoot.
            ViewPropertyAnimator.animate((View) getParent()).rotationX(0).setDuration(250).setListener(null).setStartDelay(0).setInterpolator(sOvershoot);

        }
        // The result is the superclass's, so the tilt never takes the gesture away from the
        // children.
        return super.onInterceptTouchEvent(ev);
    }
}
