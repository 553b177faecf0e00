package app.dispatch;

import android.view.View;

/**
 * Unified {@code View.OnClickListener} adapter that delegates to a single
 * {@link Runnable}.
 *
 * <p>Two modes select between two different call sites:
 * <ul>
 *   <li>Mode 0 — calls {@code action.run()} only when {@code action != null}</li>
 *   <li>Any other mode — calls {@code action.run()} unconditionally</li>
 * </ul>
 */
public final class RunnableClickListener implements View.OnClickListener {

    public final int mode;
    public final Runnable action;

    /**
     * The action may be null only with mode 0.
     */
    public RunnableClickListener(Runnable action, int mode) {
        this.mode = mode;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            // Mode 0 tolerates a null action. In every other mode, a null action throws
            // NullPointerException on click.
            case 0 -> { if (action != null) action.run(); }
            default -> action.run();
        }
    }
}
