package app.ui;

import android.content.Context;
import android.widget.TextView;

import com.talmedex.android.backup.R;

import java.util.ServiceConfigurationError;

import d3.b_2;
import k3.c_2;

public class TosHelper {

    public static void setTosAndPrivacyText(Context c, b_2 flowParameters, TextView tos) {
        boolean hasTos = flowParameters.b();
        boolean hasPrivacyPolicy = flowParameters.a();
        // A resource id is passed only when both the terms and the privacy policy are present;
        // otherwise -1 is passed.
        c_2.b(c, flowParameters, -1,
                (hasTos && hasPrivacyPolicy)
                        ? R.string.fui_tos_and_pp : -1, tos);
    }

    public static void setTosFooterText(Context c, b_2 flowParameters, TextView tos) {
        boolean hasTos = flowParameters.b();
        boolean hasPrivacyPolicy = flowParameters.a();
        c_2.b(c, flowParameters, -1,
                (hasTos && hasPrivacyPolicy)
                        ? R.string.fui_tos_and_pp_footer : -1, tos);
    }

    public static <T> T instantiateProvider(
            Class<?> implementation, Class<T> serviceType) {
        try {
            // Needs a public no-argument constructor. A wrong type or any constructor failure is
            // rethrown as ServiceConfigurationError.
            return implementation.asSubclass(serviceType).getConstructor().newInstance();
        } catch (Exception exception) {
            throw new ServiceConfigurationError(
                    "Provider " + implementation.getName() + " could not be instantiated.",
                    exception);
        }
    }
}
