/*
 * A shared touch listener that reports every touch as handled, so the view it is attached to
 * absorbs all touches.
 */
package app.dispatch;

import android.view.MotionEvent;
import android.view.View;

// View.OnTouchListener
public final class ConsumeTouchListener implements View.OnTouchListener
{
    public static final ConsumeTouchListener instance = new ConsumeTouchListener();

    @Override
    public final boolean onTouch(View v, MotionEvent event)
    {
        // Prevents touch events from propagating
        return true;
    }
}
