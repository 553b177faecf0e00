package authbase;

import android.app.Application;

import base.BaseAppViewModel;

/** A view model of one sign-in operation, whose outcome is posted to {@code result}. */
public class OperationViewModel<T> extends BaseAppViewModel<T> {
    public OperationViewModel(Application application) {
        super(application);
    }
}
