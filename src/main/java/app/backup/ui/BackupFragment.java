/*
 * Fragment screen for backup status, pending pushes and the auto backup switch, drawn over an
 * animated day or night scene. onCreateView inflates the layout, caches views into public fields,
 * derives the switch state from the stored backup frequency and starts the avatar download for the
 * signed-in Firebase user. loadBackupStatus asks the backup manager for its state and fills the
 * info text, push container and progress bar from an asynchronous callback, which first checks
 * that the fragment is still attached. onStart and onStop add and remove an observer on the
 * periodic worker's WorkInfo list. onPause and onResume pause the walker animation and restart it
 * after a delay.
 */
package app.backup.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.talmedex.android.BCApplication;
import com.talmedex.android.MCPEMainActivity;
import com.talmedex.android.backup.BackupScheduler;
import com.talmedex.android.backup.R;
import com.talmedex.android.dev.Debug;
import com.talmedex.android.filesystem.BCFilesystem;
import com.talmedex.android.ui.anim.AnimationFlow;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import app.dispatch.CallbackDispatcher;
import app.dispatch.CheckedChangeHandler;
import app.dispatch.ViewClickListener;

import observers.DelegatingObserver;

import backup.task.BackupResolution;

import util.StreamUtils;

/**
 * Fragment showing the backup status and the auto backup switch.
 */
public class BackupFragment extends app.base.BaseFragment {

    /**
     * AsyncTask loading the signed-in user's avatar image.
     */
    public class AvatarLoadTask extends AsyncTask<Uri, Void, Bitmap> {

        /**
         * Runs off the main thread: opens the URL built from the first Uri and reads the whole
         * body into memory with StreamUtils.copy. It decodes the bytes only if at least one byte
         * arrived and the fragment is still added. An IOException is printed and, like an empty
         * body or a detached fragment, yields null.
         */
        @Override
        public Bitmap doInBackground(Uri... uris) {
            try (InputStream contentStream = new URL(uris[0].toString()).openConnection().getInputStream()) {
                int bufferSize = StreamUtils.BUFFER_SIZE;
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                StreamUtils.copy(contentStream, outputStream);
                byte[] contentBytes = outputStream.toByteArray();
                if (contentBytes.length > 0 && isAdded()) {
                    return BitmapFactory.decodeByteArray(contentBytes, 0, contentBytes.length);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread; a null bitmap leaves the avatar view as it was.
         */
        @Override
        public void onPostExecute(Bitmap iconBitmap) {
            if (null != iconBitmap) {
                ((ImageView)rootView.findViewById(R.id.person_avatar_toolbar_button)).setImageBitmap(iconBitmap);
            }
        }

    }

    public static final int DEFAULT_STATE;

    static {
        DEFAULT_STATE = 0;
    }

    /**
     * View references cached by onCreateView; they stay null until it runs, so the lifecycle
     * methods and callbacks that use them depend on the view having been created.
     */
    public View rootView;
    public View pushContainer;
    public View firstTimeContainer;
    public TextView infoText;
    public ProgressBar progressBar;
    public AnimationFlow animationFlow;
    public View addToBackupButton;
    public TextView autoBackupStatusText;
    public SwitchMaterial autoBackupSwitch;
    public ImageView smokeImage;

    /**
     * Forwards WorkInfo list updates to a CallbackDispatcher bound to this fragment; onStart
     * registers it on the periodic worker's tag query and onStop removes it.
     */
    public final Observer<List<WorkInfo>> workInfoObserver = new DelegatingObserver(
            new CallbackDispatcher(BackupFragment.this));

    /**
     * The work query observed in onStart, kept so onStop removes the observer from it.
     */
    private LiveData<List<WorkInfo>> observedWorkInfo;

    /**
     * True when the backup settings hold at least one entry returned by findByStatus(1); each call
     * reaches the settings through getFilesystem.
     */
    public static boolean hasBackups(BackupFragment fragment) {
        return fragment.getFilesystem().backupManager.getBackupContext().getSettings().findByStatus(1).size() > 0;
    }

    /**
     * Shows the tip balloon only while "first_time_backup_msg" is missing from the
     * shown-confirmations set and the fragment has an activity. The activity is cast to
     * MCPEMainActivity, and the ConfirmationListener receives both the fragment and the activity.
     */
    public static void showFirstTimeBackupDialog(final BackupFragment fragment) {
        if (!PreferenceHelper.isConfirmationShown(fragment.getContext(), "first_time_backup_msg")) {
            FragmentActivity lifecycleActivity = fragment.getActivity();
            if (null != lifecycleActivity) {
                MCPEMainActivity activity = (MCPEMainActivity) lifecycleActivity;
                activity.showTipBalloon(fragment.getResources().getString(R.string.important),
                        fragment.getResources().getString(R.string.first_time_backup_label),
                        fragment.getResources().getString(R.string.action_button_got_it),
                        new dialog.ConfirmationListener(fragment, activity));
            }
        }
    }

    /**
     * Asks the backup manager for its current state, passing false as the second argument, and
     * updates the UI in the callback; both outcomes hide the progress bar.
     */
    public final void loadBackupStatus() {

        BCApplication.instance.createFilesystem().backupManager.checkState(new BackupScheduler.ContextCallback() {
            @Override
            public void onFailure(final Exception e) {
                // The callback can arrive after the fragment was detached or while it is being
                // removed; touching views or starting activities then would act on a screen that
                // is gone, so it returns early.
                if (!isAdded() || isDetached() || isRemoving()) { return; }

                // A recoverable auth error carries an intent that lets the user grant Drive
                // access; it is launched for a result under request code 123.
                if (e instanceof UserRecoverableAuthIOException) {

                    infoText.setText(R.string.error_google_drive_access_msg);
                    UserRecoverableAuthIOException recoverable =(UserRecoverableAuthIOException)e;
                    startActivityForResult(recoverable.getIntent(), 123);

                } else {
                    // Other errors show the error prefix followed by the exception message, which
                    // reads "null" when the exception has none.
                    infoText.setText(getString(R.string.error_prepend) + e.getMessage());
                }
                progressBar.setVisibility(View.GONE);

                e.printStackTrace();

            }

            @Override
            public void onSuccess(BackupResolution backupResolution) {

                // Same early return as onFailure, plus a stop when no Context is available for the
                // string lookups below.
                if(!isAdded() || isDetached() || isRemoving()) { return; }
                final Context context = getContext();
                if (null == context) { return; }

                // With backups present and the debug tip flag on, the first-time dialog is offered
                // as well; it still appears only if its confirmation key was never recorded.
                if (BackupFragment.hasBackups(BackupFragment.this) && Debug.debugShowBackupTip()) {
                    BackupFragment.showFirstTimeBackupDialog(BackupFragment.this);
                }
                // No backups: the info text is hidden and the first-time dialog is offered.
                // Otherwise the push list sets the layout; for example, three pending pushes show
                // the push container, the summary string formatted with 3 and the add-to-backup
                // button.
                if(!BackupFragment.hasBackups(BackupFragment.this) ) {

                    infoText.setVisibility(View.GONE);
                    BackupFragment.showFirstTimeBackupDialog(BackupFragment.this);

                } else {

                    if (backupResolution.hasPushes()) {

                        pushContainer.setVisibility(View.VISIBLE);
                        infoText.setText(context.getString(R.string.backup_summary_status, backupResolution.pushes.size()));

                        addToBackupButton.setVisibility(View.VISIBLE);

                    }  else {
                        pushContainer.setVisibility(View.GONE);
                    }

                }
                progressBar.setVisibility(View.GONE);

            }

        }, false);
    }

    /**
     * Each call asks BCApplication.instance.createFilesystem() again instead of keeping a
     * reference in the fragment.
     */
    public final BCFilesystem getFilesystem() {
        return BCApplication.instance.createFilesystem();
    }

    /**
     * Formats lastBackupTime relative to now with one-second resolution, switching to an absolute
     * date past one week. A time of 0 or less returns "", while a positive time returns "Last
     * backup: " followed by the relative text.
     */
    public final String getLastBackupText() {
        Long lastBackupDate = getFilesystem().backupManager.getBackupContext().getBackupSetup().lastBackupTime;
        CharSequence relativeDate = DateUtils.getRelativeDateTimeString(getContext(),
                lastBackupDate, DateUtils.SECOND_IN_MILLIS,
                DateUtils.WEEK_IN_MILLIS, 0);

        return (lastBackupDate > 0 ? "Last backup: " + relativeDate : "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching, because the fragment framework adds the returned view to the
        // container.
        rootView = inflater.inflate(R.layout.backup_config_fragment, container, false);

        smokeImage = rootView.findViewById(R.id.smoke_image_view);

        pushContainer = rootView.findViewById(R.id.push_container);
        firstTimeContainer = rootView.findViewById(R.id.first_time_container);
        infoText = (TextView)rootView.findViewById(R.id.main_info_text);
        // The progress indicator is looked up by an id from the Material library's resources, not
        // the app's.
        progressBar = (ProgressBar)rootView.findViewById(com.google.android.material.R.id.progress_circular);
        animationFlow = (AnimationFlow)rootView.findViewById(R.id.animation_flow);

        addToBackupButton = rootView.findViewById(R.id.add_to_backup_button);
        // Clicks on the add-to-backup button go to a ViewClickListener bound to this fragment,
        // while the toolbar views below use one bound to the activity.
        addToBackupButton.setOnClickListener(new ViewClickListener(this));

        autoBackupSwitch = (SwitchMaterial) rootView.findViewById(R.id.auto_backup_switch);
        autoBackupStatusText = (TextView)rootView.findViewById(R.id.auto_backup_status_text);

        // Auto backup counts as enabled whenever the stored frequency value is non-zero.
        boolean isBackupEnabled =
                BCApplication.instance.createFilesystem().backupManager
                        .loadFrequency().value != 0;

        autoBackupSwitch.setChecked(isBackupEnabled);
        autoBackupStatusText.setText(getString(isBackupEnabled ?
                R.string.periodic_status_enabled : R.string.periodic_status_disabled));
        // The listener is attached after setChecked, so setting the initial state does not fire
        // the CheckedChangeHandler.
        autoBackupSwitch.setOnCheckedChangeListener(new CheckedChangeHandler(this));
        View dayBackground = rootView.findViewById(R.id.day_bg);
        View nightBackground = rootView.findViewById(R.id.night_bg);
        View moonImage = rootView.findViewById(R.id.moon_image);
        View sunImage = rootView.findViewById(R.id.sun_image);
        // Day and night visuals are exclusive. Enabled shows the day background with an opaque
        // sun. Disabled shows the night background with an opaque moon. The flow's walkers are
        // set to match.
        dayBackground.setVisibility(isBackupEnabled ? View.VISIBLE : View.GONE);
        sunImage.setAlpha(isBackupEnabled ? 1.0f : 0.0f);
        nightBackground.setVisibility(isBackupEnabled ? View.GONE : View.VISIBLE);
        moonImage.setAlpha(isBackupEnabled ? 0.0f : 1.0f);
        // currentBackgrounds is a static field of AnimationFlow, so this choice is shared beyond
        // this fragment's own flow.
        if (isBackupEnabled) {
            AnimationFlow.currentBackgrounds = AnimationFlow.playerWalkBackgrounds;
        } else {
            AnimationFlow.currentBackgrounds = AnimationFlow.mobWalkBackgrounds;
        }

        FragmentActivity activity = getActivity();
        // The toolbar views are wired only when an activity is present; otherwise they keep their
        // layout defaults.
        if (null != activity) {
            TextView username = (TextView)rootView.findViewById(R.id.username_text);
            ImageView personAvatarImage = (ImageView)rootView.findViewById(R.id.person_avatar_toolbar_button);
            View settingsButton = rootView.findViewById(R.id.opn_settings_button);
            // username, avatar and settings button share one click listener
            ViewClickListener cd = new ViewClickListener(activity);
            username.setOnClickListener(cd);
            settingsButton.setOnClickListener(cd);
            personAvatarImage.setOnClickListener(cd);

            FirebaseUser authenticatedUser = FirebaseAuth.getInstance().getCurrentUser();
            if (null != authenticatedUser) {
                // The task is created for every signed-in user but runs only when the account has
                // a photo URL.
                BackupFragment.AvatarLoadTask loadTask = new BackupFragment.AvatarLoadTask();
                Uri imageUri = authenticatedUser.getPhotoUrl();
                if (null != imageUri) {
                    loadTask.execute(imageUri);
                }
                // Only the first word of the display name is shown, so "First Last" becomes
                // "First"; a missing name gives empty text.
                String name = authenticatedUser.getDisplayName() != null ? authenticatedUser.getDisplayName() : "";
                if (name.contains(" ")) {
                    name = name.split(" ")[0];
                }
                username.setText(name);
            } else {
                // Signed-out state: blank name and the generic account icon.
                username.setText("");
                personAvatarImage.setImageResource(R.drawable.outline_account_circle_black_24);
            }
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // WorkManager comes from the backup manager's context; the observer is tied to this
        // fragment's lifecycle and is also removed explicitly in onStop.
        WorkManager workManager =
                WorkManager.getInstance(getFilesystem().backupManager.context);
        LiveData<List<WorkInfo>> workerInfo =
                workManager.getWorkInfosByTagLiveData("com.talmedex.android.backup.periodic_non_backup_worker");
        workerInfo.observe(this, workInfoObserver);
        observedWorkInfo = workerInfo;
        Context context = getContext();
        if (null != context) {
            // Records this class's simple name as the last opened fragment.
            PreferenceHelper.putStringPref(context, "last_opened_fragment", getClass().getSimpleName());
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // The null check covers a stop that happens before onStart has stored a query.
        if (null != observedWorkInfo) {
            observedWorkInfo.removeObserver(workInfoObserver);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the walkers that onResume restarts after its delay.
        animationFlow.pause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The walkers start (or go on) 500 ms after resuming, if the fragment is still resumed
        // then.
        rootView.postDelayed(() -> {
            if (isAdded() && isResumed()) {
                animationFlow.startFlow();
            }
        }, 500L);

        // The smoke view's background is cast to AnimationDrawable and started on every resume;
        // the null check covers a view with no background.
        AnimationDrawable backgroundAnimation = (AnimationDrawable)smokeImage.getBackground();
        if (null != backgroundAnimation) {
            backgroundAnimation.start();
        }

    }

}
