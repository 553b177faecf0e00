/*
 * Completion callback for a Boolean task that ignores the task's outcome and only sets
 * BCFilesystem.initialized back to false.
 */
package com.talmedex.android.ui.onboarding;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.talmedex.android.filesystem.BCFilesystem;

public final class FetchCompleteListener implements OnCompleteListener<Boolean> {
	@Override
	public final void onComplete(Task<Boolean> task) {
		BCFilesystem.initialized = false;
	}
}
