/*
 * Wrapper subclass whose instance holds a default Delegate built with null.
 */
package app.holder;

public abstract class Wrapper {
    public static final class WrapperImpl extends Wrapper {
        public final Delegate delegate = new Delegate.Default(null);

        public WrapperImpl(WrapperMarker marker) {}
    }
}
