/*
 * Text view that shrinks when pressed and springs back with an overshoot on release, calling its
 * OnWigglyTouchListener only when the spring-back animation ends. onTouch drives it: ACTION_DOWN
 * records the time and scales to 0.9, ACTION_UP starts animateBack at once or after a short delay,
 * and animateBack's end listener clears mIsAnimating and fires the callback. While mIsAnimating is
 * set, downs and ups are consumed, so a second tap cannot start another bounce until the first one
 * has finished. setWigglyClickable switches all of this off together with the view's own clickable
 * state.
 */
package com.ralvilia.ipuke.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import com.ralvilia.ipuke.toolbox.AnimatorAdapter;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.tech.customViews.AnyTextView;

public class WigglyButton extends AnyTextView implements View.OnClickListener, View.OnTouchListener {
    private static DecelerateInterpolator sDecelerateInterpolator
            = new DecelerateInterpolator();
    private static OvershootInterpolator sOvershootInterpolator
            = new OvershootInterpolator(10.0f);
    private OnWigglyTouchListener mListener;
    /**
     * Wall-clock time of the last accepted ACTION_DOWN, used to hold the pressed size for a
     * minimum time.
     */
    private long downTime;

    private boolean mClickable = true;
    /**
     * True from the accepted ACTION_UP until the spring-back animation ends.
     */
    private boolean mIsAnimating = false;

    public WigglyButton(Context context) {
        super(context);
        init();
    }

    public WigglyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WigglyButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Registering the empty click listener makes the view clickable; because onTouch returns
        // false, the view's own touch handling still runs and keeps receiving the rest of the
        // gesture.
        setOnTouchListener(this);
        setOnClickListener(this);
    }

    /**
     * The listener is called from animateBack's end callback, not on touch; null means no
     * callback.
     */
    public void setWigglyClickListener(OnWigglyTouchListener l) {
        mListener = l;
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (mClickable) {
            int action = motionEvent.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                if (mIsAnimating) {
                    // Consuming the event keeps a tap during the bounce from restarting the
                    // shrink.
                    return true;
                }
                Log.d("WIGGLY", "Down, animating? " + mIsAnimating);
                downTime = System.currentTimeMillis();
                ViewPropertyAnimator.animate(this).scaleX(.9f).scaleY(.9f)
                                    .setStartDelay(0).setInterpolator(sDecelerateInterpolator).setDuration(150);
            } else if (action == MotionEvent.ACTION_UP) {
                if (mIsAnimating) {
                    return true;
                }
                Log.d("WIGGLY", "Up, animating? " + mIsAnimating);
                // Set before the spring-back starts, so a tap during the delay below is ignored
                // too.
                mIsAnimating = true;
                long elapsed = System.currentTimeMillis() - downTime;
                // Keeps the pressed size for about 100 ms: a release 30 ms after down delays
                // animateBack by 70 ms, and after more than 120 ms it runs at once. Between 100
                // and 120 ms the delay is negative, which postDelayed treats as no delay.
                if (elapsed > 120) {
                    animateBack.run();
                } else {
                    view.postDelayed(animateBack, 100 - elapsed);
                }
            } else if (action == MotionEvent.ACTION_CANCEL && !mIsAnimating) {
                // A cancelled press springs back with no callback.
                ViewPropertyAnimator.animate(this).scaleX(1).scaleY(1)
                                    .setInterpolator(sOvershootInterpolator).setDuration(200).setStartDelay(0);
            }
        }
        // Returning false leaves the view's own handling of pressed state and clicks in place.
        return false;
    }

    private Runnable animateBack = new Runnable() {
        @Override
        public void run() {
            // Springs back to full size over 200 ms with overshoot; this is the only path that
            // reports a click.
            ViewPropertyAnimator.animate(WigglyButton.this).scaleX(1).scaleY(1)
                                .setInterpolator(sOvershootInterpolator).setDuration(200).setStartDelay(0).setListener(
                    new AnimatorAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Clears this listener so a later scale animation that sets none, such
                            // as the cancel spring-back, does not report another click.
                            ViewPropertyAnimator.animate(WigglyButton.this).setListener(null);
                            mIsAnimating = false;
                            if (mListener != null) {
                                mListener.onWigglyClick(WigglyButton.this);
                            }
                        }
                    });
        }
    };

    /**
     * Also gates onTouch, so with false no animation runs and no callback fires.
     */
    public void setWigglyClickable(boolean clickable) {
        this.setClickable(clickable);
        this.mClickable = clickable;
    }

    public interface OnWigglyTouchListener {
        void onWigglyClick(View view);
    }
}
