/*
 * Starts the main screen and checks two alerts: the no-internet banner shows and hides as
 * connectivity broadcasts report no network and then Wi-Fi, and the bottom alert appears on a
 * small Drive and hides when dismissed.
 */
package com.talmedex.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.talmedex.android.backup.R;
import com.talmedex.android.backup.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Files;

/** The no-internet banner and the low Drive quota alert. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    @Test
    public void theNoInternetBannerFollowsConnectivity() throws Exception {
        MainScreen.prepare();
        MCPEMainActivity activity = MainScreen.start();
        View banner = activity.findViewById(R.id.no_internet_alert_view);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        // No active network means offline; the broadcast announces the change and MainScreen.idle
        // lets the app handle it before the check.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        MainScreen.idle();
        assertEquals(View.VISIBLE, banner.getVisibility());

        // A connected Wi-Fi network; the same broadcast then hides the banner.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        MainScreen.idle();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void aNearlyFullDriveShowsTheLowQuotaAlertUntilDismissed() throws Exception {
        // 50 MB in all: less than the 100 MB the alert asks for
        MainScreen.prepare();
        // 50L << 20 = 50 × 1,048,576 = 52,428,800 bytes, passed with a fresh temp folder for the
        // server's files.
        TestHost.startDrive(Files.createTempDirectory("drive").toFile(), 50L << 20);
        MCPEMainActivity activity = MainScreen.start();
        View alert = activity.findViewById(R.id.bottom_alert_container);

        // The alert waits on the quota fetch, so the test polls for it rather than idling once.
        MainScreen.waitFor(() -> alert.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, alert.getVisibility());

        alert.findViewById(R.id.bottom_alert_dismiss_button).performClick();
        // The dismiss button hides the alert at once; no idling is needed before the check.
        assertEquals(View.GONE, alert.getVisibility());
    }
}
