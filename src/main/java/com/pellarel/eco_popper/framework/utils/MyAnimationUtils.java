package com.pellarel.eco_popper.framework.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fades and height changes of the map screen's panels.
 */
public class MyAnimationUtils {

    private static final long FADE_DURATION_MS = 300;

    public static void fadeIn(View view) {
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f).setDuration(FADE_DURATION_MS).start();
    }

    /**
     * Ends with the view GONE.
     */
    public static void fadeOut(final View view) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f);
        animator.setDuration(FADE_DURATION_MS);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
                view.setAlpha(1f);
            }
        });
        animator.start();
    }

    /**
     * Grows the view from its current height to targetHeight pixels.
     */
    public static void expand(View view, int duration, int targetHeight) {
        view.setVisibility(View.VISIBLE);
        animateHeight(view, duration, targetHeight);
    }

    /**
     * Shrinks the view from its current height to targetHeight pixels.
     */
    public static void collapse(View view, int duration, int targetHeight) {
        animateHeight(view, duration, targetHeight);
    }

    private static void animateHeight(final View view, int duration, int targetHeight) {
        ValueAnimator animator = ValueAnimator.ofInt(view.getHeight(), targetHeight);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = (Integer) animation.getAnimatedValue();
                view.setLayoutParams(params);
            }
        });
        animator.start();
    }
}
