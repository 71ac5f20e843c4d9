package com.ralvilia.ipuke.toolbox;

import com.nineoldandroids.animation.Animator;

/**
 * An animator listener that does nothing; override only the callbacks needed.
 */
public class AnimatorAdapter implements Animator.AnimatorListener {

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
