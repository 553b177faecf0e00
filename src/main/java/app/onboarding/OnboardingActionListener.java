/*
 * Turns a click into one of four onboarding actions on OnboardingActivity2, chosen by the code
 * given at construction. Codes 0 and 1 both record that onboarding was shown and close the
 * activity, 2 moves one page forward, and any other code moves one page back.
 */
package app.onboarding;

import android.view.View;

import app.backup.ui.PreferenceHelper;
import com.talmedex.android.ui.onboarding.OnboardingActivity2;

import java.util.Objects;

public final class OnboardingActionListener implements View.OnClickListener {

    public final int action;
    public final OnboardingActivity2 host;

    public OnboardingActionListener(OnboardingActivity2 activity2, int i) {
        this.action = i;
        this.host = activity2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.action;
        OnboardingActivity2 onboardingActivity2 = this.host;
        switch (i) {
            case 0:
                int i2 = OnboardingActivity2.DEFAULT_VALUE;
                Objects.requireNonNull(onboardingActivity2);
                // This is the same preference key that OnboardingFragment writes, so finishing
                // either onboarding screen marks it as shown.
                PreferenceHelper.putBooleanPref(onboardingActivity2, "showed_onboarding_v2", true);
                onboardingActivity2.finish();
                return;
            case 1:
                int i3 = OnboardingActivity2.DEFAULT_VALUE;
                Objects.requireNonNull(onboardingActivity2);
                PreferenceHelper.putBooleanPref(onboardingActivity2, "showed_onboarding_v2", true);
                onboardingActivity2.finish();
                return;
            case 2:
                int i4 = OnboardingActivity2.DEFAULT_VALUE;
                onboardingActivity2.movePage(1);
                return;
            // Every code other than 0, 1 and 2 ends up here and moves back one page.
            default:
                int i5 = OnboardingActivity2.DEFAULT_VALUE;
                onboardingActivity2.movePage(-1);
                return;
        }
    }
}
