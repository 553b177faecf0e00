package app.holder;

/**
 * What a Wrapper hands its work to.
 */
public interface Delegate {
    /**
     * The delegate a WrapperImpl starts with; it keeps the object it was built with.
     */
    final class Default implements Delegate {
        public final Object target;

        public Default(Object target) {
            this.target = target;
        }
    }
}
