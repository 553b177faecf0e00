package viewmodel;

import android.app.Application;

import base.BaseAppViewModel;

/**
 * Adds nothing to BaseAppViewModel; the application is passed straight up.
 */
public class AppViewModel extends BaseAppViewModel {
    public AppViewModel(Application application) {
        super(application);
    }
}
