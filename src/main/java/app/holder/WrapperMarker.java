package app.holder;

/**
 * Marks the argument that a WrapperImpl is built with.
 */
public interface WrapperMarker {
}
