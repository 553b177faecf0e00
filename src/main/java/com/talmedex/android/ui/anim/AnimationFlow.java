/*
 * Runs a strip of walking figures across a FrameLayout: one hidden child per entry of
 * currentBackgrounds is built up front, and each child index doubles as a slot number.
 * launchVehicle takes a free slot, wraps its child in a Vehicle, and animateVehicle picks a walk
 * drawable and slides the child across the width with an ObjectAnimator. release returns the slot
 * and, while running is true, launches the next walker. Each active walker also has an
 * AnimationTimer in timers, which pause and startFlow use to hold and resume every walk together.
 */
package com.talmedex.android.ui.anim;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmedex.android.backup.R;

import java.util.ArrayList;
import java.util.Random;

import ui.ViewUtils;

public class AnimationFlow extends FrameLayout {

    public static final int[] mobWalkBackgrounds = new int[]{R.drawable.zombie_walk_animation_bg, R.drawable.equiped_zombie_walk_animation_bg, R.drawable.creeper_walk_animation_bg, R.drawable.zombie_walk_animation_bg, R.drawable.creeper_walk_animation_bg, R.drawable.equiped_zombie_walk_animation_bg, R.drawable.zombie_walk_animation_bg};
    public static final int[] playerWalkBackgrounds = new int[]{R.drawable.alex_walk_animation_bg, R.drawable.steve_walk_animation_bg, R.drawable.villager_walk_animation_bg, R.drawable.alex_walk_animation_bg, R.drawable.steve_walk_animation_bg, R.drawable.alex_walk_animation_bg, R.drawable.villager_walk_animation_bg};
    /**
     * Static and shared by every AnimationFlow; the constructor reads it, so its length at that
     * moment fixes the child and slot count of the flow being built.
     */
    public static int[] currentBackgrounds = mobWalkBackgrounds;

    public boolean running = false;
    public int currentBackground;
    public ArrayList<Vehicle> activeVehicles = new ArrayList<>();
    public ArrayList<Integer> freeSlots = new ArrayList<>();
    /**
     * Start delays in milliseconds; one is picked at random for each launch.
     */
    public final int[] startDelays = new int[]{10, 15, 100, 200, 300, 400, 500, 600, 1000, 2000};
    /**
     * Base walk times in milliseconds; animateVehicle doubles the chosen one, so a crossing takes
     * 2800 to 6000 ms.
     */
    public final int[] durations = new int[]{1400, 1500, 1600, 2000, 3000};
    /**
     * One entry is chosen at random per walker and applied as the figure's color filter.
     */
    public final int[] colors = new int[]{android.R.color.transparent, android.R.color.transparent, android.R.color.transparent};
    public Random random = new Random();
    /**
     * Static, so the seven-step cycle in getNextCarStatus runs across all flows rather than per
     * instance.
     */
    public static int carStatusIndex = 0;
    /**
     * One per walker on screen, so the walks can be paused and resumed together.
     */
    public final ArrayList<AnimationTimer> timers = new ArrayList<>();

    public AnimationFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int index = 0;
        // With seven backgrounds, children 0 to 6 are added and slots 0 to 6 start free; child
        // index and slot number stay equal because children are only added here.
        while (index < currentBackgrounds.length) {
            final View content = layoutInflater.inflate(R.layout.animation_flow_vehicle_layout, null);
            final ImageView imageView = content.findViewById(R.id.vehicle_image_view);
            final FrameLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.LEFT | Gravity.BOTTOM;
            // Children start hidden; stopAnimation returns them all to this state.
            content.setVisibility(View.GONE);
            addView(content, params);
            freeSlots.add(index);
            index++;
        }
    }

    /**
     * Moves the shared counter through 1, 2, 3, 4, 5, 6, 0, 1 and so on, and returns false when it
     * lands on 6, so one call in each full cycle yields false; a random draw of 5 from 0 to 7 also
     * yields false, about one call in eight otherwise.
     */
    private boolean getNextCarStatus() {
        final int isActive = random.nextInt(8);
        if (carStatusIndex > 5) {
            carStatusIndex = 0;
        } else {
            carStatusIndex++;
        }

        return isActive != 5 && carStatusIndex != 6;
    }

    public final synchronized void launchVehicle(int startDelay) {
        // With no free slot the launch is dropped silently, which caps the walkers at the child
        // count.
        if (freeSlots.isEmpty()) return;
        // Slots are reused in queue order: release appends at the end and launch takes from the
        // front.
        Integer slot = freeSlots.remove(0);

        View vehicleView = getChildAt(slot);
        if (vehicleView == null) return;

        Vehicle vehicle = new Vehicle(vehicleView);

        final boolean currentCarStatus = getNextCarStatus();
        vehicle.moving = currentCarStatus;
        Vehicle.animateVehicle(vehicle, startDelay, slot);

        activeVehicles.add(vehicle);
        // Registering the timer lets pause and startFlow reach this walk; release removes it
        // again.
        timers.add(new AnimationTimer(vehicle));
    }

    /**
     * A walker has crossed: its slot is free again and, while the flow runs, the next one starts.
     */
    final synchronized void release(Vehicle vehicle, int slot) {
        activeVehicles.remove(vehicle);
        // Matches by identity, so only this walker's timer is removed.
        timers.removeIf(timer -> timer.vehicle == vehicle);
        freeSlots.add(slot);
        // One walker leaves and one enters, so the number in flight stays constant while the flow
        // runs.
        if (running) {
            launchVehicle(startDelays[random.nextInt(startDelays.length)]);
        }
    }

    /**
     * Starts the flow, or resumes the walkers that pause() held.
     */
    public final void startFlow() {
        // pause does not clear running, so a paused flow takes this branch and resumes its walkers
        // instead of launching extra ones.
        if (running) {
            for (AnimationTimer timer : timers) {
                timer.setRunning(true);
            }
        } else {
            startAnimation();
        }
    }

    public final void stopFlow() {
        stopAnimation();
    }

    /**
     * Holds the walkers where they are until startFlow() or their timers resume them.
     */
    public final void pause() {
        for (AnimationTimer timer : timers) {
            timer.setRunning(false);
        }
    }

    public final void startAnimation() {
        running = true;
        // With seven backgrounds this yields 1, so a single walker is launched up front and
        // release keeps the chain going; a list of one or zero entries launches that many.
        int numVehicle = currentBackgrounds.length <= 1
                ? currentBackgrounds.length
                : 1;
        for (int i = 0; i < numVehicle; i++) {
            launchVehicle(startDelays[random.nextInt(startDelays.length)]);
        }
    }

    public final void stopAnimation() {
        running = false;
        // Cancelled walks end at once and free their slots without sending another walker.
        for (AnimationTimer timer : new ArrayList<>(timers)) {
            timer.vehicle.animator.cancel();
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setVisibility(View.GONE);
        }
        activeVehicles.clear();
    }

    public final class Vehicle {
        public View container;
        public ImageView vehicleImage;
        public View connectingLine;
        public TextView plateText;
        public ImageView iconImage;
        public ObjectAnimator animator;
        public int backgroundRes;
        public boolean enabled = true;
        public boolean moving;

        public Vehicle(View container) {
            this.container = container;
            vehicleImage = container.findViewById(R.id.vehicle_image_view);
            connectingLine = container.findViewById(R.id.connecting_line_view);
            plateText = container.findViewById(R.id.plate_text_view);
            iconImage = container.findViewById(R.id.icon_image_view);
        }

        public static void animateVehicle(Vehicle vehicle, final int delay, final int slot) {
            AnimationFlow flow = vehicle.outerFlow();
            // The figure is tinted with a random entry of colors.
            vehicle.vehicleImage.setColorFilter(vehicle.container.getResources().getColor(flow.colors[flow.random.nextInt(flow.colors.length)]));
            // Decoded only for its width, which places the walker just beyond either edge.
            Bitmap bitmap = BitmapFactory.decodeResource(vehicle.outerFlow().getResources(), R.drawable.steve_walk_1);
            vehicle.changeBackground(false);

            // Slots in the upper half walk left to right, the others right to left.
            boolean reverse = (slot > currentBackgrounds.length / 2);

            // Reset before the branch sets the lane offset, since a reused child can still carry
            // the offset from its earlier walk.
            vehicle.container.setTranslationY(0);

            // The threshold 7 / 2 = 3 makes slots 4 to 6 start at minus the bitmap width, face
            // forward with rotationY 0 and run 6 dp up; slots 0 to 3 start past the right edge,
            // turn with 180 and run 24 dp up.
            if (reverse) {
                vehicle.vehicleImage.setRotationY(0);
                vehicle.container.setX(-bitmap.getWidth());
                vehicle.container.setTranslationY(ViewUtils.dpToPx(vehicle.outerFlow().getContext(), -6));
                vehicle.animator = ObjectAnimator.ofFloat(vehicle.container, "x", vehicle.outerFlow().getWidth() + bitmap.getWidth());
            } else {
                vehicle.vehicleImage.setRotationY(180);
                vehicle.container.setX(vehicle.outerFlow().getWidth() + bitmap.getWidth());
                vehicle.container.setTranslationY(ViewUtils.dpToPx(vehicle.outerFlow().getContext(), -24));
                vehicle.animator = ObjectAnimator.ofFloat(vehicle.container, "x", -bitmap.getWidth());
            }

            vehicle.animator.setStartDelay(delay);
            // The picked base is doubled, so for example 1600 becomes 3200 ms.
            vehicle.animator.setDuration((long) (vehicle.outerFlow().durations[vehicle.outerFlow().random.nextInt(vehicle.outerFlow().durations.length)] * 2f));
            vehicle.animator.setInterpolator(new LinearInterpolator());
            vehicle.animator.addListener(new VehicleAnimatorListener(vehicle, slot));
            vehicle.animator.start();
        }

        // Picks a walk animation different from the one used last.
        public final void changeBackground(boolean override) {
            // currentBackground belongs to the enclosing flow, so the draw retries by recursion
            // until it differs from the last background any walker took; if that was the zombie
            // walk, draws of indexes 0, 3 and 6 retry.
            int index = random.nextInt(currentBackgrounds.length);
            int background = currentBackgrounds[index];
            if (background == currentBackground) {
                changeBackground(override);
            } else {
                currentBackground = background;
                backgroundRes = background;
                vehicleImage.setBackgroundResource(background);
                // setBackgroundResource builds the drawable; it is cast to AnimationDrawable and
                // started so the frames cycle while the view moves.
                AnimationDrawable walkAnimation = (AnimationDrawable) vehicleImage.getBackground();
                if (walkAnimation != null) {
                    walkAnimation.start();
                }
            }
        }

        /**
         * Gives the static animateVehicle access to the enclosing flow's fields.
         */
        AnimationFlow outerFlow() {
            return AnimationFlow.this;
        }
    }

    /**
     * Pauses and resumes one walker's walk.
     */
    public static final class AnimationTimer {
        public final Vehicle vehicle;

        public AnimationTimer(Vehicle vehicle) {
            this.vehicle = vehicle;
        }

        public void setRunning(boolean running) {
            // Pausing the animator freezes the walk in place, and resuming continues it from that
            // point.
            if (running) {
                vehicle.animator.resume();
            } else {
                vehicle.animator.pause();
            }
        }
    }
}
