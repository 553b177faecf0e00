/*
 * Drives a setup screen whose steps must succeed in order before sign-in starts. It settles which
 * installed flavor to use, gets storage access on newer Android versions, and checks that the
 * flavor's data folder exists; only then does it register a SignedInSetup auth listener. Each
 * failed step shows its reason through showMessage and returns. checkSetup runs on every onResume,
 * so the next resume retries the whole chain from the top. rootView is filled in onCreateView, and
 * every view lookup reads it, so those lookups need the view to exist first.
 */
package app.signin;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.transition.TransitionInflater;

import app.backup.ui.PreferenceHelper;
import app.base.BaseFragment;
import app.browser.listeners.DialogActionClickListener;
import app.dispatch.CallbackDispatcher;
import app.dispatch.FragmentDialogClickListener;
import app.dispatch.ViewClickListener;
import app.storage.StorageAccess;
import app.storage.StorageLocations;

import com.talmedex.android.BCApplication;
import com.talmedex.android.MCPEMainActivity;
import com.talmedex.android.backup.R;
import com.talmedex.android.dev.Debug;
import com.talmedex.android.filesystem.BCFilesystem;
import com.talmedex.android.storage.StorageLocation;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.Objects;

public class PreparationFragment extends BaseFragment {
    public static final int STATE_IDLE = 0;

    /**
     * Set in onCreateView. checkSetup and showMessage use it without a null check, so they must
     * not run before the view is created.
     */
    public View rootView;

    /**
     * Stores the flavor key in the preference that checkSetup reads, or clears it when flavor is
     * null. The analytics event is logged only when both a context and a flavor exist. Its name is
     * "inst_" plus the key with dots turned into underscores and lowercased, so a key "A.b" gives
     * "inst_a_b".
     */
    public final void saveFlavor(BCFilesystem.Flavor flavor) {
        BCApplication app = BCApplication.instance;
        Objects.requireNonNull(app);
        PreferenceHelper.putStringPref(app, "current_minecraft_flavor", flavor != null ? flavor.key : null);
        Context context = getContext();

        if (context != null) {
            if (flavor != null) {
                FirebaseAnalytics.getInstance(context).logEvent("inst_" + flavor.key.replace(".", "_").toLowerCase(), null);
            }
        }
    }

    /**
     * Each stage returns early on failure and leaves the screen showing the reason. Nothing is
     * cached between calls, so a later onResume repeats every check.
     */
    public final void checkSetup() {
        if (getContext() == null) {
            return;
        }

        boolean isFlavorFound = true;
        BCApplication app = BCApplication.instance;
        String storedFlavor = app.getCurrentFlavor(null);

        // No flavor is stored yet, so candidates are detected from the installed packages.
        if (storedFlavor == null) {
            ArrayList<BCFilesystem.Flavor> foundFlavors = new ArrayList<>();
            if (BCFilesystem.isPackageInstalled(app, BCFilesystem.Flavors.mcpe.packageName)) {
                // Both flavor constants here share one package name, and isVersion118Installed
                // picks which of the two is recorded.
                foundFlavors.add(BCFilesystem.isVersion118Installed(app) ? BCFilesystem.Flavors.mcpe30 : BCFilesystem.Flavors.mcpe);
            }
            // The trial flavor is offered only once BCFilesystem.initialized is true.
            if (BCFilesystem.initialized && BCFilesystem.isPackageInstalled(app, BCFilesystem.Flavors.trial.packageName)) {
                foundFlavors.add(BCFilesystem.Flavors.trial);
            }

            if (!foundFlavors.isEmpty()) {
                // Two or more matches need a user choice, so a button is built for each flavor and
                // the flow stops here. With exactly one match, the choice is saved silently and
                // the flow goes on.
                if (foundFlavors.size() > 1) {
                    showMessage(getString(R.string.prepare_select_mcpe_title), getString(R.string.prepare_select_mcpe_msg), null);
                    LayoutInflater inflater = getLayoutInflater();
                    ViewGroup frequenciesContainer = rootView.findViewById(R.id.flavor_buttons_container);
                    rootView.findViewById(R.id.flavor_choose_container).setVisibility(View.VISIBLE);
                    // Cleared first because onResume can run this again, which would otherwise
                    // stack duplicate buttons.
                    frequenciesContainer.removeAllViews();

                    for(BCFilesystem.Flavor flavor : foundFlavors) {
                        View backupFrequencyItemView = inflater.inflate(R.layout.backup_frequency_item_layout, frequenciesContainer, false);
                        DialogActionClickListener actionClickListener = new DialogActionClickListener(this, flavor);
                        ViewGroup frequenciesContainer2 = rootView.findViewById(R.id.flavor_buttons_container);
                        TextView titleTextView = backupFrequencyItemView.findViewById(R.id.frequency_description_text);
                        ImageView flavorImage = backupFrequencyItemView.findViewById(R.id.icon);

                        flavorImage.setImageResource(flavor.key.equals(BCFilesystem.Flavors.trial.key) ? R.drawable.app_icon_minecraft_trial : R.drawable.app_icon_minecraft);

                        backupFrequencyItemView.setTag(flavor.key);
                        titleTextView.setText(flavor.name);

                        backupFrequencyItemView.findViewById(R.id.frequency_button).setOnClickListener(actionClickListener);
                        frequenciesContainer2.addView(backupFrequencyItemView);
                    }

                    rootView.findViewById(R.id.mcpe_select_button).setOnClickListener(new ViewClickListener(this));
                    isFlavorFound  = false;
                } else {
                    saveFlavor(foundFlavors.get(0));
                }
            } else {
                showMessage(getString(R.string.prepare_minecraft_missing_title), getString(R.string.prepare_minecraft_missing_msg), null);
                isFlavorFound = false;
            }
        } else {
            Context context = getContext();
            // A stored key is checked against the installed packages on every run rather than
            // trusted as is.
            BCFilesystem.Flavor flavor = BCFilesystem.findInstalledFlavor(context, storedFlavor);

            if (flavor == null) {
                if (context != null) {
                    flavor = BCFilesystem.Flavor.flavorsByKey.get(storedFlavor);
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    builder.setCancelable(false).setPositiveButton("Configure again", new FragmentDialogClickListener(this)).setTitle("Problem").setMessage(flavor.name + " was not found on your device");

                    builder.create().show();
                    // The stored key is cleared so the next check goes back through detection.
                    PreferenceHelper.putStringPref(context, "current_minecraft_flavor", null);
                }

                isFlavorFound  = false;
            }
        }

        if (!isFlavorFound) {
            return;
        }

        boolean hasStorageAccess = false;
        // From API level 30 the flavor's path needs explicit access through StorageAccess; below
        // that, access is assumed. Without access, the activity shows a permission dialog and this
        // run ends, and the check is repeated on a later call.
        if (Build.VERSION.SDK_INT >= 30) {
            Context context = getContext();

            if (context != null) {
                BCFilesystem.Flavor flavor = BCFilesystem.getSelectedFlavor(context);

                if (flavor != null) {
                    StorageAccess storageAccess = new StorageAccess(context, flavor.path);

                    if (!storageAccess.hasAccess()) {
                        MCPEMainActivity mainActivity = (MCPEMainActivity) getActivity();
                        if (mainActivity != null) {
                            mainActivity.showSafPermissionDialog(storageAccess, new CallbackDispatcher(this));
                        }
                    } else {
                        hasStorageAccess = true;
                    }
                }
            }
        } else {
            hasStorageAccess = true;
        }

        if (!hasStorageAccess) {
            return;
        }

        BCFilesystem filesystem = BCApplication.instance.createFilesystem();
        boolean canAccessMinecraft;

        // In the debug test mode the folder check is skipped, so the flow continues without the
        // flavor's data on the device.
        if (Debug.isAppTestModeNoMinecraft()) {
            canAccessMinecraft = true;
        } else {
            StorageLocation storageLocation = StorageLocations.resolve(filesystem.context, filesystem.flavor.path);
            canAccessMinecraft = storageLocation.getFile().exists();
        }

        if (!canAccessMinecraft) {
            showMessage(getString(R.string.prepare_storage_application_title), getString(R.string.prepare_minecraft_application_msg), ResourcesCompat.getDrawable(getResources(), R.drawable.mcpe_storage_screen, null));
        }

        if (!canAccessMinecraft) {
            return;
        }

        // Reaching this point means every check passed, so the flavor chooser is hidden even if an
        // earlier run showed it.
        rootView.findViewById(R.id.flavor_choose_container).setVisibility(View.GONE);

        SignedInSetup signedInSetup = new SignedInSetup(this);
        // Firebase calls an auth state listener once right after it is added, so SignedInSetup
        // runs at once with the current sign-in state. It removes itself after a call it handles
        // while the fragment is attached.
        FirebaseAuth.getInstance().addAuthStateListener(signedInSetup);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = requireContext();
        // Parse failures become InflateException.
        setEnterTransition(TransitionInflater.from(context).inflateTransition(R.transition.slide_right));
    }

    /**
     * Marks an image as chosen with the "on" background and a check mark, or restores the plain
     * background and clears the image.
     */
    public void updateSelection(ImageView imageView, boolean selected) {
        if (selected) {
            imageView.setBackgroundResource(R.drawable.backup_frequency_on_rounded_bg);
            imageView.setImageResource(R.drawable.ic_done);
        } else {
            imageView.setBackgroundResource(R.drawable.backup_frequency_item_rounded_bg);
            imageView.setImageDrawable(null);
        }
    }

    /**
     * Passing a null drawable clears any image left by an earlier message.
     */
    public final void showMessage(String text, String text2, Drawable drawable) {
        ((TextView) this.rootView.findViewById(R.id.message_title)).setText(text);
        ((TextView) this.rootView.findViewById(R.id.message_subtitle)).setText(text2);
        ((ImageView) this.rootView.findViewById(R.id.message_image)).setImageDrawable(drawable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_preparation, container, false);
        return this.rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so changes made while the fragment was in the background, such as
        // a granted permission or an installed package, are picked up.
        checkSetup();
    }
}
