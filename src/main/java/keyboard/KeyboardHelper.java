package keyboard;

/** Keyboard actions of the sign-in forms. */
public final class KeyboardHelper {
    private KeyboardHelper() {
    }

    /** A form told that its input is done (the keyboard's done action or Enter). */
    public interface FeedbackForm {
        void onDone();
    }
}
