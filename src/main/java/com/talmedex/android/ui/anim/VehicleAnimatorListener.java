package com.talmedex.android.ui.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Shows a walker while it crosses the flow, then hides it and hands its slot back.
 */
final class VehicleAnimatorListener extends AnimatorListenerAdapter {
    private final AnimationFlow.Vehicle vehicle;
    private final int slot;

    VehicleAnimatorListener(AnimationFlow.Vehicle vehicle, int slot) {
        this.vehicle = vehicle;
        this.slot = slot;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        vehicle.container.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        vehicle.container.setVisibility(View.GONE);
        vehicle.outerFlow().release(vehicle, slot);
    }
}
