package base;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

/**
 * The application-scoped view model that the app's view models extend.
 */
public class BaseAppViewModel extends AndroidViewModel {
    public BaseAppViewModel(Application application) {
        super(application);
    }
}
