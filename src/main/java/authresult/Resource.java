package authresult;

import com.firebase.ui.auth.data.model.State;

/** The outcome of a sign-in step: its state, and the value it gave or the error it failed with. */
public final class Resource<T> {
    public final State state;
    public final T value;
    public final Exception exception;

    private Resource(State state, T value, Exception exception) {
        this.state = state;
        this.value = value;
        this.exception = exception;
    }

    public static <T> Resource<T> forSuccess(T value) {
        return new Resource<>(State.SUCCESS, value, null);
    }

    public static <T> Resource<T> forFailure(Exception exception) {
        return new Resource<>(State.FAILURE, null, exception);
    }

    public static <T> Resource<T> forLoading() {
        return new Resource<>(State.LOADING, null, null);
    }
}
