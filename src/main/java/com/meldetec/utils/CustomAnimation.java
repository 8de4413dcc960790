/*
 * Fades a view from fully opaque to transparent over 500 ms, then hides it with GONE so it stops
 * taking layout space.
 */
package com.meldetec.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public final class CustomAnimation {

    // View .gone with anim
    public static void fadeOut(final View view) {
        AlphaAnimation fadeOutAnimAlpha = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimAlpha.setDuration(500);
        fadeOutAnimAlpha.setAnimationListener(new AlphaAnimation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The view is hidden only when the fade ends, so it keeps its layout space
                    // while its alpha drops.
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            }
        );

        view.startAnimation(fadeOutAnimAlpha);
    }
}
