package permission;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The runtime permissions the activity requests together (below API 30), keyed by permission
 * name. The activity's onRequestPermissionsResult hands each result to its request's callback and
 * the overall outcome to {@link #callback}.
 */
public class PermissionManager {

    /**
     * Told whether a permission, or the whole request, was granted.
     */
    public interface PermissionCallback {
        void onResult(boolean granted);
    }

    public final Map<String, PermissionRequest> requests = new LinkedHashMap<>();
    public PermissionCallback callback;
    public int requestCode = 1001;

    /**
     * Asks the system for every registered permission at once.
     */
    public void request(Activity activity) {
        ActivityCompat.requestPermissions(activity, requests.keySet().toArray(new String[0]), requestCode);
    }
}
