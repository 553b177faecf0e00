/*
 * Forwards the ads SDK's initialization-complete callback to the activity's onAdsInitialized.
 */
package app.dispatch;

import com.talmedex.android.MCPEMainActivity;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

// OnInitializationCompleteListener
public final class AdsInitializedListener implements OnInitializationCompleteListener
{
    public final MCPEMainActivity activity;

    public AdsInitializedListener(MCPEMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onInitializationComplete(InitializationStatus status) {
        // The status argument is never inspected, so the activity is notified whatever state the
        // adapters report.
        activity.onAdsInitialized();
    }
}
