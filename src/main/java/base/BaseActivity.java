package base;

import android.view.ViewConfiguration;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The app's activities: AppCompat, under the Material theme of the manifest.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * True when the window is laid out beneath a translucent system navigation bar at the bottom,
     * so the layouts show their bottom_navigation_bar_dummy spacer to keep their buttons clear of
     * it. Devices with hardware keys have no such bar.
     */
    public boolean hasBottomNavigationBar() {
        boolean translucent = (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0;
        return translucent && !ViewConfiguration.get(this).hasPermanentMenuKey();
    }
}
