/*
 * Holds one of two deferred jobs in a single Runnable, chosen through kind by the constructor
 * used. Kind 0 is posted by CopyProgressObserver when a copy job ends. It resets the fragment's
 * browsers and hides the progress panel, and after a success only, it posts an ActionRunnable with
 * code 3 for the activity 300 ms later. Kind 1 hands a transport event to a DefaultScheduler.
 */
package app.browser.listeners;

import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.work.WorkInfo;

import com.talmedex.android.MCPEMainActivity;
import com.talmedex.android.ui.browser.StorageBrowser;
import com.talmedex.android.ui.browser.StorageFragment;
import com.google.android.datatransport.TransportScheduleCallback;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler;

import app.dispatch.ActionRunnable;

import java.util.Objects;

public final class DelayedTaskRunnable implements Runnable {

    /**
     * The four slots hold different types per kind, so run must cast them in the order the
     * matching constructor stored them.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final int kind;

    public DelayedTaskRunnable(StorageFragment fragment, View view, WorkInfo.State state, FragmentActivity hostActivity) {
        kind = 0;
        this.first = fragment;
        this.second = view;
        this.third = state;
        this.fourth = hostActivity;
    }

    public DelayedTaskRunnable(DefaultScheduler scheduler, TransportContext context, TransportScheduleCallback callback, EventInternal event) {
        kind = 1;
        this.first = scheduler;
        this.second = context;
        this.third = callback;
        this.fourth = event;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                StorageFragment fragment = (StorageFragment) first;
                View view = (View) second;
                WorkInfo.State state = (WorkInfo.State) third;
                FragmentActivity hostActivity = (FragmentActivity) fourth;
                int pos = StorageBrowser.DEFAULT_POSITION;
                fragment.resetBrowsers();
                view.setVisibility(View.GONE);
                if (state == WorkInfo.State.SUCCEEDED) {
                    // The host activity is cast to MCPEMainActivity here, so a success hosted by
                    // any other FragmentActivity throws a ClassCastException.
                    MCPEMainActivity activity = (MCPEMainActivity) hostActivity;
                    Objects.requireNonNull(activity);
                    view.postDelayed(new ActionRunnable(activity, 3), 300L);
                }
                break;
            // The constructor stores the callback third and the event fourth, but schedule takes
            // the event before the callback, so the slots are passed as second, fourth, third.
            default:
                // Forwards the four stored values to the scheduler.
                ((DefaultScheduler) first).schedule((TransportContext) second, (EventInternal) fourth, (TransportScheduleCallback) third);
        }
    }
}
