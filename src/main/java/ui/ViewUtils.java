package ui;

import android.content.Context;
import android.view.View;

/**
 * View helpers shared by the screens.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    public static void show(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void hide(View view) {
        view.setVisibility(View.GONE);
    }

    public static void enable(View view) {
        view.setEnabled(true);
    }

    /**
     * Shows the view from transparent to opaque.
     */
    public static void fadeIn(View view) {
        view.animate().cancel();
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setListener(null);
    }

    /**
     * Fades the view out, then hides it.
     */
    public static void fadeOut(View view) {
        view.animate().cancel();
        view.animate().alpha(0f).withEndAction(() -> {
            view.setVisibility(View.GONE);
            view.setAlpha(1f);
        });
    }

    /**
     * Density-independent pixels to whole pixels of this device, rounded.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
