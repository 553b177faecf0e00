package observers;

import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;

import java.util.List;

import app.dispatch.CallbackDispatcher;

/**
 * Observes the works of a tag and hands the dispatcher one of them: the first that is not finished
 * yet, else the first, or null when there is none.
 */
public class DelegatingObserver implements Observer<List<WorkInfo>> {
    public final CallbackDispatcher dispatcher;

    public DelegatingObserver(CallbackDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void onChanged(List<WorkInfo> infos) {
        WorkInfo current = null;
        if (infos != null) {
            for (WorkInfo info : infos) {
                if (current == null || current.getState().isFinished() && !info.getState().isFinished()) {
                    current = info;
                }
            }
        }
        dispatcher.onWorkInfoChanged(current);
    }
}
