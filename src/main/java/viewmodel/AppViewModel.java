/*
 * Binds the shared view-model base to AuthResponse and adds no behaviour of its own.
 */
package viewmodel;

import android.app.Application;

import authresponse.AuthResponse;
import base.BaseAppViewModel;

public class AppViewModel extends BaseAppViewModel<AuthResponse> {
    public AppViewModel(Application application) {
        super(application);
    }
}
