package app.animation;

/**
 * Advances a damped spring toward mFinalPosition in closed form, from the last position and
 * velocity. step returns the same SpringState object on every call and overwrites it each time.
 */
public final class SpringSimulation {

    /**
     * Damped angular frequency of the spring, used when the spring is underdamped.
     */
    public double dampedFreq;

    /**
     * This is the angular frequency of the ideal spring. Larger stiffness would cause the spring
     * to react quicker (higher frequency). The angular frequency is the square root of stiffness.
     */
    public double angularFreq = Math.sqrt(1500.0);

    /**
     * Damping ratio of the spring: above 1 the spring is overdamped, at 1 critically damped and
     * below 1 underdamped.
     */
    public double dampingRatio = 0.5;

    /**
     * When damping ratio is greater than 1, this will be one of 2 roots of the resulting
     * characteristic equation.
     */
    public double gammaPlus;

    /**
     * When damping ratio is greater than 1, this will be one of 2 roots of the resulting
     * characteristic equation.
     */
    public double gammaMinus;

    /**
     * While false, the next step recomputes gammaPlus, gammaMinus and dampedFreq. setStiffness
     * clears it so those values follow the new angularFreq.
     */
    public boolean initialized = false;
    // Double.MAX_VALUE means the final position has not been set
    public double mFinalPosition = Double.MAX_VALUE;
    public double currentPosition;
    public double currentVelocity;

    public final PhysicsAnimation.SpringState mSpringState = new PhysicsAnimation.SpringState();

    public SpringSimulation() {
    }

    public SpringSimulation(float finalPosition) {
        mFinalPosition = finalPosition;
    }


    /**
     * Stiffness k gives angularFreq sqrt(k). For example, the default 1500 gives about 38.7. Zero
     * or negative stiffness throws.
     */
    public SpringSimulation setStiffness(float stiffness) {
        if (stiffness <= 0) {
            throw new IllegalArgumentException("Spring stiffness constant must be positive.");
        }
        angularFreq = Math.sqrt(stiffness);
        initialized = false;
        return this;
    }

    /**
     * Computes the state of the spring after the given time has elapsed.
     *
     * @param lastPosition last known position of the object in animation
     * @param lastVelocity last known velocity of the object in animation
     * @param timeElapsed  time elapsed since the last frame of animation, in milliseconds
     * @return the state of the object after the elapsed time with a new position and velocity
     */
    public PhysicsAnimation.SpringState step(double lastPosition, double lastVelocity, long timeElapsed) {
        if (!initialized) {
            // Double.MAX_VALUE is the unset marker, so a target of exactly that value cannot be
            // used.
            if (mFinalPosition == Double.MAX_VALUE) {
                throw new IllegalStateException("Error: Final position of the spring must be set "
                        + "before the animation starts");
            }
            // Roots of s^2 + 2*zeta*w*s + w^2 = 0. For example, with zeta 1.25 and w 4:
            // sqrt(1.5625 - 1) = 0.75, so gammaPlus = -5 + 3 = -2 and gammaMinus = -5 - 3 = -8.
            if (dampingRatio > 1) {
                // Overdamped
                gammaPlus = -dampingRatio * angularFreq
                        + angularFreq * Math.sqrt(dampingRatio * dampingRatio - 1);
                gammaMinus = -dampingRatio * angularFreq
                        - angularFreq * Math.sqrt(dampingRatio * dampingRatio - 1);
            } else if (dampingRatio >= 0 && dampingRatio < 1) {
                // Underdamped
                dampedFreq = angularFreq * Math.sqrt(1 - dampingRatio * dampingRatio);
            }
            initialized = true;
        }

        // Milliseconds to seconds
        double deltaT = timeElapsed / 1000.0;

        // Work in displacement from the target so the solution decays to zero. p and q are the
        // displacement and velocity after deltaT.
        double l = lastPosition - mFinalPosition;
        double p = 0;
        double q = 0;

        if (dampingRatio > 1) {
            // The coefficients make p equal l and q equal lastVelocity at deltaT 0.
            double coeffA = l - (gammaMinus * l - lastVelocity) / (gammaMinus - gammaPlus);
            double coeffB = (gammaMinus * l - lastVelocity) / (gammaMinus - gammaPlus);
            p = coeffA * Math.pow(Math.E, gammaMinus * deltaT)
                    + coeffB * Math.pow(Math.E, gammaPlus * deltaT);

            q = coeffA * gammaMinus * Math.pow(Math.E, gammaMinus * deltaT)
                    + coeffB * gammaPlus * Math.pow(Math.E, gammaPlus * deltaT);
        } else if (dampingRatio == 1) {
            double coeffA = l;
            // Critical damping gives x(t) = (A + Bt)e^(-wt). B = v0 + w*l makes the starting
            // velocity v0.
            double coeffB = lastVelocity + angularFreq * l;

            p = (coeffA + coeffB * deltaT) * Math.pow(Math.E, -angularFreq * deltaT);
            q = (coeffB * Math.pow(Math.E, -angularFreq * deltaT))
                    + (coeffA + coeffB * deltaT) * (-angularFreq
                    * Math.pow(Math.E, -angularFreq * deltaT));
        } else {
            double coeffA = l;
            // Chosen so the velocity at deltaT 0 equals lastVelocity. A dampingRatio of 0 gives an
            // undamped oscillation.
            double coeffB = 1 / dampedFreq
                    * (dampingRatio * angularFreq * l + lastVelocity);
            p = Math.pow(Math.E, -dampingRatio * angularFreq * deltaT) * (
                    coeffA * Math.cos(dampedFreq * deltaT) + coeffB * Math.sin(dampedFreq
                            * deltaT));
            q = -angularFreq * p * dampingRatio
                    + Math.pow(Math.E, -dampingRatio * angularFreq * deltaT) * (
                    -coeffA * dampedFreq * Math.sin(dampedFreq * deltaT)
                            + coeffB * dampedFreq * Math.cos(dampedFreq * deltaT));
        }

        // Add the target back to the displacement. Both values are narrowed to float.
        mSpringState.position = (float) (p + mFinalPosition);
        mSpringState.velocity = (float) q;
        return mSpringState;
    }
}
