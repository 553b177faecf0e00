/*
 * Shows a fixed series of onboarding slides in a ViewFlipper, with title and description text, and
 * lets the user page through them or dismiss them. onCreateView builds the views, wires the
 * buttons to OnboardingNavListener codes and adds each slide. moveToSlide then steps currentIndex
 * and keeps the flipper, the text and the button states in step with it. dismissOnboarding records
 * the preference and removes the fragment. The slides list and the flipper's children are filled
 * together, so a slide's list index is also its child index.
 */
package app.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.backup.ui.PreferenceHelper;
import app.base.BaseFragment;
import ui.ViewUtils;
import com.talmedex.android.MCPEMainActivity;
import com.talmedex.android.backup.R;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;

public class OnboardingFragment extends BaseFragment {

    public static final int DEFAULT_PAGE = 0;

    public MaterialButton nextButton;
    public MaterialButton previousButton;

    public TextView detailText;
    public TextView titleText;

    public MaterialButton startButton;

    public ViewFlipper flipper;

    /**
     * Starts at DEFAULT_PAGE, which matches the slide onCreateView first shows; moveToSlide keeps
     * it within 0 to slides.size() - 1.
     */
    public int currentIndex = DEFAULT_PAGE;
    public final ArrayList<Slide> slides = new ArrayList<>();

	/**
	 * Does nothing at all, not even writing the preference, once the fragment has no context. The
	 * host must be an MCPEMainActivity or the cast fails. checkStoragePermission runs before the
	 * removal is committed, and the fragment is removed only if it was added under the tag
	 * onboarding_fragment.
	 */
	public final void dismissOnboarding() {
		Context context = getContext();
		if (context == null) return;

		PreferenceHelper.putBooleanPref(context, "showed_onboarding_v2", true);

		// Remove the onboarding fragment from the activity
		MCPEMainActivity activity = (MCPEMainActivity) getActivity();
		if (activity != null) {
			FragmentManager fragmentManager = activity.getSupportFragmentManager();
			Fragment fragment = fragmentManager.findFragmentByTag("onboarding_fragment");
			activity.checkStoragePermission();
			if (fragment != null) {
				fragmentManager.beginTransaction().remove(fragment).commit();
			}
		}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.onboarding2_activity, container, false);

        // Find the ViewFlipper
        flipper =  view.findViewById(R.id.view_flipper);

        // Hooks to all required views
        titleText = view.findViewById(R.id.title_text);
        detailText = view.findViewById(R.id.detail_text);
        nextButton = view.findViewById(R.id.button_next);
        previousButton = view.findViewById(R.id.button_previous);

        // The first slide is shown first, so there is nothing to go back to yet.
        previousButton.setVisibility(View.GONE);

        View skipButton = view.findViewById(R.id.button_skip);

        // Codes 0 and 1 both dismiss, 2 steps forward and 3 steps back.
        skipButton.setOnClickListener(new OnboardingNavListener(this, 0));

        startButton = view.findViewById(R.id.start_button);
        startButton.setOnClickListener(new OnboardingNavListener(this, 1));
        // At alpha 0 the button stays in the layout but takes no taps. moveToSlide fades it in on
        // the last slide.
        startButton.setAlpha(0);
        startButton.setClickable(false);

        nextButton.setOnClickListener(new OnboardingNavListener(this, 2));
        previousButton.setOnClickListener(new OnboardingNavListener(this, 3));

        // Prevent animation on the first item on load, since it's the default screen
        flipper.setAnimateFirstView(false);

        // Create and set an in animation:
        Animation in = AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_in_left);
        // The same slide_in_left and slide_out_right pair plays whether the user moves forward or
        // back.
        flipper.setInAnimation(in);

        // Create and set the out animation:
        Animation out = AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_out_right);
        flipper.setOutAnimation(out);

        Context context = inflater.getContext();

        // Slides appear in the order they are added here, and the last one added is the final
        // slide that enables the start button.
        addSlide(new Slide(getString(R.string.onboarding_backup_title),
                            getString(R.string.onboarding_backup_desc),
                            R.drawable.onboarding_slide3), context);

        addSlide(new Slide(getString(R.string.onboarding_share_title),
                            getString(R.string.onboarding_share_desc),
                            R.drawable.onboarding_slide1), context);

        addSlide(new Slide(getString(R.string.onboarding_notification_title),
                            getString(R.string.onboarding_notification_desc),
                            R.drawable.onboarding_slide2), context);

         addSlide(new Slide(getString(R.string.onboarding_cavescliffs_title),
                            getString(R.string.onboarding_cavescliffs_desc),
                            R.drawable.onboarding_slide4), context);

        showSlide(DEFAULT_PAGE);
        return view;
    }

    /**
     * Adds the slide to slides and its image to the flipper in one step, which keeps the two in
     * the same order.
     */
    public final void addSlide(Slide slide, Context context) {
        this.slides.add(slide);
        ImageView view = new ImageView(context);
        view.setImageResource(slide.imageResId);
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        view.setTag("imageView");
        flipper.addView(view);
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside slides; callers pass only DEFAULT_PAGE
     * or a bounds-checked currentIndex.
     */
    public final void showSlide(int slide) {
        Slide s = slides.get(slide);

        detailText.setText(s.description);
        titleText.setText(s.title);

        flipper.setDisplayedChild(slide);
    }

    /**
     * Direction is added to currentIndex as it is, and the checks only block moves off either end,
     * so callers pass 1 or -1. Example with four slides: at index 2, direction 1 gives index 3,
     * the last, so next hides and the start button becomes clickable and fades in. Another 1 at
     * index 3 returns without change.
     */
    public final void moveToSlide(int direction) {
        Log.d("OnboardingActivity2", "Image size: " + getResources().getDimension(R.dimen.onboard_image_width));

        if (slides.isEmpty()) return;

        // Do not allow to move to a previous slide if index is 0
        if (direction < 0 && currentIndex == 0) return;

        // Do not allow to move to next slide if index is the last one possible
        if (direction > 0 && currentIndex == (slides.size() - 1)) return;

        // Update our slide index
        currentIndex += direction;

        flipper.setDisplayedChild(currentIndex);

        // Set visibility of "previous" button based on slide position
        if (currentIndex == 0) {
            ViewUtils.hide(previousButton);
        } else {
            ViewUtils.show(previousButton);
        }

        // Set visibility of "next" button based on slide position
        boolean isLast = currentIndex == (slides.size() - 1);
        if (isLast) {
            ViewUtils.hide(nextButton);
            startButton.setClickable(true);
            startButton.animate().alpha(1.0f);
        } else {
            ViewUtils.show(nextButton);
            startButton.setClickable(false);
            startButton.animate().alpha(0.0f);
        }

        // Update text fields
        showSlide(currentIndex);
    }

    /**
     * Holds one slide's image resource and its already-resolved title and description strings.
     */
    public static class Slide {

        public int imageResId;

        public String title;
        public String description;

        public Slide(String title, String description, int imageResId) {
            this.imageResId = imageResId;
            this.title = title;
            this.description = description;
        }
    }
}
