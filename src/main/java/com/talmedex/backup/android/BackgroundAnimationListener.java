/*
 * Starts the frame animation of an ImageView's background once an attached animator ends. The
 * background must be an AnimationDrawable or null, otherwise the cast throws; a null background is
 * skipped.
 */
package com.talmedex.backup.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

public final class BackgroundAnimationListener extends AnimatorListenerAdapter {
    public final ImageView imageView;

    public BackgroundAnimationListener(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        AnimationDrawable animDrawable = (AnimationDrawable) imageView.getBackground();

        if (animDrawable != null) {
            animDrawable.start();
        }
    }
}
