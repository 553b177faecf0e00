package base;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.auth.AuthCredential;

import authresult.Resource;

/**
 * The application-scoped view model that the app's view models extend: the outcome of its work is
 * posted to {@code result}.
 */
public class BaseAppViewModel<T> extends AndroidViewModel {
    public final MutableLiveData<Resource<T>> result = new MutableLiveData<>();
    /** The credential to continue with after a sign-in collided with an existing account. */
    public AuthCredential updatedCredential;

    public BaseAppViewModel(Application application) {
        super(application);
    }

    public void handleUpdatedCredential(AuthCredential credential) {
        updatedCredential = credential;
    }
}
