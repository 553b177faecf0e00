/*
 * Onboarding screen that walks through three slides in a ViewFlipper, with Previous, Next, Skip
 * and Start buttons. onCreate starts a Firebase Remote Config fetch, wires the views and click
 * listeners, then adds the slides and shows the first one. Each slide is stored twice: as a Slide
 * in slides holding its texts, and as an ImageView child of the flipper. addSlide adds both in the
 * same order, so currentPage indexes both. advance moves currentPage by a step, keeps it inside
 * the slide range and updates the button states.
 */
package com.talmedex.backup.android.ui.onboarding;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.talmedex.android.backup.R;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.ArrayList;

import k2.NextClickListener;
import k2.PreviousClickListener;

import t2.AnimationHelper;
import t2.BaseActivity;

import u2.SkipClickListener;
import u2.StartClickListener;

public class OnboardingActivity2 extends BaseActivity {
	public MaterialButton previousButton;
	public MaterialButton nextButton;
	public MaterialButton startButton;
	/**
	 * Index of the shown slide in both slides and the flipper's children; only advance changes it.
	 */
	public int currentPage = 0;
	public ViewFlipper slideFlipper;
	public ArrayList<Slide> slides = new ArrayList<>();
	public static final class Slide {
		public int imageResId;
		public String description;
		public String title;
		public Slide(String title, String description, int imageResId) {
			this.imageResId = imageResId;
			this.description = description;
			this.title = title;
		}
	}

	/**
	 * Moves by value pages but refuses to step back from the first page or forward from the last.
	 * Example with three slides on page 1: advance(1) reaches page 2, the last, so Next fades out
	 * and Start becomes visible and clickable. Calling advance(1) again returns early.
	 */
	public final void advance(int value) {
		Log.d("OnboardingActivity2", "Image size: " + getResources().getDimension(R.dimen.onboard_image_width));
		if (slides.isEmpty()) {
			return;
		}
		if (value < 0 && currentPage == 0) {
			return;
		}
		if (value > 0 && currentPage == slides.size() - 1) {
			return;
		}
		currentPage += value;
		slideFlipper.setDisplayedChild(currentPage);
		if (currentPage == 0) {
			AnimationHelper.fadeOut(previousButton);
		} else {
			AnimationHelper.fadeIn(previousButton);
		}
		// On the last page, Next gives way to Start. Start fades in and out and is clickable
		// only while shown.
		if (currentPage == slides.size() - 1) {
			AnimationHelper.fadeOut(nextButton);
			startButton.setClickable(true);
			startButton.animate().alpha(1f);
		} else {
			AnimationHelper.fadeIn(nextButton);
			startButton.setClickable(false);
			startButton.animate().alpha(0f);
		}
		showSlide(currentPage);
	}

	/**
	 * Must run after slideFlipper is found, because the slide's image is added straight to the
	 * flipper.
	 */
	public final void addSlide(Slide slide) {
		slides.add(slide);
		ImageView imageView = new ImageView(this);
		imageView.setImageResource(slide.imageResId);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageView.setTag("imageView");
		slideFlipper.addView(imageView);
	}

	public final void showSlide(int index) {
		Slide slide = slides.get(index);
		detailText.setText(slide.description);
		titleText.setText(slide.title);
		slideFlipper.setDisplayedChild(index);
	}

	public TextView detailText;
	public TextView titleText;
	public final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.onboarding2_activity);
		// Config may be refetched after 10 seconds, and a fetch gives up after 10 seconds. When
		// the fetch completes, the listener only resets the BCFilesystem flag.
		FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
				.setMinimumFetchIntervalInSeconds(10L)
				.setFetchTimeoutInSeconds(10L)
				.build();
		remoteConfig.setConfigSettingsAsync(configSettings);
		remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
		remoteConfig.fetchAndActivate()
				.addOnCompleteListener(this, new FetchCompleteListener());

		slideFlipper = findViewById(R.id.view_flipper);
		titleText = findViewById(R.id.title_text);
		detailText = findViewById(R.id.detail_text);
		if (hasSoftKeys()) {
			findViewById(R.id.bottom_navigation_bar_dummy).setVisibility(View.VISIBLE);
		}
		nextButton = findViewById(R.id.button_next);
		previousButton = findViewById(R.id.button_previous);
		previousButton.setVisibility(View.GONE);
		findViewById(R.id.button_skip).setOnClickListener(new SkipClickListener(this, 2));
		startButton = findViewById(R.id.start_button);
		startButton.setOnClickListener(new StartClickListener(this, 1));
		// Start begins invisible and unclickable because the first slide is not the last one;
		// advance enables it only on the last page.
		startButton.setAlpha(0f);
		startButton.setClickable(false);
		nextButton.setOnClickListener(new NextClickListener(this, 2));
		previousButton.setOnClickListener(new PreviousClickListener(this, 2));

		// The first slide appears without animation. Later changes in either direction use the
		// same slide-in-left and slide-out-right pair.
		slideFlipper.setAnimateFirstView(false);
		Animation animation1 = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
		slideFlipper.setInAnimation(animation1);
		Animation animation2 = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
		slideFlipper.setOutAnimation(animation2);

		addSlide(new Slide(getString(R.string.onboarding_backup_title), getString(R.string.onboarding_backup_desc), R.drawable.onboarding_slide3));
		addSlide(new Slide(getString(R.string.onboarding_share_title), getString(R.string.onboarding_share_desc), R.drawable.onboarding_slide1));
		addSlide(new Slide(getString(R.string.onboarding_notification_title), getString(R.string.onboarding_notification_desc), R.drawable.onboarding_slide2));
		showSlide(currentPage);
	}

}
