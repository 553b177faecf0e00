/*
 * Dialog fragment that resolves a shared link, shows the shared file's details and runs its
 * install as background work. onAttach picks the link, onCreateView binds the public view fields
 * and cancel buttons, and onStart launches a LinkResolverThread whose listener fills those fields
 * and later calls showThumbnail and startDownload. startDownload enqueues a unique WorkManager
 * request, keeps its id in workId for the cancel button and passes it to observeWork, so the views
 * must be bound before any of these callbacks run.
 */
package app.share.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.talmedex.android.BCApplication;
import com.talmedex.android.backup.BackupScheduler;
import com.talmedex.android.backup.R;
import com.talmedex.android.backup.sharing.LinkResolverThread;
import com.talmedex.android.backup.sharing.ShareExecutor;

import app.dispatch.CallbackDispatcher;

import base.BaseDialogFragment;

import cache.FileCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.UUID;

import model.SharedFile;

import util.StreamUtils;

import ui.ViewUtils;

public class ShareInstallDialog extends BaseDialogFragment {
    public static final int DEFAULT_MODE = STYLE_NORMAL;
    /**
     * Id of the last enqueued download request; null until startDownload runs, which
     * DialogClickListener checks before cancelling.
     */
    public UUID workId;
    /**
     * Link to resolve, set in onAttach; when it is null onStart closes the dialog.
     */
    public String shareUrl;
    public ImageView thumbImage;
    public ImageView avatarImage;
    public TextView usernameText;
    public TextView worldSizeText;
    public TextView worldNameText;
    public TextView worldConfirmationText;
    public View installButton;
    public View loadingContainer;
    public View errorContainer;
    public TextView workingMessageText;
    public TextView errorMessageText;
    public Button retryButton;
    public View rootView;
    public View doneContainer;
    public View mainContainer;

    public ShareInstallDialog() {
    }

    /**
     * Builds the worker input from the file's Google file id, the local backup folder as save
     * path, the install command and the scheduler's config class, so the worker knows what to
     * fetch and where to store it.
     */
    public final void startDownload(SharedFile item) {
        BackupScheduler backupScheduler = BCApplication.instance.createFilesystem().backupScheduler;
        String googleFileId = item.googleFileId;
        File localBackupFolder = backupScheduler.getBackupContext().config.getLocalBackupFolder();
        ShareExecutor.ShareData data = new ShareExecutor.ShareData();
        data.setGoogleFileId(googleFileId);
        data.setSavePath(localBackupFolder.getAbsolutePath());
        data.setCommand("install");
        data.setConfigClass(backupScheduler.config.getClass());
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ShareExecutor.class)
                .addTag("retrieve_shared_file_worker").setConstraints(BackupScheduler.buildConstraints(null))
                .setInputData(data.build()).build();
        // REPLACE means a second install while one is pending or running cancels the first and
        // keeps only the new request under this unique name.
        WorkManager.getInstance(backupScheduler.context)
                .enqueueUniqueWork("com.example.android.backup.share.download", ExistingWorkPolicy.REPLACE, request);

        // The id is stored before observing so a cancel click during the download targets this
        // exact request.
        observeWork(workId = request.getId());
    }

    /**
     * Switches the dialog to the working state with a cleared error message, then forwards every
     * status change of the given work to a CallbackDispatcher bound to this dialog.
     */
    public final void observeWork(UUID uuid) {
        WorkManager workManager;
        this.loadingContainer.setVisibility(View.VISIBLE);
        this.errorContainer.setVisibility(View.GONE);
        this.errorMessageText.setText("");
        this.workingMessageText.setText(R.string.share_download_working);

        workManager = WorkManager.getInstance(BCApplication.instance.createFilesystem().backupScheduler.context);

        workManager.getWorkInfoByIdLiveData(uuid).observeForever(new CallbackDispatcher(this));
    }

    /**
     * A null bitmap shows the placeholder icon; otherwise the view gets a copy scaled to 400 by
     * 225 dp and the unscaled bitmap is cached under the share id.
     */
    public final void showThumbnail(final String shareId, final Bitmap bitmap, final Context context) {
        if (bitmap != null) {
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, ViewUtils.dpToPx(context, 400), ViewUtils.dpToPx(context, 225), true);
            thumbImage.setImageBitmap(scaledBitmap);

            if (FileCache.instance == null) {
                FileCache.instance = new FileCache(context);
            }
            FileCache fileCache = FileCache.instance;
            // The key is built from shareId.hashCode(), so the same share id always maps to the
            // same cache entry.
            String fileKey = "share_image_cache_key_" + shareId.hashCode();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Stored as JPEG at quality 100; a write failure is only logged and the thumbnail
            // stays shown.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] data = baos.toByteArray();
            try {
                fileCache.put(fileKey, data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            thumbImage.setImageResource(R.drawable.no_world_icon);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // With no arguments shareUrl stays null and onStart closes the dialog.
        final Bundle arguments = this.getArguments();
        if (arguments != null) {
            // handle_current_download reuses the last processed link saved in the default
            // preferences instead of the shared_url argument.
            if (arguments.getBoolean("handle_current_download", false)) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                this.shareUrl = preferences.getString("last_processed_download_link", (String) null);
            } else {
                this.shareUrl = arguments.getString("shared_url");
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        final String shareUrl = this.shareUrl;
        // Each start runs a new resolver thread, so coming back to the dialog resolves the link
        // again.
        if (shareUrl != null) {
            Context context = getContext();
            if (context == null) {
                // Without a context nothing can be resolved, so the dialog closes; the window
                // dimming below still runs.
                dismissAllowingStateLoss();
            } else {
                LinkResolverThread resolverThread = new LinkResolverThread(context, shareUrl,
                        new ShareDownloadListener(this, context, shareUrl));
                resolverThread.start();
            }

            Dialog dialog = getDialog();
            if (dialog != null) {
                Window window = dialog.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams layoutParams = window.getAttributes();
                    // Dims what lies behind the dialog to 30%; flag 2 is FLAG_DIM_BEHIND, which
                    // makes dimAmount take effect.
                    layoutParams.dimAmount = 0.3F;
                    layoutParams.flags |= 2;
                    window.setAttributes(layoutParams);
                }
            }

        } else {
            dismissAllowingStateLoss();
        }
    }

    /**
     * True when the fragment is no longer showing or has lost its context; the resolver listener
     * checks it so late results never touch a dismissed dialog.
     */
    public final boolean isUnavailable() {
        return this.isDetached() || this.isRemoving() || this.isHidden() || !this.isAdded() || this.getContext() == null;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        rootView = layoutInflater.inflate(R.layout.sharing_install_dialog_layout, viewGroup, false);

        avatarImage = rootView.findViewById(R.id.user_avatar_image);
        thumbImage = rootView.findViewById(R.id.world_thumb);
        usernameText = rootView.findViewById(R.id.username_text);

        loadingContainer = rootView.findViewById(R.id.loading_container);
        doneContainer = rootView.findViewById(R.id.done_container);
        mainContainer = rootView.findViewById(R.id.main_container);
        errorContainer = rootView.findViewById(R.id.error_container);
        errorMessageText = rootView.findViewById(R.id.error_details_message);
        worldSizeText = rootView.findViewById(R.id.world_size_text);

        worldNameText = rootView.findViewById(R.id.world_name_text);
        worldConfirmationText = rootView.findViewById(R.id.world_confirmation_text);
        installButton = rootView.findViewById(R.id.install_button);
        retryButton = rootView.findViewById(R.id.retry_button);
        workingMessageText = rootView.findViewById(R.id.working_message);
        // Action 0 cancels the running download work, while actions 1 and 2 only dismiss the
        // dialog.
        rootView.findViewById(R.id.cancel_download_button).setOnClickListener(new DialogClickListener(this, 0));
        rootView.findViewById(R.id.cancel_button).setOnClickListener(new DialogClickListener(this, 1));
        rootView.findViewById(R.id.cancel_retry_button).setOnClickListener(new DialogClickListener(this, 2));
        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public class ImageDownloadTask extends AsyncTask {
        public ImageDownloadTask() {
        }

        @Override
        public Object doInBackground(Object[] params) {
            Uri[] uris = (Uri[]) params;
            Bitmap bitmap = null;

            try {
                URL url = new URL(uris[0].toString());
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                try (InputStream inputStream = url.openConnection().getInputStream()) {
                    StreamUtils.copy(inputStream, outputStream);
                }
                byte[] bytes = outputStream.toByteArray();
                // Decoding is skipped when nothing was read or the fragment is no longer added,
                // leaving the result null.
                if (bytes.length > 0 && ShareInstallDialog.this.isAdded()) {
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return bitmap;
        }

        @Override
        public void onPostExecute(Object result) {
            Bitmap bitmap = (Bitmap) result;
            // A null result, from a read error or a skipped decode, leaves the avatar unchanged.
            if (bitmap != null) {
                ShareInstallDialog.this.avatarImage.setImageBitmap(bitmap);
            }

        }
    }
}
