/*
 * Routes a click on an onboarding button to OnboardingFragment by the code given at construction:
 * 0 and 1 dismiss the onboarding, 2 moves to the next slide, and any other code moves to the
 * previous one.
 */
package app.onboarding;

import android.view.View;

public final class OnboardingNavListener implements View.OnClickListener {

    public final int action;
    public final OnboardingFragment host;

    public OnboardingNavListener(OnboardingFragment onboardingFragment, int i) {
        this.action = i;
        this.host = onboardingFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.action;
        OnboardingFragment onboardingFragment = this.host;
        switch (i) {
            case 0:
                int i2 = OnboardingFragment.DEFAULT_PAGE;
                onboardingFragment.dismissOnboarding();
                return;
            case 1:
                int i3 = OnboardingFragment.DEFAULT_PAGE;
                onboardingFragment.dismissOnboarding();
                return;
            case 2:
                int i4 = OnboardingFragment.DEFAULT_PAGE;
                onboardingFragment.moveToSlide(1);
                return;
            // Code 3, the previous button, lands here, as would any other unlisted code;
            // moveToSlide ignores the step when already on the first slide.
            default:
                int i5 = OnboardingFragment.DEFAULT_PAGE;
                onboardingFragment.moveToSlide(-1);
                return;
        }
    }
}
