package backup.viewmodel;

import android.app.Application;

import authresponse.AuthResponse;
import base.BaseAppViewModel;

/**
 * Typed on the sign-in response whose credential is saved; the helper field starts null and is
 * never set here.
 */
public class BackupViewModel extends BaseAppViewModel<AuthResponse> {
    public AuthResponse helper;

    public BackupViewModel(Application application) {
		super(application);
	}

}
