/*
 * Animator listener for a card flip between two views. At the start it fades the front in, fades
 * the back out and turns the front to 180°. At the end it snaps both views to 270° and turns the
 * back to 180°, then sets every timer of the owner's AnimationFlow running and enables the auto
 * backup switch again.
 */
package app.backup.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.talmedex.android.ui.anim.AnimationFlow;

/**
 * Flips between two card views; when done, restarts the flow animations
 * and re-enables the auto backup switch.
 */
public class CardFlipListener extends AnimatorListenerAdapter {

    public final BackupFragment owner;
    public final View frontView;
    public final View backView;

    public CardFlipListener(BackupFragment fragment, View mainView, View infoView) {
        this.owner = fragment;
        this.frontView = mainView;
        backView = infoView;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        frontView.animate().alpha(1);
        backView.animate().alpha(0);

        frontView.animate().rotationY(180);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        frontView.setRotationY(270);
        backView.setRotationY(270);
        frontView.setAlpha(1);
        backView.setAlpha(0);

        // Setting a null listener on the back view's animator keeps this listener off that
        // follow-up rotation.
        backView.animate().rotationY(180).setListener(null);
        for (AnimationFlow.AnimationTimer animationTimer : owner.animationFlow.timers) {
            animationTimer.setRunning(true);
        }
        owner.autoBackupSwitch.setEnabled(true);
    }

}
