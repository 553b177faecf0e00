package backup.viewmodel;

import android.app.Application;

import base.BaseTypedViewModel;
import ui.BackupHelper;

/**
 * Typed on BackupHelper; the helper field starts null and is never set here.
 */
public class BackupViewModel extends BaseTypedViewModel<BackupHelper> {
    public BackupHelper helper;

    public BackupViewModel(Application application) {
		super(application);
	}

}
