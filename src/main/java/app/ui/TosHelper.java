/*
 * Fills a TextView with the sign-in flow's terms and privacy text. The two public methods pick a
 * header or footer string resource only when both URLs are non-empty. setDisclosureText then
 * formats that resource with the two URLs, or clears the view when no resource was picked.
 * instantiateProvider separately builds an instance of a class through its public no-argument
 * constructor and turns any failure into a ServiceConfigurationError.
 */
package app.ui;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.firebase.ui.auth.data.model.FlowParameters;
import com.talmedex.android.backup.R;

import java.util.ServiceConfigurationError;

public class TosHelper {

    public static void setTosAndPrivacyText(Context c, FlowParameters flowParameters, TextView tos) {
        boolean hasTos = !TextUtils.isEmpty(flowParameters.termsOfServiceUrl);
        boolean hasPrivacyPolicy = !TextUtils.isEmpty(flowParameters.privacyPolicyUrl);
        // The terms-only slot is passed as -1, so having just one URL leaves res at -1 and the
        // text is cleared.
        setDisclosureText(c, flowParameters, -1,
                (hasTos && hasPrivacyPolicy)
                        ? R.string.fui_tos_and_pp : -1, tos);
    }

    public static void setTosFooterText(Context c, FlowParameters flowParameters, TextView tos) {
        boolean hasTos = !TextUtils.isEmpty(flowParameters.termsOfServiceUrl);
        boolean hasPrivacyPolicy = !TextUtils.isEmpty(flowParameters.privacyPolicyUrl);
        setDisclosureText(c, flowParameters, -1,
                (hasTos && hasPrivacyPolicy)
                        ? R.string.fui_tos_and_pp_footer : -1, tos);
    }

    /**
     * Shows the text of the given resource (the terms-only one, else the one for both) with the
     * flow's terms and privacy links; with neither resource the text is cleared.
     */
    private static void setDisclosureText(Context c, FlowParameters flowParameters, int tosOnlyRes, int bothRes, TextView tos) {
        int res = bothRes != -1 ? bothRes : tosOnlyRes;
        // The resource gets the terms URL as its first format argument and the privacy URL as its
        // second.
        tos.setText(res != -1 ? c.getString(res, flowParameters.termsOfServiceUrl, flowParameters.privacyPolicyUrl) : null);
    }

    public static <T> T instantiateProvider(
            Class<?> implementation, Class<T> serviceType) {
        try {
            // asSubclass throws if implementation is not a serviceType, and that lands in the same
            // catch as a missing or failing constructor.
            return implementation.asSubclass(serviceType).getConstructor().newInstance();
        } catch (Exception exception) {
            throw new ServiceConfigurationError(
                    "Provider " + implementation.getName() + " could not be instantiated.",
                    exception);
        }
    }
}
