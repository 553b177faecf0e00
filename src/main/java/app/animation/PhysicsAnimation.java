package app.animation;

/**
 * Holds the state that SpringSimulation.step hands back.
 */
public final class PhysicsAnimation {
    /**
     * Position and velocity of the animated value after a step.
     */
    public static final class SpringState {
        public float position;
        public float velocity;
    }
}
