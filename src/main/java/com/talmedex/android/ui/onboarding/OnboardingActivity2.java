/*
 * Shows a three-page introduction: each page's image is a child of a ViewFlipper, while its title
 * and text go into shared text views. onCreate also starts a remote config fetch and clears
 * BCFilesystem.initialized once that fetch completes. addPage keeps pages and flipper children in
 * the same order, so one index serves both. movePage bounds-checks a step, updates currentPage and
 * the previous, next and start buttons, then calls showPage. Skip, start, next and previous clicks
 * go to OnboardingActionListener with codes 0, 1, 2 and 3.
 */
package com.talmedex.android.ui.onboarding;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.talmedex.android.backup.R;
import com.talmedex.android.filesystem.BCFilesystem;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.ArrayList;

import app.onboarding.OnboardingActionListener;
import base.BaseActivity;
import ui.ViewUtils;

public class   OnboardingActivity2 extends BaseActivity {

    public static final int DEFAULT_VALUE = 0;

    public ViewFlipper flipper;
    public TextView titleView, detailView;
    /**
     * Index into both pages and flipper children; movePage keeps it between 0 and pages.size() -
     * 1.
     */
    public int currentPage = 0;
    public MaterialButton nextButton, previousButton, startButton;
    public ArrayList<OnboardingPage> pages = new ArrayList<>();
    public final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding2_activity);

        // Firebase remote config setup
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(10L)
                .setFetchTimeoutInSeconds(10L)
                .build();
        // The 10-second fetch interval and timeout are applied asynchronously, and the XML
        // defaults serve until a fetch activates.
        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        // Runs on success or failure; because it is bound to this activity, the callback is
        // dropped once the activity stops.
        remoteConfig.fetchAndActivate().addOnCompleteListener(this, task -> BCFilesystem.initialized = false);

        flipper = findViewById(R.id.view_flipper);
        titleView = findViewById(R.id.title_text);
        detailView = findViewById(R.id.detail_text);

        // Reserve space for the navigation bar
        if (hasBottomNavigationBar()) {
            View bottomNavigationBarDummy = findViewById(R.id.bottom_navigation_bar_dummy);
            bottomNavigationBarDummy.setVisibility(View.VISIBLE);
        }

        nextButton = findViewById(R.id.button_next);
        previousButton = findViewById(R.id.button_previous);

        // Hidden because the first page is shown first.
        previousButton.setVisibility(View.GONE);

        View skipPageButton = findViewById(R.id.button_skip);
        skipPageButton.setOnClickListener(new OnboardingActionListener(this, 0));

        startButton = findViewById(R.id.start_button);
        startButton.setOnClickListener(new OnboardingActionListener(this, 1));
        // Kept in the layout but invisible and unclickable until movePage reaches the last page.
        startButton.setAlpha(0);
        startButton.setClickable(false);

        nextButton.setOnClickListener(new OnboardingActionListener(this, 2));
        previousButton.setOnClickListener(new OnboardingActionListener(this, 3));

        // The first displayed child appears without the slide animation.
        flipper.setAnimateFirstView(false);

        Animation slideIn = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        flipper.setInAnimation(slideIn);

        Animation slideOut = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
        flipper.setOutAnimation(slideOut);

        addPage(new OnboardingPage(getString(R.string.onboarding_backup_title), getString(R.string.onboarding_backup_desc), R.drawable.onboarding_slide3));
        addPage(new OnboardingPage(getString(R.string.onboarding_share_title), getString(R.string.onboarding_share_desc), R.drawable.onboarding_slide1));
        addPage(new OnboardingPage(getString(R.string.onboarding_notification_title), getString(R.string.onboarding_notification_desc), R.drawable.onboarding_slide2));

        // Matches the initial currentPage of 0.
        showPage(0);
    }

    /**
     * Adds to pages and to the flipper together, so their indices stay aligned.
     */
    public final void addPage(OnboardingPage page) {
        pages.add(page);

        ImageView imageView = new ImageView(this);
        imageView.setImageResource(page.iconRes);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The tag lets this image be found later with findViewWithTag.
        imageView.setTag("imageView");
        flipper.addView(imageView);
    }

    /**
     * Changes only the texts and the flipper child, not currentPage or the buttons; an
     * out-of-range index makes pages.get throw.
     */
    public final void showPage(int index) {
        OnboardingPage page = pages.get(index);

        detailView.setText(page.detail);
        titleView.setText(page.title);

        flipper.setDisplayedChild(index);
    }

    public final void movePage(int step) {
        Log.d("OnboardingActivity2", "Image size: " + getResources().getDimension(R.dimen.onboard_image_width));
        // With three pages and currentPage 2, a step of +1 returns here, while -1 moves to page 1.
        if (pages.isEmpty()) return;
        if (step < 0 && currentPage == 0) return;
        if (step > 0 && currentPage == pages.size() - 1) return;
        currentPage += step;
        flipper.setDisplayedChild(currentPage);

        // Hide "previous" on the first page; swap "next" for "start" on the last page
        if (currentPage == 0) ViewUtils.hide(previousButton);
        else ViewUtils.show(previousButton);

        // With three pages, only index 2 counts as the last page.
        boolean lastPage = currentPage == pages.size() - 1;

        if (lastPage) {
            ViewUtils.hide(nextButton);
            startButton.setClickable(true);
            // Fades in while becoming clickable; the else branch fades it out and disables it, so
            // taps cannot reach it on earlier pages.
            startButton.animate().alpha(1);
        }
        else {
            ViewUtils.show(nextButton);
            startButton.setClickable(false);
            startButton.animate().alpha(0);
        }

        showPage(currentPage);
    }

    public static class OnboardingPage {
        public int iconRes;
        public String detail, title;
        public OnboardingPage(String title, String detail, int iconRes) {
            this.iconRes = iconRes;
            this.detail = detail;
            this.title = title;
        }
    }

}
