package authproviders;

import android.app.Application;

import authbase.OperationViewModel;

/** The view model of signing in with one identity provider. */
public class ProviderViewModel extends OperationViewModel<Object> {
    public ProviderViewModel(Application application) {
        super(application);
    }
}
