package authlink;

import android.app.Application;

import authbase.OperationViewModel;

/** The view model of signing in through an email link. */
public class LinkViewModel extends OperationViewModel<Object> {
    public LinkViewModel(Application application) {
        super(application);
    }
}
